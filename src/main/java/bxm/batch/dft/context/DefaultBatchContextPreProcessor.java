/*
 * Prepares the current trace context before a batch job runs: a job whose parameters carry a
 * LOAD_FAIL key is refused, then the DefaultSystemHeader gets a new GUID, channel type, request
 * timestamp, system ID, the job ID as user and the default language. For general and on-demand
 * jobs the control parameters must be a DefaultBatchControlParameter, whose commit configuration
 * becomes per-step intervals in the application data container. On-demand jobs also push any
 * non-null log levels into the context. Last, a fresh DefaultBatchCommon is stored and the shared
 * count and amount maps are created if absent.
 */
package bxm.batch.dft.context;

import bxm.batch.core.WrappedJobParameters;
import bxm.batch.core.constant.BatchType;
import bxm.batch.core.context.BatchContextPreProcessor;
import bxm.batch.core.context.BxmBatchRuntimeException;
import bxm.batch.core.context.control.BasicBatchControlParameters;
import bxm.batch.core.context.control.BatchControlParameters;
import bxm.batch.core.step.BxmDefaultStepListener;
import bxm.batch.dft.constant.DefaultBatchPropsConstants;
import bxm.batch.dft.control.DefaultBatchControlParameter;
import bxm.batch.dft.log.BxmJobLogUtils;
import bxm.common.ContextTrace;
import bxm.common.util.StringUtils;
import bxm.common.util.SystemUtils;
import bxm.common.util.ThreadSafeSimpleDateFormat;
import bxm.container.LApplicationContext;
import bxm.container.ServiceTraceContextImpl;
import bxm.dft.context.DefaultSystemHeader;
import bxm.dft.defs.CommDataContainerDefinitions;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.JobExecution;

/**
 * 배치의 Application Context 의 초기 컨트롤 파라미터 처리
 */
public class DefaultBatchContextPreProcessor implements BatchContextPreProcessor {
	private static final Logger logger = LoggerFactory.getLogger(DefaultBatchContextPreProcessor.class);

	@Override
	public void contextPreProcess(String jobId,
			DataSource dataSource,
			WrappedJobParameters wrapJobParameters,
			BatchType batchType,
			BasicBatchControlParameters basicBatchControlParameters,
			JobExecution jobExecution) throws Exception {
		logger.debug("batch context preProcess..........");
		// Only the presence of the key is tested; its value is never read, and throwing here
		// leaves the header untouched.
		if(wrapJobParameters.getJobParameters().getParameters().containsKey("LOAD_FAIL")) {
			throw new BxmBatchRuntimeException("\uae30\ub3d9 \uc2e4\ud328\ud55c JOB\uc740 \ub2e4\uc2dc \uc7ac\uc2e4\ud589 \ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
		}
		// Initialize context header
		ServiceTraceContextImpl traceContext = (ServiceTraceContextImpl)ContextTrace.getCurrentContext();
		// Assumes the current context is a ServiceTraceContextImpl holding a DefaultSystemHeader;
		// any other type fails with a ClassCastException.
		DefaultSystemHeader defaultSystemHeader = (DefaultSystemHeader)traceContext.getContextHeader();
		// 글로벌 ID 처리
		String guid = SystemUtils.generateGUID();
		// A new GUID is generated on every call and overwrites whatever GUID the header already
		// held.
		defaultSystemHeader.setGuid(guid);
		defaultSystemHeader.setChlType("Z1");
		defaultSystemHeader.setMsgReqDttm(ThreadSafeSimpleDateFormat.simpleFormatCurrentTime(ThreadSafeSimpleDateFormat.Format.yyyyMMddHHmmssTT));
		// 시스템 기본 ID 세팅
		defaultSystemHeader.setSysCd(DefaultBatchPropsConstants.PROPERTY_BAT_SYS_ID);
		// Both system fields get the same value, which stays an empty string unless the JVM
		// property or setBatchProperty supplied one.
		defaultSystemHeader.setSystemId(DefaultBatchPropsConstants.PROPERTY_BAT_SYS_ID);
		defaultSystemHeader.setUserId(jobId);
		defaultSystemHeader.setLangCd(Locale.getDefault().getLanguage());
		
		// Properties Type Control
		BatchControlParameters batchControlParameters = (BatchControlParameters)basicBatchControlParameters;
		if(!batchControlParameters.isProcessDupExecUseYn()) {
		}
		// 일반/온디멘드일 경우에만 유효값 체크를 위해 타입 체크한다
		if(BatchType.GENERAL == batchType || BatchType.ONDEMAND == batchType) {
			// Batch types other than general and on-demand skip this type check and all commit and
			// log-level handling below.
			if(!(basicBatchControlParameters instanceof DefaultBatchControlParameter)) {
				logger.error("Invaild batch control parameter....");
				throw new IllegalStateException("Invaild batch control parameter....");
			}
			DefaultBatchControlParameter defaultBatchControlParameter = (DefaultBatchControlParameter)basicBatchControlParameters; 
			/*
			 * 데이터 컨테이너 key : _CMMT_INTRVL_DC_NM_
			 */
			if(!StringUtils.isEmpty(defaultBatchControlParameter.getCommitCfgList())){
				// Parses the configured list into a map from String keys to Integer commit
				// intervals.
				Map<String,Integer> stepCommitCounts = BxmDefaultStepListener.setCommitIntervalUtil(defaultBatchControlParameter.getCommitCfgList());
				// Without a current context the parsed map is discarded and no intervals are
				// stored.
				if(ContextTrace.getCurrentContext() != null) {
					LApplicationContext.getDataContainer().put("_CMMT_INTRVL_DC_NM_", stepCommitCounts);
				}
			} else {
				logger.info("commit interval value is null or empty");
			}
			
			// Log levels are applied only for on-demand jobs; general jobs keep the context
			// defaults.
			if(BatchType.ONDEMAND == batchType) {
				logger.debug("system loglevel : {}", defaultBatchControlParameter.getSysLogLevel());
				// A null level leaves the context's existing system level unchanged; the same rule
				// holds for the business and database levels below.
				if(defaultBatchControlParameter.getSysLogLevel() != null) {
					// 현재 컨텍스트에 로그레벨 적용
					((ServiceTraceContextImpl)ContextTrace.getCurrentContext()).setSysLoggingLevel(defaultBatchControlParameter.getSysLogLevel());
				}
				logger.debug("business loglevel : {}", defaultBatchControlParameter.getBizLogLevel());
				if(defaultBatchControlParameter.getBizLogLevel() != null) {
					// 현재 컨텍스트에 로그레벨 적용
					((ServiceTraceContextImpl)ContextTrace.getCurrentContext()).setBizLoggingLevel(defaultBatchControlParameter.getBizLogLevel());
				}
				logger.debug("database loglevel : {}", defaultBatchControlParameter.getDBLogLevel());
				if(defaultBatchControlParameter.getDBLogLevel() != null) {
					((ServiceTraceContextImpl)ContextTrace.getCurrentContext()).setDBLoggingLevel(defaultBatchControlParameter.getDBLogLevel());
				}
			}
		}
		// 공통 데이터 컨테이너 준비
		defaultSystemHeader.getDataContainer().put(CommDataContainerDefinitions.BXM_BAT_COMM, new DefaultBatchCommon());
		BxmJobLogUtils.setJobStartDttmInfo();
		// An existing map is kept rather than replaced, so values already in it survive a new job
		// start.
		if(LApplicationContext.getDataContainer().get("_BATCH_COUNT_LOG_") == null) {
			Map<Integer, Long> countMap = new ConcurrentHashMap<Integer, Long>();
			LApplicationContext.getDataContainer().put("_BATCH_COUNT_LOG_", countMap);
		}
		// Same rule as the count map: the amount map is created once and then reused, and as a
		// ConcurrentHashMap it rejects null keys and values.
		if(LApplicationContext.getDataContainer().get("_BATCH_AMT_LOG_") == null) {
			Map<Integer, BigDecimal> amtMap = new ConcurrentHashMap<Integer, BigDecimal>();
			LApplicationContext.getDataContainer().put("_BATCH_AMT_LOG_", amtMap);
		}
	}
}
