package bxm.batch.dft.context;

import bxm.batch.dft.constant.DefaultBatchPropsConstants;
import bxm.common.ContextTrace;
import bxm.common.util.StringUtils;
import bxm.common.util.SystemUtils;
import bxm.common.util.ThreadSafeSimpleDateFormat;
import bxm.container.ApplicationContainerLoader;
import bxm.container.ServiceTraceContextImpl;
import bxm.dft.context.DefaultSystemHeader;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 배치에서 사용하는 컨텍스트에 대한 {@link DefaultSystemHeader}에 대한
 * 초기화 작업을 수행한다.
 */
public class DefaultBatchHeaderHandle {
	
	private static final Logger logger = LoggerFactory.getLogger(DefaultBatchHeaderHandle.class);
	
	/**
	 * <pre>
	 * <b>DefaultSystemHeader 설정 정보</b>
	 * ChlType:'Z1'
	 * Guid:글로벌 ID
	 * MsgReqDttm:yyyyMMddHHmmssTT
	 * SysCd
	 * SystemId
	 * UserId:JOB 아이디
	 * LangCd
	 * TrxCd:JOB 아이디
	 * </pre>
	 * 
	 * @param jobId JOB 아이디
	 * @param guid 메시지 글로벌 ID, 없을 경우 생성된 값 사용
	 * @return 컨텍스트 글로벌 아이디(GUID)
	 * @throws Exception 
	 */
	public static String initialzeContextHeader(String jobId, String guid) throws Exception {
		ServiceTraceContextImpl traceContext = (ServiceTraceContextImpl)ContextTrace.getCurrentContext();
		DefaultSystemHeader header = (DefaultSystemHeader)traceContext.getContextHeader();
		// With no header in the context, one is built reflectively from the container's request
		// header class using the thread context class loader. The class must be a
		// DefaultSystemHeader or the cast fails.
		if(header == null) {
			header = (DefaultSystemHeader)Thread.currentThread().getContextClassLoader().loadClass(
					ApplicationContainerLoader.getCurrentApplicationContainer().getRequestHeaderClassName())
					.newInstance();
		}
		// 글로벌 ID 처리
		if(StringUtils.isEmpty(guid)) {
			// 외부로부터 거래시작시 글로벌 ID가 전달되지 않은 경우 현재 생성된 글로벌 ID를 사용
			if(StringUtils.isEmpty(header.getGuid())) {
				if(StringUtils.isEmpty(traceContext.getGUID())) {
					String globalId = SystemUtils.generateGUID();
					// 전달된 값이 없는 경우 글로벌 아이디를 생성한다.
					header.setGuid(globalId);
					traceContext.setGUID(globalId);
				} else {
					header.setGuid(traceContext.getGUID());
				}
			}
		} else {
			// An explicit guid is written to the header only; the trace context's GUID is left
			// unchanged.
			header.setGuid(guid);
		}
		header.setChlType("Z1");
		// An existing timestamp is kept, so repeated calls preserve the first request time.
		if(StringUtils.isEmpty(header.getMsgReqDttm())) {
			header.setMsgReqDttm(ThreadSafeSimpleDateFormat.simpleFormatCurrentTime(ThreadSafeSimpleDateFormat.Format.yyyyMMddHHmmssTT));
		}
		// 시스템 기본 ID 세팅
		header.setSysCd(DefaultBatchPropsConstants.PROPERTY_BAT_SYS_ID);
		header.setSystemId(DefaultBatchPropsConstants.PROPERTY_BAT_SYS_ID);
		header.setUserId(jobId);
		header.setLangCd(Locale.getDefault().getLanguage());
		header.setTrxCd(jobId);
		// 컨텍스트에 설정하자
		traceContext.setContextHeader(header);
		if(logger.isDebugEnabled()) {
			logger.debug("========================================");
			logger.debug(header.toString());
			logger.debug("========================================");
		}
		return header.getGuid();
	}
}
