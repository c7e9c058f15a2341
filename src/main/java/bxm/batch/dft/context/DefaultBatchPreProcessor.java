package bxm.batch.dft.context;

import bxm.batch.BatchApplicationContext;
import bxm.batch.core.WrappedJobParameters;
import bxm.batch.core.constant.BatchExecDate;
import bxm.batch.core.constant.BatchType;
import bxm.batch.core.container.BatchApplicationContainer;
import bxm.batch.core.context.BatchJobNotFoundException;
import bxm.batch.core.context.BatchPreProcessor;
import bxm.batch.core.context.BxmBatchRuntimeException;
import bxm.batch.core.context.control.BasicBatchControlParameters;
import bxm.batch.core.context.control.BatchControlParameters;
import bxm.batch.core.context.control.BatchGroupCheckProcessor;
import bxm.batch.core.context.control.BatchJobGroupInfo;
import bxm.batch.core.context.control.DaemonControlParameters;
import bxm.batch.core.context.util.BatchJmxUtils;
import bxm.batch.core.context.util.BatchLogUtils;
import bxm.batch.dft.bizdate.BatchBizDateLoad;
import bxm.common.util.DateUtils;
import bxm.common.util.StringUtils;
import bxm.container.ApplicationContextTrace;
import bxm.container.support.ApplicationContainerUtils;
import bxm.dft.util.BusinessDate;
import bxm.request.ContextHeader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs before a job. It resolves execDate, and for GENERAL jobs it checks for a duplicate run and
 * opens the job log. It also provides the runnable checks based on control parameters and job
 * groups.
 */
public class DefaultBatchPreProcessor implements BatchPreProcessor {

	private static final Logger logger = LoggerFactory.getLogger(DefaultBatchPreProcessor.class);
	
	private static String SELECT_JOB_RUNTIME_INSTANCE_INFO = 
			" SELECT INST.MNG_SVC_URL " + 
			" FROM F_BATCH_JOB_REGISTRY REG, BXM_RUNTIME_INSTANCE INST " + 
			" WHERE REG.DOMAIN_ID = ? " + 
			" AND REG.JOB_NAME = ? " + 
			" AND REG.DOMAIN_ID = INST.DOMAIN_ID " + 
			" AND REG.FRM_INSTANCE_ID = INST.BXM_INSTANCE_ID " + 
			" AND INST.BXM_INSTANCE_ID != ? ";

	/**
	 * Job 을 실행할 수 있는지 여부를 체크한다.
	 * @param jobId job Id
	 * @param basicBatchControlParameters Batch job control parameters
	 * @param batchType 배치 구분
	 * @return true : 실행가능 , false : 실행불가능
	 */
	public boolean checkIfRunnableBatch(String jobId, BasicBatchControlParameters basicBatchControlParameters, BatchType batchType) throws BatchJobNotFoundException {
		// Any other batch type is never runnable. The cast must match the type: GENERAL and
		// ONDEMAND need BatchControlParameters, DAEMON needs DaemonControlParameters, otherwise a
		// ClassCastException is thrown.
		boolean isCheck = false;
		
		if(BatchType.GENERAL == batchType || BatchType.ONDEMAND == batchType) {
			isCheck = checkIfRunnableBatch(jobId, (BatchControlParameters)basicBatchControlParameters, batchType);
		} else if(BatchType.DAEMON == batchType) {
			isCheck = checkIfRunnableDaemon(jobId, (DaemonControlParameters)basicBatchControlParameters, batchType);
		}
		
		return isCheck;
	}

	/**
	 * Job 을 실행할 수 있는지 여부를 체크한다.
	 * @param jobId job Id
	 * @param batchControlParameters Batch job control parameters
	 * @param batchType 배치 구분
	 * @return true : 실행가능 , false : 실행불가능
	 */
	private boolean checkIfRunnableBatch(String jobId, BatchControlParameters batchControlParameters, BatchType batchType) throws BatchJobNotFoundException {
		// Every check runs even after one fails, so each reason is logged, and any single failure
		// yields false. Null parameters throw instead of returning false.
		boolean isCheck = true;
		if(batchControlParameters != null) {
			// USE_YN 체크하여 배치를 실행할 수 있는지 여부를 체크한다.
			if(!batchControlParameters.isUseYn()) {
				logger.error("Batch USE_YN Column value : not use.......");
				isCheck = false;
			}
			
			// Batch job type 체크
			if(!batchType.isEquals(batchControlParameters.getJobTypeCd())) {
				logger.error("Batcg job type check error. Job type : {}", batchControlParameters.getJobTypeCd());
				isCheck = false;
			}
			
			// Application id 비교. On-Demand 배치는 체크하지 않는다.
			if(batchType != BatchType.ONDEMAND) {
				String applicationName = ApplicationContextTrace.getCurrentApplication().getApplicationName();
				if(!applicationName.equals(batchControlParameters.getBxmAppId())) {
					logger.error("Parameter application ID [{}] and current application id [{}] are different. ", batchControlParameters.getBxmAppId(), applicationName);
					isCheck = false;
				}
			}
			 
			// 현재일자와 사용 시작/종료일자를 비교한다.
			String currentDate = DateUtils.getCurrentDate(2);
			// 시작일자 비교
			if(StringUtils.hasText(batchControlParameters.getJobUseStartDt())
					&& currentDate.compareTo(batchControlParameters.getJobUseStartDt()) < 0) {
				// Dates are compared as strings, so they must use the same fixed-width format as
				// getCurrentDate(2). A blank start or end date leaves that bound open.
				logger.error("Start date check error. Current Date : [{}], Start Date : [{}]", currentDate, batchControlParameters.getJobUseStartDt());
				isCheck = false;
			}

			// 종료일자 비교
			if(StringUtils.hasText(batchControlParameters.getJobUseEndDt())
					&& currentDate.compareTo(batchControlParameters.getJobUseEndDt()) > 0) {
				logger.error("End date check error. Current Date : [{}], End Date : [{}]", currentDate, batchControlParameters.getJobUseEndDt());
				isCheck = false;
			}
		} else {
			logger.error("Batch job control parameter is null.");
			throw new BatchJobNotFoundException(BatchApplicationContext.getDomainId(), jobId);
		}

		return isCheck;
	}
	
	/**
	 * Daemon Job 을 실행할 수 있는지 여부를 체크한다.
	 * @param jobId job Id
	 * @param daemonControlParameters Daemon job control parameters
	 * @param batchType 배치 구분
	 * @return true : 실행가능 , false : 실행불가능
	 */
	private boolean checkIfRunnableDaemon(String jobId, DaemonControlParameters daemonControlParameters, BatchType batchType) throws BatchJobNotFoundException {
		// Daemons are checked only for USE_YN and application id; job type and date range are not
		// checked.
		boolean isCheck = true;
		if(daemonControlParameters != null) {
			// USE_YN 체크하여 배치를 실행할 수 있는지 여부를 체크한다.
			if(!daemonControlParameters.isUseYn()) {
				logger.error("Batch USE_YN Column value : not use.......");
				isCheck = false;
			}
			
			// Application id 비교
			String applicationName = ApplicationContextTrace.getCurrentApplication().getApplicationName();
			if(!applicationName.equals(daemonControlParameters.getBxmAppId())) {
				logger.error("Parameter application ID [{}] and current application id [{}] are different. ", daemonControlParameters.getBxmAppId(), applicationName);
				isCheck = false;
			}
		} else {
			logger.error("Daemon Batch job control parameter is null.");
			throw new BatchJobNotFoundException(BatchApplicationContext.getDomainId(), jobId);
		}

		return isCheck;
	}
	
	/**
	 * Job Group 기준으로 실행할 수 있는지 여부를 체크한다.
	 * @param jobName job name
	 * @param dataSource DataSource
	 * @param batchType 배치 구분
	 * @return true : 실행가능 , false : 실행불가능
	 * @throws Exception
	 */
	public boolean checkIfRunnableBatchGroup(String jobName, DataSource dataSource, BatchType batchType) throws Exception {
		// Only GENERAL jobs are limited by group. Other types, and a null or empty group map,
		// always pass.
		if(BatchType.GENERAL == batchType) {	// 배치만 체크한다.
			// 배치 Group id check
			BatchGroupCheckProcessor batchGroupCheckProcessor = BatchApplicationContainer.getBatchGroupCheckProcessor();
			Map<String, BatchJobGroupInfo> batchGroupInfos = batchGroupCheckProcessor.loadBatchGroupInfo(jobName, dataSource);
			if(batchGroupInfos != null && !batchGroupInfos.isEmpty()) {
				for(String jobGrpId: batchGroupInfos.keySet()) {
					// group id 별로 실행가능 여부를 판단한다.
					if(!batchGroupCheckProcessor.batchGroupCheck(jobName, dataSource, jobGrpId, batchGroupInfos.get(jobGrpId))) {
						logger.error("Current batch job group count check is false. Job Group Id : [{}]", jobGrpId);
						// The first failing group ends the check, and map iteration order decides
						// which group gets logged.
						return false;
					}
				}
			}
		}
		
		return true;
	}
	
	/**
	 * 배치잡이 실행되기 전에 실행된다.
	 * DefaultBatchPreProcessor 는 실행(execDate) 설정, startJobLog, 중복실행체크 처리 
	 */
	@Override
	public void preProcess(
			String jobId, DataSource dataSource, WrappedJobParameters wrappedJobParameters,
			BatchType batchType, BasicBatchControlParameters basicBatchControlParameters,
			ContextHeader cHeader) {
		
		// 실행일자 설정
		String execDate = loadExecDate(
				dataSource, cHeader,
				basicBatchControlParameters.getStdDtDscd(),
				basicBatchControlParameters.getDtBefAftDscd(),
				basicBatchControlParameters.getDtBefAftDayCnt()
				);
		// execDate is set before the type branch, so every batch type receives it.
		wrappedJobParameters.addJobParameter("execDate", execDate);
		
		if(BatchType.GENERAL == batchType) {
			// The duplicate check runs before startJobLog, so a rejected duplicate throws before
			// any job log is written.
			BatchControlParameters batchControlParameters = (BatchControlParameters)basicBatchControlParameters;
			
			// 중복실행이 허용되지 않은 경우에만 체크한다.
			if(!batchControlParameters.isProcessDupExecUseYn()) {
				// 중복프로세스 여부체크
				checkProcessDuplication(dataSource, jobId);
			}
			
			// Start job log
			BatchLogUtils.startJobLog(jobId, true);
		}
	}
	
	/**
	 * 실행일자를 설정한다.
	 * @param dataSource DataSource
	 * @param cHeader ContextHeader
	 * @param stdDtDscd 기준일자 구분코드
	 * @param dtBefAftDscd 전/후 일자 구분코드
	 * @param dtBefAftDayCnt 전/후 일수
	 * @return 실행일자
	 */
	private String loadExecDate(DataSource dataSource, ContextHeader cHeader,
			String stdDtDscd, String dtBefAftDscd, int dtBefAftDayCnt) {
		
		// 실행일자 초기화
		String execDate = null;
		
		// S uses today's system date and B uses the business date, failing if none is found. Any
		// other code, including null, throws.
		if(BatchExecDate.StdDtDscd.S.name().equals(stdDtDscd)) {
			// 시스템 기준일자 설정 (비즈니스일자 미사용)
			execDate = DateUtils.getDate(new Date());
		} else if(BatchExecDate.StdDtDscd.B.name().equals(stdDtDscd)) {
			// Business date를 조회한다.
			BusinessDate businessDate = BatchBizDateLoad.loadBatchBizDate(dataSource, null, cHeader);
			if(businessDate != null) {
				execDate = businessDate.getBizDt();
			} else {
				throw new BxmBatchRuntimeException("Business data load failed.");
			}
		} else {
			throw new BxmBatchRuntimeException("Ivalid standard date code. value : " + stdDtDscd);
		}
		
		// 전/후 일자적용
		if(BatchExecDate.BefAftDtDscd.B.name().equals(dtBefAftDscd)) {
			// B moves the date back by dtBefAftDayCnt days, A moves it forward, and C keeps it. A
			// count of 0 leaves it unchanged, and an unknown or null code throws.
			if(dtBefAftDayCnt != 0) {
				execDate = DateUtils.getDateDaysBefore(dtBefAftDayCnt, execDate);
			}
		} else if(BatchExecDate.BefAftDtDscd.A.name().equals(dtBefAftDscd)) {
			if(dtBefAftDayCnt != 0) {
				execDate = DateUtils.getDateDaysAfter(dtBefAftDayCnt, execDate);
			}
		} else if(BatchExecDate.BefAftDtDscd.C.name().equals(dtBefAftDscd)) {
			// 일자를 변경하지 않는다.
		} else {
			throw new BxmBatchRuntimeException("Ivalid Bef/Aft date code. value : " + dtBefAftDscd);
		}
		
		// Application data container에 배치실행일자를 저장한다.
		cHeader.getDataContainer().put("_BATCH_EXEC_DATE_", execDate);
		
		return execDate;
	}
	
	/**
	 * 다른 인스턴스에서 동일 잡이 실행중인지 체크한다.
	 * @param dataSource DataSource
	 * @param jobId JOB_ID
	 */
	private void checkProcessDuplication(DataSource dataSource, String jobId) {
		// Works in two phases. First it finds the service URLs of other instances registered for
		// this job, excluding this one. Then it asks each over JMX whether the job is running, and
		// any running instance aborts the job.
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		
		List<String> connUrl = null;
		
		try {
			conn = dataSource.getConnection();
			pstmt = conn.prepareStatement(SELECT_JOB_RUNTIME_INSTANCE_INFO);
			pstmt.setString(1, BatchApplicationContext.getDomainId());	// Domain ID
			pstmt.setString(2, jobId);	// Job id
			pstmt.setString(3, ApplicationContainerUtils.getApplicationContainer().getFrameworkInstanceId());	// 자신의 Instance Id
			rset = pstmt.executeQuery();
			while(rset.next()) {
				if(connUrl == null) connUrl = new ArrayList<String>();
				
				connUrl.add(rset.getString(1));
			}
		} catch(Exception ex) {
			// A failed lookup aborts the job rather than skipping the check.
			throw new BxmBatchRuntimeException(ex.getMessage(), ex);
		} finally {
			try { rset.close(); } catch(Exception ex) {}
			try { pstmt.close(); } catch(Exception ex) {}
			try { conn.close(); } catch(Exception ex) {}
		}
		
		// No other registered instance means there is nothing to ask.
		if(connUrl == null) return;
		
		try {
			for(String svcUrl: connUrl) {
				if(BatchJmxUtils.batchCheck(svcUrl)) {
					// 동일 배치가 실행중일때는 처리하지 않도록 한다.
					logger.error("Process duplication error.");
					throw new BxmBatchRuntimeException("Process duplication error.");
				}
			}
		} catch(Exception ex) {
			// JMX failures also abort the job. The duplication error itself is wrapped once more
			// here.
			throw new BxmBatchRuntimeException(ex.getMessage(), ex);
		}
		
	}
}
