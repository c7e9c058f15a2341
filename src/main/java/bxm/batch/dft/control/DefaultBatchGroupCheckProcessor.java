/*
 * Enforces per-group limits on how many batch jobs may run at once, using the job-group tables and
 * the runtime instance registry. loadBatchGroupInfo reads the active groups a job belongs to.
 * batchGroupCheck takes one such group and runs a node-level check, then a system-level check,
 * through jobGroupCountCheck. When a count reaches its limit, the listed instances' management
 * URLs are probed over JMX by sendCheck; unreachable ones are deleted from BXM_RUNTIME_INSTANCE
 * and not counted. Every database step opens and closes its own connection from the given
 * DataSource.
 */
package bxm.batch.dft.control;

import bxm.batch.BatchApplicationContext;
import bxm.batch.core.constant.BatchCommYN;
import bxm.batch.core.context.control.BatchGroupCheckProcessor;
import bxm.batch.core.context.control.BatchJobGroupInfo;
import bxm.batch.core.context.util.BatchCommonUtils;
import bxm.common.util.StringUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultBatchGroupCheckProcessor implements BatchGroupCheckProcessor {

	private static final Logger logger = LoggerFactory.getLogger(DefaultBatchGroupCheckProcessor.class);

    /**
     * Only groups whose USE_YN equals the third bound parameter (Y) are returned, which is why
     * each loaded group is marked in use.
     */
    private static final String SELECT_BATCH_GROUP_SQL = new StringBuilder()
	            .append(" SELECT A.JOB_GRP_ID, A.JOB_GRP_NM, A.NODE_MAX_EXEC_VALID_YN ")
				.append(" , A.NODE_MAX_EXEC_CNT, A.SYS_MAX_EXEC_VALID_YN, A.SYS_MAX_EXEC_CNT ")
	            .append(" FROM BXM_JOB_GRP A, BXM_JOB_GRP_RLTON B ")
				.append(" WHERE B.DOMAIN_ID= ? AND B.JOB_ID = ? AND A.JOB_GRP_ID = B.JOB_GRP_ID ")
				.append(" AND A.DOMAIN_ID = B.DOMAIN_ID AND A.USE_YN = ? ").toString();

	private static final String PREFIX_SELECT_COUNT_SQL = " SELECT COUNT(*) AS CNT ";

	private static final String PREFIX_SELECT_INFO_SQL = " SELECT DISTINCT B.MNG_SVC_URL, B.BXM_INSTANCE_PID ";

	/**
	 * Counts or lists registry entries for the group's jobs, excluding the instance whose PID
	 * equals BatchCommonUtils.getPidNHostName(). The count prefix and the info prefix share this
	 * body, so both queries bind the same parameters in the same order.
	 */
	private static final String SELECT_BATCH_INFO_SQL = new StringBuilder()
		.append(" FROM BXM_JOB_GRP_RLTON A, BXM_RUNTIME_INSTANCE B, F_BATCH_JOB_REGISTRY C ")
		.append(" WHERE A.DOMAIN_ID = B.DOMAIN_ID AND B.DOMAIN_ID = C.DOMAIN_ID ")
		.append(" AND A.JOB_ID = C.JOB_NAME AND B.BXM_INSTANCE_ID = C.FRM_INSTANCE_ID ")
		.append(" AND A.DOMAIN_ID = ? AND A.JOB_GRP_ID = ? AND B.BXM_INSTANCE_PID != ? ")
		.toString();

	/**
	 * Appended only for the node check: it keeps instances whose PID ends with '@' followed by the
	 * host name bound from getHostName().
	 */
	private static final String SUFFIX_BATCH_INFO_SQL = " AND B.BXM_INSTANCE_PID LIKE '%@' || ? ";

	private static final String DELETE_BXM_RUNTIME_INSTANCE = " DELETE FROM BXM_RUNTIME_INSTANCE WHERE DOMAIN_ID = ? AND MNG_SVC_URL = ? ";

	@Override
	public Map<String, BatchJobGroupInfo> loadBatchGroupInfo(String jobId, DataSource dataSource) throws Exception {

		// Stays null, not empty, when the job belongs to no active group, so callers must handle
		// null.
		Map<String, BatchJobGroupInfo> groupInfos = null;
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {

			con = dataSource.getConnection();
			pstmt = con.prepareStatement(SELECT_BATCH_GROUP_SQL);
			pstmt.setString(1, BatchApplicationContext.getDomainId());
			pstmt.setString(2, jobId);
			pstmt.setString(3, BatchCommYN.Y.name());

			rs = pstmt.executeQuery();

			logger.debug("Load Batch Job Group Info.");

			while(rs.next()) {

				if(groupInfos == null) {
					groupInfos = new HashMap<String, BatchJobGroupInfo>();
				}

				BatchJobGroupInfo batchGroupInfo = new BatchJobGroupInfo();
				int ix = 0;
				ix++; batchGroupInfo.setJobGrpId(rs.getString(ix));
				ix++; batchGroupInfo.setJobGrpNm(rs.getString(ix));
				batchGroupInfo.setUseYn(true);
				ix++; batchGroupInfo.setNodeMaxExecValidYn(BatchCommYN.valueOf(rs.getString(ix)).getBoolean());
				ix++; batchGroupInfo.setNodeMaxExecCnt(rs.getInt(ix));
				ix++; batchGroupInfo.setSysMaxExecValidYn(BatchCommYN.valueOf(rs.getString(ix)).getBoolean());
				ix++; batchGroupInfo.setSysMaxExecCnt(rs.getInt(ix));

				logger.debug("Batch Job Group : {}", batchGroupInfo.getJobGrpId());
				// Keyed by group id; a repeated id would overwrite the earlier entry.
				groupInfos.put(batchGroupInfo.getJobGrpId(), batchGroupInfo);
			}
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			if(rs != null) {
				try {rs.close();}catch(Exception ex){}
			}
			if(pstmt != null) {
				try {pstmt.close();}catch(Exception ex){}
			}
			if(con != null) {
				try {con.close();}catch(Exception ex){}
			}
		}

		//groupInfos가 null인 경우 예외가 발생 시키는 예외 체크는 직접 구현 하면 된다.
		return groupInfos;
	}

	/**
	 * Returns false only when the group is flagged unused. An exceeded node or system limit throws
	 * IllegalStateException instead, and true means every enabled check passed. The node check
	 * runs first, so a node overflow is the one reported even if the system limit would also fail.
	 */
	@Override
	public boolean batchGroupCheck(String jobId, DataSource dataSource, String jobGrpId,
			BatchJobGroupInfo batchGroupInfo) throws Exception {

		if(!batchGroupInfo.isUseYn()) {
			logger.error("BXM_JOB_GRP USE_YN column value is false.");
			return false;
		}

		//노드 최대 실행 카운트 체크.
		if(batchGroupInfo.isNodeMaxExecValidYn()) {
			logger.info("Batch Job Group Node check. [{}]/[{}]", jobGrpId, batchGroupInfo.getNodeMaxExecCnt());
			boolean resultVal = jobGroupCountCheck(batchGroupInfo.getJobGrpId(), dataSource, true , false, batchGroupInfo.getNodeMaxExecCnt());
			if(!resultVal) {
				String errMsg = String.format(
						"The maximum job execution count has been exceeded. "
						+ "Group Id : [%s], "
						+ "Maximum number of running jobs in the node : [%d]",
						jobGrpId, batchGroupInfo.getNodeMaxExecCnt()
						);
				logger.error(errMsg);
				throw new IllegalStateException(errMsg);
			}
		}

		//시스템 최대 실행 카운트 체크.
		if(batchGroupInfo.isSysMaxExecValidYn()) {
			logger.info("Batch Job Group System check. [{}]/[{}]", jobGrpId, batchGroupInfo.getSysMaxExecCnt());
			boolean resultVal = jobGroupCountCheck(batchGroupInfo.getJobGrpId(), dataSource, false, true , batchGroupInfo.getSysMaxExecCnt());
			if(!resultVal) {
				String errMsg = String.format(
						"The maximum job execution count has been exceeded. "
						+ "Group Id : [%s], "
						+ "Maximum number of running jobs in the system : [%d]",
						jobGrpId, batchGroupInfo.getSysMaxExecCnt()
						);
				logger.error(errMsg);
				throw new IllegalStateException(errMsg);
			}
		}

		return true;
	}

	/**
	 * 그룹별 기동 배치 수를 가져올 수 있는 처리
	 */
	private boolean jobGroupCountCheck (String jobGrpId, DataSource dataSource, boolean isNode, boolean isSys, int execCnt) throws Exception {

		// Returns true when fewer than execCnt other instances run the group. A COUNT query
		// decides first. Only when it reaches execCnt are the distinct URL and PID pairs listed
		// and re-counted, with same-host instances counted only if sendCheck reaches them.
		// Example: execCnt 3 and COUNT 3, with three listed instances of which one on this host
		// fails its probe; reCount is 2, so the job may start. With neither flag set, the method
		// returns true without querying.
		boolean checkVal = false;
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {

			con = dataSource.getConnection();
			String suffixSql = null;

			//노드 선언시.
			if(isNode) {
				suffixSql = SELECT_BATCH_INFO_SQL + SUFFIX_BATCH_INFO_SQL;
			} else {
				//설정값 확인.
				if(isSys) {
					suffixSql = SELECT_BATCH_INFO_SQL;
				} else {
					logger.info("Batch Job Group use_yn column is [N].");
					return true;	//설정값 존재하지 않는경우 무조건 통과 시켜주는 로직필요.
				}
			}

			//1. 카운트 정보를 가져와 본다.
			pstmt = con.prepareStatement(PREFIX_SELECT_COUNT_SQL + suffixSql);

			int ix = 0;
			ix++; pstmt.setString(ix, BatchApplicationContext.getDomainId());
			ix++; pstmt.setString(ix, jobGrpId);
			// Binds must follow the placeholders: domain, group and own PID, then the host name
			// only when the node suffix is appended.
			ix++; pstmt.setString(ix, BatchCommonUtils.getPidNHostName());

			if(isNode) {
				ix++; pstmt.setString(ix, getHostName());
			}

			rs = pstmt.executeQuery();

			int count = 0;
			if(rs.next()) {
				count = rs.getInt(1);
			}

			int reCount = 0;
			if(count >= execCnt) {

				//Count 넘는 경우.
				//health check 수행.

				if(rs != null) {
					try {rs.close();}catch(Exception ex){}
				}
				if(pstmt != null) {
					try {pstmt.close();}catch(Exception ex){}
				}

				pstmt = con.prepareStatement(PREFIX_SELECT_INFO_SQL + suffixSql);

				int iy = 0;
				iy++; pstmt.setString(iy, BatchApplicationContext.getDomainId());
				iy++; pstmt.setString(iy, jobGrpId);
				iy++; pstmt.setString(iy, BatchCommonUtils.getPidNHostName());

				if(isNode) {
					iy++; pstmt.setString(iy, getHostName());
				}
				rs = pstmt.executeQuery();

				while(rs.next()) {

					String url = rs.getString(1);
					String pid = rs.getString(2);
					//다른 호스트 여부 체크.
					boolean isSameNode = StringUtils.hasText(pid) && pid.endsWith(getHostName());

					//호스트가 다른경우 무조건 카운트는 증가 Result를 비교한 이후에 TRUE/FALSE 판별한다.
					if(isSameNode) {
						//같은 노드의 경우 헬스 체크 수행(TRUE : +1, FALSE : 카운트 증가 없음)
						if(sendCheck(url, dataSource)) {
							reCount ++;
						}
					} else {
						//같은 노드가 아닐 경우는 무조건 카운트를 증가 한다.
						reCount ++;
					}
				}

				// Instances on other hosts are counted without a probe, so only local instances
				// failing sendCheck can bring the total below execCnt.
				if(reCount >= execCnt) {
					checkVal = false;
				} else {
					checkVal = true;
				}

			} else {
				//Count 넘지 않은 경우 무조건 TRUE
				checkVal = true;
			}
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			if(rs != null) {
				try {rs.close();}catch(Exception ex){}
			}
			if(pstmt != null) {
				try {pstmt.close();}catch(Exception ex){}
			}
			if(con != null) {
				try {con.close();}catch(Exception ex){}
			}
		}

		return checkVal;
	}

	/**
	 * 배치 서비스 URL 헬스 체크
	 * @param url
	 * @param dataSource
	 * @return 정상배치 서비스 유알엘인 경우 true.
	 */
	public boolean sendCheck(String url, DataSource dataSource) throws Exception {

		// Treats the URL as reachable when a JMX connection opens within the timeout. The connect
		// runs on its own thread so that future.get can stop waiting after 2000 ms. Any failure,
		// timeout included, deletes the registry rows for the URL and returns false. If that
		// delete throws, its exception leaves this method instead.
		boolean isCheck = true;

		int timeout = 2000;

		logger.debug("url check : {}", url);

		ExecutorService executorService = null;

		try {
			executorService = Executors.newSingleThreadExecutor();
			Future<JMXConnector> future = executorService.submit(new Callable<JMXConnector>() {
				@Override
				public JMXConnector call() throws Exception {
					return JMXConnectorFactory.connect(new JMXServiceURL(url));
				}
			});
			JMXConnector jmxConnector = future.get(timeout, TimeUnit.MILLISECONDS);
			// 연결 확인만 하므로 바로 닫는다.
			try {jmxConnector.close();}catch(Exception ex){}
		} catch (Exception e) {
			logger.error("batch srvice url check is failed. {}", e.getMessage());
			removeBatchFrmInstanceInfo(url, dataSource);
			isCheck = false;
		} finally {
			if(executorService != null) {
				try {
					// shutdownNow attempts to interrupt a connect that is still running after a
					// timeout.
					executorService.shutdownNow();
				}catch(Exception ex) {}
			}
		}

		return isCheck;
	}

	/**
	 * Removes every BXM_RUNTIME_INSTANCE row in the current domain with this management URL, so
	 * later group counts, which join on that table, no longer see the instance.
	 */
	private static void removeBatchFrmInstanceInfo(String svcUrl, DataSource dataSource) throws Exception {

		Connection con = null;
		PreparedStatement pstmt = null;

		try {

			con = dataSource.getConnection();
			pstmt = con.prepareStatement(DELETE_BXM_RUNTIME_INSTANCE);

			pstmt.setString(1, BatchApplicationContext.getDomainId());
			pstmt.setString(2, svcUrl);
			pstmt.executeUpdate();

		} catch(Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			if(pstmt != null) {
				try {pstmt.close();}catch(Exception ex){}
			}
			if(con != null) {
				try {con.close();}catch(Exception ex){}
			}
		}
	}

	/**
	 * Falls back to unknownhost when the local name cannot be resolved, and cuts longer names to
	 * 20 characters; for example, a 25-character name keeps only its first 20.
	 */
	private static String getHostName() {

		String hostName = null;

		try {
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			hostName = "unknownhost";
		}

		if(hostName.length() > 20) {
			hostName = hostName.substring(0, 20);
		}

		return hostName;
	}
}
