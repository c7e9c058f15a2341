package bxm.batch.dft.log;

import bxm.batch.core.context.util.BatchCommonUtils;
import bxm.batch.dft.context.DefaultBatchCommon;
import bxm.common.ContextTrace;
import bxm.container.LApplicationContext;
import bxm.container.ServiceTraceContextImpl;
import bxm.dft.defs.CommDataContainerDefinitions;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 해당 Util 호출시 배치 공통정보에 Job Start 날짜/시간을 설정 및 조회하고,
 * 애플리케이션 데이터 컨테이너에 보관된 Map을 통해 Job 업무 건수와 금액을 관리한다.
 */
public abstract class BxmJobLogUtils {
	
	private static final Logger logger = LoggerFactory.getLogger(BxmJobLogUtils.class);
	
	/**
	 * JOB Start 시스템 날짜/시간 설정
	 */
	public static void setJobStartDttmInfo() {
		// Reads the batch common info from the current trace context, so the BXM_BAT_COMM entry
		// must already be in its data container.
		ServiceTraceContextImpl traceContext    
			= (ServiceTraceContextImpl)ContextTrace.getCurrentContext();
		DefaultBatchCommon batComm = 
			(DefaultBatchCommon)traceContext.getContextHeader().getDataContainer().get(
					CommDataContainerDefinitions.BXM_BAT_COMM);
		// Date and time come from one Date instance, so they cannot straddle midnight.
		Date currDate = new Date();
		batComm.setJobStartDate(BatchCommonUtils.getDate(currDate));
		batComm.setJobStartTime(BatchCommonUtils.getTime(currDate));		
	}
	
	/**
	 * JOB Start 시스템 날짜 조회
	 * @return String
	 */
	public static String getJobStartDate() {
		ServiceTraceContextImpl traceContext    
			= (ServiceTraceContextImpl)ContextTrace.getCurrentContext();
		DefaultBatchCommon batComm = 
			(DefaultBatchCommon)traceContext.getContextHeader().getDataContainer().get(
					CommDataContainerDefinitions.BXM_BAT_COMM);		
		return batComm.getJobStartDate();
	}
	
	/**
	 * JOB Start 시스템 시간(HHMMss) 조회
	 * @return String
	 */
	public static String getJobStartTime() {
		ServiceTraceContextImpl traceContext    
			= (ServiceTraceContextImpl)ContextTrace.getCurrentContext();
		DefaultBatchCommon batComm = 
			(DefaultBatchCommon)traceContext.getContextHeader().getDataContainer().get(
					CommDataContainerDefinitions.BXM_BAT_COMM);
		
		String startTime = batComm.getJobStartTime();
		// Values longer than six characters are cut to HHmmss, e.g. 13052799 becomes 130527;
		// shorter values are returned as stored.
		if (startTime.length() > 6) {
			startTime = batComm.getJobStartTime().substring(0, 6);
		}
		
		return startTime;
	}	
	
	/**
	 * 멀티쓰레드 처리를 위한 Job 업무 총건수 설정
	 * @param index index number (1 ~ 20)
	 * @param count number of businesses
	 */
	public static void setCount(int index, Long count) {
		// Only indexes 1 to 20 are accepted; each index is its own slot, so threads can keep
		// separate totals.
		if (index < 1 || index > 20) {
			String errMsg = String.format("Invalid index number : %d. Set the number from 1 to 20.", index);
			throw new IllegalArgumentException(errMsg);
		}
		
		// A null count leaves any earlier value in place instead of clearing it.
		if(count != null) {
			getCountMap().put(index, count);
		}
		
	}

	/**
	 * 멀티쓰레드 처리를 위한 Job 업무 총건수 조회
	 * @param index index number (1 ~ 20)
	 * @return Long
	 */
	public static Long getCount(int index) {
		if (index < 1 || index > 20) {
			String errMsg = String.format("Invalid index number : %d. Set the number from 1 to 20.", index);
			throw new IllegalArgumentException(errMsg);
		}
		
		// Returns null when the slot was never set.
		if(getCountMap().containsKey(index)) {
			return getCountMap().get(index);
		}
		
		return null;
	}
	
	/**
	 * 멀티쓰레드 처리를 위한 Job 업무 금액설정
	 * @param index index number (1 ~ 20)
	 * @param amt BigDecimal
	 */
	public static void setAmt(int index, BigDecimal amt) {
		if (index < 1 || index > 20) {
			String errMsg = String.format("Invalid index number : %d. Set the number from 1 to 20.", index);
			throw new IllegalArgumentException(errMsg);
		}
		
		// Unlike setCount, a null amount clears an earlier value (the map holds no nulls).
		if(amt == null) {
			getAmtMap().remove(index);
		} else {
			getAmtMap().put(index, amt);
		}
	}
	
	/**
	 * 멀티쓰레드 처리를 위한 Job 업무 금액 조회
	 * @param index index number (1 ~ 20)
	 * @return BigDecimal
	 */
	public static BigDecimal getAmt(int index) {
		if (index < 1 || index > 20) {
			String errMsg = String.format("Invalid index number : %d. Set the number from 1 to 20.", index);
			throw new IllegalArgumentException(errMsg);
		}
		
		if(getAmtMap().containsKey(index)) {
			return getAmtMap().get(index);
		}
		
		return null;
	}

	
	/**
	 * 건수 정보를 저장하기 위한 Map을 조회
	 * @return {@link Map}
	 */
	@SuppressWarnings("unchecked")
	private static Map<Integer, Long> getCountMap() {
		// The map is not created here; it is read from the application-wide data container under
		// this key.
		return (Map<Integer, Long>)LApplicationContext.getDataContainer().get("_BATCH_COUNT_LOG_");
	}

	/**
	 * 금액 정보를 저장하기 위한 Map을 조회
	 * @return {@link Map}
	 */
	@SuppressWarnings("unchecked")
	private static Map<Integer, BigDecimal> getAmtMap() {
		return (Map<Integer, BigDecimal>)LApplicationContext.getDataContainer().get("_BATCH_AMT_LOG_");
	}

}
