package bxm.batch.dft.bizdate;

import bxm.batch.BatchApplicationContext;
import bxm.batch.dft.context.DefaultBatchApplicationContext;
import bxm.common.util.StringUtils;
import bxm.dft.context.DefaultSystemHeader;
import bxm.dft.defs.CommDataContainerDefinitions;
import bxm.dft.util.BusinessDate;
import bxm.dft.util.BusinessDateUtils;
import bxm.request.ContextHeader;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JOB에서 업무일자 정보를 로딩하는 경우 사용한다.
 * 로딩된 업무일자 정보는 {@link DefaultSystemHeader} 컨텍스트 헤더의 데이터 컨테이너에 설정된다.
 */
public class BatchBizDateLoad {

	private static final Logger logger = LoggerFactory.getLogger(BatchBizDateLoad.class);

	/**
	 * 시스템 날짜로 업무일자 정보를 로딩한다.
	 * {@link #loadBatchBizDate(DataSource, String, ContextHeader)}를 참고
	 * 
	 * @param dataSource {@link DataSource}
	 * @return boolean 업무일자 로딩 성공 유무
	 */
	public static boolean loadBatchBizDate(DataSource dataSource) {
		// Passing null takes the empty-testDate branch, so the business date comes from the
		// DataSource lookup.
		return loadBatchBizDate(dataSource, null);
	}

	/**
	 * 지정한 날짜로 업무일자 정보를 로딩한다.
	 * {@link #loadBatchBizDate(DataSource, String, ContextHeader)}를 참고
	 * 
	 * @param dataSource {@link DataSource}
	 * @param testDate 업무일자 기본값(YYYYMMDD), 값이 없을 경우 시스템 날짜값이 기본으로 설정됨
	 * @return boolean 업무일자 로딩 성공 유무
	 */
	public static boolean loadBatchBizDate(DataSource dataSource, String testDate) {
		BusinessDate businessDate = null;
		// Throws IllegalStateException when no context is current on this thread.
		DefaultSystemHeader header = DefaultBatchApplicationContext.getCurrentSystemHeader();
		// DataSource 기반으로 업무일자 조회
		businessDate = loadBatchBizDate(dataSource, testDate, header);
		// 로딩 실패 시 이전 업무일자를 그대로 두고 실패를 알린다.
		if(businessDate == null) {
			return false;
		}
		// Stores the result under the same key on the same header a second time; the
		// three-argument overload already did this put.
		header.getDataContainer().put(CommDataContainerDefinitions.BXM_BIZ_DATE, businessDate);
		return true;
	}

	/**
	 * 입력된 날짜를 설정하거나, 입력값이 없으면 DataSource를 통해 현재 업무일자를 조회해 설정한다.
	 * 
	 * @param dataSource {@link DataSource}
	 * @param testDate 업무일자 기본값(YYYYMMDD), 값이 없을 경우 시스템 날짜값이 기본으로 설정됨
	 * @param cHeader 업무일자를 설정할 컨텍스트 헤더
	 * @return 업무일자 정보 {@link BusinessDate}, 로딩 실패 시 null
	 */
	public static BusinessDate loadBatchBizDate(DataSource dataSource, String testDate, ContextHeader cHeader) {
		BusinessDate businessDate = null;
		// An empty testDate selects the DataSource lookup. Any other value is converted with the
		// current domain ID and does not use the DataSource.
		if(StringUtils.isEmpty(testDate)) {
			/*
			 * 업무일자 관련 정보를 설정한다.
			 */
			businessDate = BusinessDateUtils.getCurrentBusinessDate(dataSource, (DefaultSystemHeader)cHeader, true);
			if(businessDate == null) {
				logger.error("Biz date load failed.");
				// On failure nothing is written to the container, so any business date stored
				// earlier stays in place.
				return null;
			}
		} else {
			/*
			 * 입력된 값으로 먼저 설정한다.
			 */
			businessDate = BusinessDateUtils.getBusinessDate(testDate, BatchApplicationContext.getDomainId());
			if(businessDate == null) {
				logger.error("Biz date load failed.");
				return null;
			}
		}
		// Reached only with a non-null result, so this method never stores null under
		// BXM_BIZ_DATE.
		cHeader.getDataContainer().put(CommDataContainerDefinitions.BXM_BIZ_DATE, businessDate);
		if(logger.isDebugEnabled()) {
			logger.debug("========================================");
			logger.debug(businessDate.toString());
			logger.debug("========================================");
		}
		return businessDate;
	}

	/**
	 * 배치 업무구분에 따라 업무일자를 체크한다.
	 * 
	 * @param batType 배치업무구분 
	 * @return boolean 업무일자 체크결과
	 */
	public static boolean checkBizDate(String batType) {
		DefaultSystemHeader header = DefaultBatchApplicationContext.getCurrentSystemHeader();
		BusinessDate businessDate = (BusinessDate)header.getDataContainer().get(CommDataContainerDefinitions.BXM_BIZ_DATE);
		// 업무일자는 체크하지 않는다
		return true;
	}
}
