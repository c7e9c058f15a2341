/*
 * Runs after a batch job. For GENERAL batches it closes the job log, then, when the execution has
 * an id, writes CPU usage and per-job counts and amounts into that execution's
 * F_BATCH_JOB_EXECUTION_EXT row, keyed by domain id and execution id. CPU figures come from the
 * process itself and from matching Oracle sessions. A CPU failure is only logged. A count/amount
 * failure is rethrown. Remote executors are torn down last, and any error from that is ignored.
 */
package bxm.batch.dft.context;

import bxm.app.ApplicationDataSource;
import bxm.batch.BatchApplicationContext;
import bxm.batch.core.constant.BatchType;
import bxm.batch.core.context.BatchPostProcessor;
import bxm.batch.core.context.control.BasicBatchControlParameters;
import bxm.batch.core.context.util.BatchContextUtils;
import bxm.batch.core.context.util.BatchDataSourceUtils;
import bxm.batch.core.context.util.BatchLogUtils;
import bxm.batch.dft.log.BxmJobLogUtils;
import bxm.batch.dft.service.BxmLoadRemoteExecutor;
import bxm.batch.support.DatabaseType;
import bxm.batch.util.BatchUtils;
import bxm.container.ApplicationContainerLoader;
import bxm.container.ApplicationContextTrace;
import bxm.container.support.ApplicationContainerUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;

public class DefaultBatchPostProcessor implements BatchPostProcessor {
	
	private static final Logger logger = LoggerFactory.getLogger(DefaultBatchPostProcessor.class);
	
	/**
	 * DECODE turns 'session logical reads' rows into 0, so only the CPU statistic is summed,
	 * across every session matching schema user, OS user and program name. With no matching
	 * session, SUM still returns one row holding NULL.
	 */
	private static String CPU_USE_SQL = 
		" SELECT SUM(DECODE(SN.NAME, 'CPU used by this session', VALUE, 0)) CPU_USE " + 
		" FROM V$SESSION SS, V$SESSTAT SE, V$STATNAME SN " + 
		" WHERE SE.STATISTIC# = SN.STATISTIC# " + 
		" AND SE.SID = SS.SID " + 
		" AND SS.USERNAME = ? " + 
		" AND SS.OSUSER = ? " + 
		" AND SS.PROGRAM = ? " + 
		" AND SN.NAME IN ('CPU used by this session', 'session logical reads')";
	
	/**
	 * Parameters 1 to 3 are the three CPU values, and 4 and 5 select the row.
	 */
	private static String UPDATE_CPU_USE_SQL = 
		" UPDATE F_BATCH_JOB_EXECUTION_EXT " + 
		" SET APP_SERVER_CPU_USE_TIME = ? " + 
		" , FRM_DB_CPU_USE_TIME = ? " + 
		" , APP_DB_CPU_USE_TIME_CTT = ? " + 
		" WHERE DOMAIN_ID = ? AND JOB_EXECUTION_ID = ? ";
	
	/**
	 * Placeholders 1 to 20 are CNT_1 to CNT_20, 21 to 40 are AMT_1 to AMT_20, and 41 and 42 are
	 * the key. updateCountAmt binds them in exactly this order.
	 */
	private static String UPDATE_COUNT_AMT_SQL = 
		" UPDATE F_BATCH_JOB_EXECUTION_EXT " + 
		" SET CNT_1 = ?, CNT_2 = ?, CNT_3 = ?, CNT_4 = ?, CNT_5 = ?, CNT_6 = ?, CNT_7 = ?, CNT_8 = ?, CNT_9 = ?, CNT_10 = ?, " + 
		" CNT_11 = ?, CNT_12 = ?, CNT_13 = ?, CNT_14 = ?, CNT_15 = ?, CNT_16 = ?, CNT_17 = ?, CNT_18 = ?, CNT_19 = ?, CNT_20 = ?, " + 
		" AMT_1 = ?, AMT_2 = ?, AMT_3 = ?, AMT_4 = ?, AMT_5 = ?, AMT_6 = ?, AMT_7 = ?, AMT_8 = ?, AMT_9 = ?, AMT_10 = ?, " + 
		" AMT_11 = ?, AMT_12 = ?, AMT_13 = ?, AMT_14 = ?, AMT_15 = ?, AMT_16 = ?, AMT_17 = ?, AMT_18 = ?, AMT_19 = ?, AMT_20 = ? " + 
		" WHERE DOMAIN_ID = ? AND JOB_EXECUTION_ID = ? ";

	/**
	 * 배치잡이 실행된 후에 실행된다.
	 * DefaultBatchPostProcessor 는 endJoblog, 단위업무에서 COUNT,AMOUNT 업데이트 
	 */
	@Override
	public void postProcess(String jobName, DataSource dataSource, JobParameters jobParameters, 
			JobExecution jobExecution, BatchType batchType, 
			BasicBatchControlParameters basicBatchControlParameters) {
		logger.debug("batch postProcess..........");
		
		// Other batch types skip logging and both updates, and go straight to executor teardown.
		if(BatchType.GENERAL == batchType) {
			// 배치 로그를 업데이트한다.
			BatchLogUtils.endJobLog(jobExecution, true);
			
			if(jobExecution != null && jobExecution.getId() != null) {
				// CPU 사용 시간 업데이트
				updateCpuUse(jobExecution.getId());
				// 단위업무에서 처리한 COUNT,AMOUNT 정보를 업데이트한다. 
				updateCountAmt(dataSource, jobExecution.getId());
			}
		}
		
		// Reached for every batch type unless updateCountAmt has thrown, and any teardown
		// exception is swallowed.
		try {
			BxmLoadRemoteExecutor.destroyExecutors();
		} catch(Exception ex) {}
	}
	
	// CPU 사용 시간을 업데이트한다.
	private void updateCpuUse(Long jobExecutionId) {
		// Without a key, no CPU usage is recorded. The key is also matched against the session
		// PROGRAM column.
		String batchUniqueKey = BatchUtils.getBatchUniqueKey();
		if(batchUniqueKey == null) return;
		
		String osuser = System.getProperty("user.name");
		
		Long appCpu = null, fwDbCpu = null;
		StringBuilder appDbCpuUseSb = null;
		
		try {
			appCpu = BatchContextUtils.getCpuTime();
			
			// 프레임워크 레포지토리 CPU 사용을 수집
			DataSource fwDataSource = ApplicationContainerUtils.getApplicationContainer().getDataSoruce();
			DatabaseType dbType = BatchUtils.getDataBaseType(fwDataSource);
			
			// For a non-Oracle framework store fwDbCpu stays null, so the final check skips the
			// update entirely.
			if(BatchUtils.isOracle(dbType)) {
				fwDbCpu = getCpuUse(batchUniqueKey, osuser, fwDataSource.getConnection());
				// Null only when the query failed. A query that finds no sessions yields 0,
				// because getLong maps SQL NULL to 0.
				if(fwDbCpu == null) return;	// 조회되지 않으면 업데이트하지 않는다.
				// Stored scaled by ten, the same scaling applied to each application store.
				fwDbCpu = fwDbCpu * 10L;
			}
			
			// 업무 레포지토리 CPU 사용을 수집
			List<String> useDsNames = BatchDataSourceUtils.getDataSourceUseList();
			if(useDsNames != null) {
				DataSource dataSource;
				for(String dsName: useDsNames) {
					// Each named data source is resolved through the current application, and
					// non-Oracle ones are skipped.
					ApplicationDataSource appDataSource = ApplicationContextTrace.getCurrentApplication().getDataSource(dsName);
					dataSource = appDataSource.getDatasource();
					dbType = BatchUtils.getDataBaseType(dataSource);
					
					if(BatchUtils.isOracle(dbType)) {
						// Sessions are looked up under the program name key plus "." plus the data
						// source name, for example "K.DS1".
						Long appDbCpu = getCpuUse(batchUniqueKey + "." + dsName, osuser, dataSource.getConnection());
						
						if(appDbCpu != null) {
							// Builds a comma-separated list such as "DS1=50,DS2=120".
							if(appDbCpuUseSb == null) {
								appDbCpuUseSb = new StringBuilder();
							} else {
								appDbCpuUseSb.append(",");
							}
							
							// 10배를 곱해준다.
							appDbCpu = appDbCpu * 10L;
							
							// 데이터소스명과 같이 저장한다.
							appDbCpuUseSb.append(dsName).append("=").append(appDbCpu);
						} else {
							// One failed lookup abandons the whole update, including the framework
							// and application figures already collected.
							return; // 조회되지 않으면 업데이트하지 않는다.
						}
					}
				}
			}
			
			// CPU 사용 기록을 업데이트한다.
			if(appCpu != null && fwDbCpu != null) {
				// A null string is later written as SQL NULL.
				String appDbCpuStr = null;
				if(appDbCpuUseSb != null) appDbCpuStr = appDbCpuUseSb.toString();
				
				updateJobCpuUse(appCpu, fwDbCpu, appDbCpuStr, jobExecutionId);
			}
			
		} catch(Throwable th) {
			// Errors are logged and swallowed, so postProcess still goes on to the count/amount
			// update.
			logger.error(th.getMessage(), th);
			
			if(logger.isTraceEnabled()) logger.trace(th.getMessage(), th);
		}
	}
	
	// CPU 사용량을 조회한다. 사용 후 커넥션을 닫는다.
	private Long getCpuUse(String batchUniqueKey, String osuser, Connection conn) {
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		
		Long cpuuse = null;
		
		try {
			// The connection's schema name is used as the USERNAME filter.
			String dbuser = conn.getSchema();
			pstmt = conn.prepareStatement(CPU_USE_SQL);
			pstmt.setString(1, dbuser);	// oracle login id
			pstmt.setString(2, osuser);	// local os login id
			pstmt.setString(3, batchUniqueKey);
			rset = pstmt.executeQuery();
			
			// The result is null only if an exception occurred. Otherwise it is the sum, or 0.
			if(rset.next()) cpuuse = rset.getLong(1);
			
		} catch(Throwable th) {
			if(logger.isTraceEnabled()) logger.trace(th.getMessage(), th);
			
		} finally {
			// The connection passed in is always closed here, so callers hand over a fresh
			// connection and must not reuse it.
			try { rset.close(); } catch(Exception ex) {}
			try { pstmt.close(); } catch(Exception ex) {}
			try { conn.close(); } catch(Exception ex) {}
		}
		
		return cpuuse;
	}
	
	// 잡 별 CPU 사용 기록을 업데이트한다.
	private void updateJobCpuUse(long appCpuTime, long fwDbCpuTime, String appDbCpuTime, long executionId) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		
		try {
			// Writes through the current application container's data source, not the dataSource
			// given to postProcess.
			conn = ApplicationContainerLoader.getCurrentApplicationContainer().getDataSoruce().getConnection();
			pstmt = conn.prepareStatement(UPDATE_CPU_USE_SQL);
			pstmt.setLong(1, appCpuTime);
			pstmt.setLong(2, fwDbCpuTime);
			if(appDbCpuTime == null) {
				pstmt.setNull(3, Types.VARCHAR);
			} else {
				pstmt.setString(3, appDbCpuTime);
			}
			pstmt.setString(4, BatchApplicationContext.getDomainId());
			pstmt.setLong(5, executionId);
			pstmt.executeUpdate();
			
		} catch(Throwable th) {
			// Failures are visible only at trace level.
			if(logger.isTraceEnabled()) logger.trace(th.getMessage(), th);
			
		} finally {
			try { pstmt.close(); } catch(Exception ex) {}
			try { conn.close(); } catch(Exception ex) {}
		}
	}
	
	// 단위업무에서 COUNT,AMOUNT 처리한 값을 업데이트한다.
	private void updateCountAmt(DataSource dataSource, long jobExecutionId) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		
		try {
			// ix is the running parameter index, shared by both loops and the key binding.
			int ix = 0;
			conn = dataSource.getConnection();
			pstmt = conn.prepareStatement(UPDATE_COUNT_AMT_SQL);
			
			// Count 설정
			int countIdx = 0, amtIdx = 0;
			// countIdx goes from 1 to 20 and fills parameters 1 to 20. A missing count becomes
			// NULL.
			while(true) {
				countIdx++;
				
				Long count = BxmJobLogUtils.getCount(countIdx);
				
				ix++;
				if(count != null) {
					pstmt.setLong(ix, count);
				} else {
					pstmt.setNull(ix, Types.NUMERIC);
				}
				
				if(countIdx == 20) break;
			}
			
			// Amount 설정
			while(true) {
				// amtIdx goes from 1 to 20 and fills parameters 21 to 40, so ix reaches 40 after
				// this loop.
				amtIdx++;
				
				BigDecimal amt = BxmJobLogUtils.getAmt(amtIdx);
				
				ix++;
				if(amt != null) {
					pstmt.setBigDecimal(ix, amt);
				} else {
					pstmt.setNull(ix, Types.NUMERIC);
				}
				
				if(amtIdx == 20) break;
			}
			
			// ix becomes 41 for the domain id, then 42 for the execution id.
			ix++;
			pstmt.setString(ix, BatchApplicationContext.getDomainId());
			ix++;
			pstmt.setLong(ix, jobExecutionId);
			
			pstmt.executeUpdate();
			
		} catch(Throwable th) {
			logger.error(th.getMessage(), th);
			// Unlike the CPU path, this failure propagates out of postProcess.
			throw new IllegalStateException(th.getMessage(), th);
		} finally {
			try { pstmt.close(); } catch(Exception ex) {}
			try { conn.close(); } catch(Exception ex) {}
		}
	}
}
