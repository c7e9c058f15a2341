package bxm.batch.dft.context;

import bxm.batch.BatchApplicationContext;
import bxm.batch.dft.log.BxmJobLogUtils;
import bxm.common.Context;
import bxm.common.ContextTrace;
import bxm.container.ServiceTraceContextImpl;
import bxm.dft.context.DefaultSystemHeader;
import bxm.dft.defs.CommDataContainerDefinitions;
import bxm.dft.util.BusinessDate;

import org.springframework.batch.core.JobParameters;

/**
 * 배치 수행 중 배치 App 컨텍스트를 활용하는 경우에 대한 래핑 클래스
 */
public class DefaultBatchApplicationContext {
	
	/**
	 * 배치 수행 중 전달된 매개정보를 조회한다.
	 * 
	 * @return 매개정보 {@link JobParameters}
	 */
	public static JobParameters getJobParameters() {
		return BatchApplicationContext.getJobParameters();
	}
	
	/**
	 * 배치 작업 수행 시 ondemand 로깅 대상이 되었을 경우
	 * 적용되는 로그 파일 명을 리턴한다.
	 * @return 로그 파일명
	 */
	public static String getOndemandLoggingFileName() {
		return BatchApplicationContext.getOndemandLoggingFileName();
	}
	
	/**
	 * 배치 수행 도중 JOB 상태 업데이트를 건너뛰는지 여부
	 * @return 상태 업데이트 생략 여부
	 */
	public static boolean isSkipStatusUpdate() {
		return BatchApplicationContext.isSkipStatusUpdate();
	}

	/**
	 * JOB 수행 중 데이터 리더(Reader)의 마지막 item 처리 확인
	 * 
	 * @param item 읽은 item
	 * @return 마지막 item 여부
	 */
	public static <T> boolean isLastReaderItem(T item) {
		return BatchApplicationContext.isLastReaderItem(item);
	}
	
	/**
	 * 현재 컨텍스트의 시스템 헤더 정보를 리턴한다.
	 * 
	 * @return 컨텍스트 시스템 헤더 {@link DefaultSystemHeader}
	 */
	public static DefaultSystemHeader getCurrentSystemHeader() {
		Context context = ContextTrace.getCurrentContext();
		// Fails here with a clear message rather than later with a NullPointerException.
		if (context == null)
			throw new IllegalStateException("current context is not created.");
		// Assumes the current context is a ServiceTraceContextImpl whose header is a
		// DefaultSystemHeader. Anything else throws ClassCastException.
		return (DefaultSystemHeader)(((ServiceTraceContextImpl)context).getContextHeader());
	}

	/**
	 * 현재 컨텍스트의 업무일자 정보를 리턴한다.
	 * 
	 * @return 컨텍스트 업무일자 {@link BusinessDate}
	 */
	public static BusinessDate getCurrentBusinessDate() {
		// Returns null when no business date has been stored in the current header's container.
		return (BusinessDate)getCurrentSystemHeader().getDataContainer().get(CommDataContainerDefinitions.BXM_BIZ_DATE);
	}
	
	/**
	 * 현재 컨텍스트가 배치 컨텍스트인지 구분하여 리턴한다.
	 * @return 배치 컨텍스트 여부
	 */
	public static boolean isBatch() {
		return BatchApplicationContext.isBatchContext();
	}

	/**
	 * 현재 컨텍스트가 온라인 컨텍스트인지 구분하여 리턴한다.
	 * 
	 * @return 온라인 컨텍스트 여부
	 */
	public static boolean isOnline() {
		return BatchApplicationContext.isOnlineContext();
	}
	
	/**
	 * 현재 배치 Job 아이디
	 */
	public static String getBatJobId() {
		if(isBatch()) {
			// The current context's service name serves as the job ID. Outside a batch context
			// this method returns null.
			return ContextTrace.getCurrentContext().getServiceName();
		}
		return null;
	}
	
	/**
	 * Job 시작 날짜를 조회한다.
	 * 
	 * @return YYYYMMDD
	 */
	public static String getBatStartDate() {
		return BxmJobLogUtils.getJobStartDate();
	}
	
	/**
	 * Job 시작 시간을 조회한다.
	 * 
	 * @return HHmmss
	 */
	public static String getBatStartTime() {
		return BxmJobLogUtils.getJobStartTime();
	}
	
	/**
	 * 도메인아이디
	 * @return 도메인아이디
	 */
	public static String getDominId() {
		return BatchApplicationContext.getDomainId();
	}
}
