/*
 * Calls an online service over HTTP from a batch job and returns the unmarshalled response object.
 * The short overload builds a fresh system header from the current trace context and delegates to
 * the long one. The long overload takes pooled executors from BxmLoadRemoteExecutor in rotation
 * and retries on the next one when the connection fails. executeRemoteService writes header, body
 * and the "ZZ" terminator, reads a header and body back, and turns any result code other than "0"
 * into an IOException carrying the response messages.
 */
package bxm.batch.dft.service;

import bxm.batch.BatchApplicationContext;
import bxm.batch.dft.constant.DefaultBatchPropsConstants;
import bxm.batch.dft.context.DefaultBatchApplicationContext;
import bxm.common.ContextTrace;
import bxm.common.util.Assert;
import bxm.common.util.StringUtils;
import bxm.common.util.SystemUtils;
import bxm.common.util.ThreadSafeSimpleDateFormat;
import bxm.container.RemoteBusinessException;
import bxm.container.RemoteRequestHandler;
import bxm.container.RemoteResponseHandler;
import bxm.container.RemoteServiceHttpPooledExecutor;
import bxm.container.ServiceTraceContextImpl;
import bxm.dft.app.DefaultRuntimeException;
import bxm.dft.context.DefaultMessage;
import bxm.dft.context.DefaultSystemHeader;
import bxm.omm.marshaller.IBxmMarshaller;
import bxm.omm.root.IOmmObject;
import bxm.request.RemoteServiceResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 배치에서 온라인 서비스를 연계호출 하기위한 Util
 */
public abstract class BxmBatchInfUtils {

	private static final Logger logger = LoggerFactory.getLogger(BxmBatchInfUtils.class);
	
	/**
	 * 서비스 종단부 바이트 배열. ZZ
	 */
	private static final byte[] TERMINAL_BYTES = "ZZ".getBytes();
	
	/**
	 * HEADER_LENGTH
	 */
	private static final int HEADER_LENGTH = 224;
			
	/**
	 * Remote Service Executor Util
	 * <p>
	 * 배치수행시 원격 서비스 연계 호출을 위해 사용됨.
	 * </p>
	 * <pre>
	 *  PublicInquiryRsDTO dto = BxmBatchInfUtils.remoteServiceExecute("1112", new PublicInquiryRqDTO(), PublicInquiryRsDTO.class);
	 * </pre>
	 * @param trxCd Transaction code for call
	 * @param requestData Data to request
	 * @param requiredType Return type
	 * @return Return type data class
	 * @throws RemoteBusinessException throws exception
	 */
	 public static <R extends IOmmObject,S extends IOmmObject> S remoteServiceExecute(
				String trxCd, R requestData, Class<S> requiredType) throws RemoteBusinessException {
		 
		// Checked before the asserts and outside any try, so a non-batch caller gets this
		// IllegalStateException as is rather than the wrapped error the long overload produces.
		if(!DefaultBatchApplicationContext.isBatch()) throw new IllegalStateException("this api is only available for batch.");
		
		Assert.hasText(trxCd, "Trx Cd can not be null or empty.");
		Assert.notNull(requestData,"Request data can not be null.");
		Assert.notNull(requiredType,"Required type can not be null.");
		
		// The header gets a new GUID, so each remote call has its own global id rather than the
		// batch's.
		DefaultSystemHeader header = createSystemHeader(trxCd);
		
		return remoteServiceExecute(trxCd,header, requestData, requiredType);
	 }
	 
	/**
	 * Remote Service Executor Util
	 * <p>
	 * 배치수행시 원격 서비스 연계 호출을 위해 사용됨.
	 * </p>
	 * <pre>
	 * BxmBatchInfUtils.remoteServiceExecute("1112", header, new PublicInquiryRqDTO(), PublicInquiryRsDTO.class);
	 * </pre>
	 * @param trxCd Transaction code for call
	 * @param header Header
	 * @param requestData Data to request
	 * @param requiredType Return type
	 * @return Return type data class
	 * @throws RemoteBusinessException throws exception
	 */
	 @SuppressWarnings("unchecked")
	 public static <R extends IOmmObject,S extends IOmmObject> S remoteServiceExecute(
				String trxCd, DefaultSystemHeader header, R requestData, Class<S> requiredType) throws RemoteBusinessException {

		 S returnObj = null;
		 try {
			// Because these checks sit inside the try, any exception they raise other than
			// RemoteBusinessException reaches the catch-all below and is rethrown as
			// DefaultRuntimeException with code BXME30000.
			if(!DefaultBatchApplicationContext.isBatch()) throw new IllegalStateException("this method is only available for batch.");
			
			Assert.hasText(trxCd, "Trx Cd can not be null or empty.");
			Assert.notNull(requestData,"Request data can not be null.");
			Assert.notNull(requiredType,"Required type can not be null.");
			Assert.notNull(header,"Header can not be null.");
			
			logger.debug(header.toString());
			
			// The same marshaller that BxmLoadRemoteExecutor gave every executor, so request and
			// response use one field format.
			IBxmMarshaller marshaller = BxmLoadRemoteExecutor.getMarshaller();
			String encoding = DefaultBatchPropsConstants.DEFAULT_ENCODING;
		    // Each getExecutor call advances the shared rotation index, and loads the executors on
		    // first use.
		    RemoteServiceHttpPooledExecutor<DefaultSystemHeader> executor 
		    	= BxmLoadRemoteExecutor.getExecutor();
		    
		    // Null when the URL query found no usable rows, since the map is then empty and the
		    // lookup by index finds nothing.
		    if(executor == null) {
		    	logger.error("Service executor load is failed");
		    	throw new IllegalStateException("Service executor load is failed");
		    }
		    		    
		    logger.info("Remote service call start. Global Id : [{}], Trx Code : [{}]", header.getGuid(), trxCd);
		    
		    // 연결 실패 시 다음 executor 로 재시도
		    for(int ix=0; ix < BxmLoadRemoteExecutor.getCreatedExecutorCount(); ix++) {
			    // Each attempt uses the current executor; on a connection failure the loop moves
			    // to the next one. With three executors, up to three attempts are made and the
			    // third failure is rethrown.
			    try {
			    	returnObj 
			    		= (S)executeRemoteService(executor,marshaller, header, requestData, 
			    				requiredType, encoding);
			    	// Stops after the first success, so no other executor receives the request and
			    	// the index is not advanced again.
			    	break;
			    } catch(RemoteBusinessException e) {
			    	// Only a refused connection or an unresolvable host counts as retryable; any
			    	// other RemoteBusinessException, such as a failure inside the service, leaves
			    	// the loop at once.
			    	if(e.getCause() != null && e.getCause() instanceof HttpHostConnectException ) {
			    		logger.warn(e.getMessage());
			    	} else if (e.getCause() != null && e.getCause() instanceof UnknownHostException) {
			    		logger.warn(e.getMessage());
			    	} else throw e;
			    	
			    	// On the last allowed attempt the connection failure is rethrown instead of
			    	// being swallowed.
			    	if(ix == (BxmLoadRemoteExecutor.getCreatedExecutorCount()-1)) {
			    		throw e;				
			    	}
			    }
			    // The rotation index is static and advanced by every caller, so with several
			    // threads the retry may land on any executor, not only the adjacent one.
			    executor = BxmLoadRemoteExecutor.getExecutor();
		    }
		    
		    logger.info("Remote service call normal end. Global Id : [{}], Trx Code : [{}]", header.getGuid(), trxCd);
			
		 } catch(RemoteBusinessException e) {
			// RemoteBusinessException keeps its own type for the caller after being logged with
			// the header's GUID.
			logger.error(e.getMessage(),e);
			logger.info("remote service call error end. global id : [{}], trx code : [{}]", header.getGuid(), trxCd);
			throw e;
		 } catch (Exception e) {
			// Any other failure, including the IOException raised for a non-"0" result code,
			// becomes DefaultRuntimeException BXME30000 carrying only the message; the cause is
			// only logged.
			logger.error(e.getMessage(),e);
			logger.info("remote service call error end. global id : [{}], trx code : [{}]", header.getGuid(), trxCd);
			throw new DefaultRuntimeException("BXME30000", e.getMessage());
		 }
		 return returnObj;
	 }
	 
	 /**
	  * DefaultSystemHeader 를 생성한다.
	  * @param trxCd trxCd
	  * @return DefaultSystemHeader
	  */
	 private static DefaultSystemHeader createSystemHeader(String trxCd) {
		// The batch system id property fills both the system code and the system id below, so it
		// must be set.
		if(StringUtils.isEmpty(DefaultBatchPropsConstants.PROPERTY_BAT_SYS_ID)){
			throw new IllegalStateException("System ID is null or Empty.");
		}
		
		// The running batch's header is read only for its user id; everything else is built fresh.
		ServiceTraceContextImpl traceContext    
			= (ServiceTraceContextImpl)ContextTrace.getCurrentContext();
		DefaultSystemHeader currentHeader 
			= (DefaultSystemHeader)traceContext.getContextHeader();
		DefaultSystemHeader header = new DefaultSystemHeader();
		String guid = SystemUtils.generateGUID(); 
		header.setTrxCd(	trxCd);
		header.setGuid(guid);
		// A fixed channel type used on every header built here.
		header.setChlType(	"Z1");
		// Request timestamp of the current time in the yyyyMMddHHmmssTT pattern.
		header.setMsgReqDttm(ThreadSafeSimpleDateFormat.simpleFormatCurrentTime(ThreadSafeSimpleDateFormat.Format.yyyyMMddHHmmssTT));
		header.setSysCd(	DefaultBatchPropsConstants.PROPERTY_BAT_SYS_ID);
		header.setSystemId(	DefaultBatchPropsConstants.PROPERTY_BAT_SYS_ID);
		header.setUserId(	currentHeader.getUserId());
		// Language comes from the JVM default locale, e.g. "en" under an English locale.
		header.setLangCd(	Locale.getDefault().getLanguage());
		header.setDomainId(	BatchApplicationContext.getDomainId());
		
		return header;
	 }

	 /**
	  * 원격 서비스를 실행한다
	  * @param executor executor
	  * @param marshaller marshaller
	  * @param header header
	  * @param requestData requestData
	  * @param requiredType requiredType
	  * @param encoding encoding
	  * @return IOmmObject
	  * @throws RemoteBusinessException RemoteBusinessException
	  * @throws IOException 응답 오류 (resCd 가 "0" 이 아닌 경우, 응답 해석 실패)
	  */
	 @SuppressWarnings("unchecked")
	private static <H,R extends IOmmObject,S extends IOmmObject> S executeRemoteService(
				final RemoteServiceHttpPooledExecutor<H> executor,
				final IBxmMarshaller marshaller,
				final DefaultSystemHeader header,
				final R requestData,
				final Class<S> requiredType,
				final String encoding
			) throws RemoteBusinessException, IOException {
		// Shared holder written by the response handler and read after execute returns; anonymous
		// classes can only reach final locals.
		final RemoteServiceResponse<S> response = new RemoteServiceResponse<S>();
		
		try {
			// The executor calls writeTo to send the request and then the response handler to read
			// the reply.
			executor.execute(
				new RemoteRequestHandler(){
					
					@Override
					public void writeTo(OutputStream outStream) throws IOException {
						// The body is marshalled into a buffer first so its length is known before
						// the header, which carries that length, is written.
						ByteArrayOutputStream bout = null;
						try {
							bout = new ByteArrayOutputStream();
							marshaller.marshal(requestData, bout, encoding);
							byte[] reqDatab = bout.toByteArray();
							// Total length is the fixed header size plus body plus terminator; a
							// 100-byte body gives 224 + 100 + 2 = 326.
							long msgLen =  HEADER_LENGTH + reqDatab.length + TERMINAL_BYTES.length; 
							header.setMsgLen(msgLen);
							// Wire order is header, then body bytes, then "ZZ"; the reading side
							// expects the same order.
							marshaller.marshal(header, outStream, encoding);
							outStream.write(reqDatab);
							outStream.write(TERMINAL_BYTES);
							outStream.flush();
						} catch (Exception e1) {
							logger.error(e1.getMessage(),e1);
							// Any marshalling or write failure is rethrown as IOException, the
							// only checked type writeTo may throw.
							throw new IOException(e1);
						}finally {
							if(bout != null) 
								try { bout.close();} catch(Exception e1) {}
						}
					}
				},
				new RemoteResponseHandler<S>(){
					@Override
					public S handleResponse(HttpResponse response)
							throws ClientProtocolException, IOException {
						// With no entity the handler returns null and leaves the holder empty, so
						// the check below reports that the response header could not be resolved.
						HttpEntity resEntity = response.getEntity();
						if(resEntity == null) {
							return null;
					    }
						
						try {
							return receiveFrom(resEntity.getContent());
						} finally{
							// Consumes the entity even when reading fails, so the pooled
							// connection is released.
							EntityUtils.consume(resEntity);
						}	
					}

					@Override
					public S receiveFrom(InputStream inStream) throws IOException {
						try {
							// The header is read without an encoding argument, the body below with
							// the configured encoding.
							DefaultSystemHeader header = (DefaultSystemHeader)marshaller.unmarshal(DefaultSystemHeader.class, inStream);
							response.setResponseHeader(header);
							S responseData = (S)marshaller.unmarshal(requiredType, inStream, encoding);
							response.setResponseItem(responseData);
							// Reads past the trailing terminator bytes; their content is not
							// checked.
							byte[] zz = new byte[TERMINAL_BYTES.length];
							inStream.read(zz);
						} catch (Exception e) {
							// Errors are stored rather than thrown so they surface after execute
							// returns, at the throwable check below.
							response.setThrowable(e);
						} 
						return response.getResponseItem();
					}
				}
			);
			
			// Read failures are wrapped again so the caller sees one IOException type.
			if(response.getThrowable() != null) {
				throw new IOException(response.getThrowable());
			} else if( response.getResponseHeader() == null 
					|| !((DefaultSystemHeader)response.getResponseHeader()).getResCd().equals("0") ){
				StringBuffer errMessage = new StringBuffer();
				
				if(response.getResponseHeader() != null) {
					DefaultSystemHeader rheader = (DefaultSystemHeader)response.getResponseHeader();
					StringWriter swriter = new StringWriter();
					PrintWriter writer = new PrintWriter(swriter, true);
					// Builds the error text one line per basic message, each followed by its
					// detail lines, skipping empty basic messages.
					if(rheader.getMsgCnt().intValue() > 0
							&& rheader.getMsgs().size() > 0 ) {
						for (DefaultMessage defaultMessage : rheader.getMsgs()) {
							if (StringUtils.hasLength(defaultMessage.getBasicMsg())) {
								writer.println(defaultMessage.getBasicMsg());
							}
							if (defaultMessage.getDetailMsgCnt().intValue() > 0
									&& defaultMessage.getDetailMsgs().size() > 0 ) {
								for (String detailMsg : defaultMessage.getDetailMsgs()) {
									writer.println(detailMsg);
								}
							}
						}
					}
					errMessage.append(swriter.toString());
				} else {
					errMessage.append("can not resolve response header.");
				}
				
				throw new IOException(errMessage.toString());
			}
			
		} finally {
			// Runs on every path, success or failure, for the executor passed in, which remains in
			// BxmLoadRemoteExecutor's map.
			executor.shutdown();
		}
		return response.getResponseItem();
	}
}
