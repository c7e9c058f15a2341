package bxm.batch.dft.service;

import bxm.batch.core.constant.BatchCommYN;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OnDemand 배치 실행을 위한 URL 정보를 BXM_BATCH_URL 에서 조회한다.
 * 전달받은 Connection 은 조회 후 닫는다.
 */
public abstract class OnDemandBatchUrlImpl {

	private static final Logger logger = LoggerFactory.getLogger(OnDemandBatchUrlImpl.class);

	/**
	 * OnDemand URL 유형코드. 유형 '2' 는 온라인 서비스 URL 이다.
	 */
	private static final String ONDEMAND_URL_TYPE_CD = "1";

	private static final String SELECT_ONDEMAND_URL_COUNT_SQL
	= " SELECT COUNT(*) FROM BXM_BATCH_URL WHERE BATCH_URL_TYPE_CD = ? AND USE_YN = ? ";

	/**
	 * URL 순으로 정렬하여 호출 순서를 고정한다.
	 */
	private static final String SELECT_ONDEMAND_URL_SQL
	= " SELECT BATCH_URL FROM BXM_BATCH_URL WHERE BATCH_URL_TYPE_CD = ? AND USE_YN = ? ORDER BY BATCH_URL ";

	/**
	 * 사용중인 OnDemand URL 개수를 조회한다.
	 * @param con connection, 조회 후 닫는다.
	 * @return OnDemand URL 개수
	 * @throws SQLException SQLException
	 */
	public static int getOnDemandBatchUrlCount(Connection con) throws SQLException {
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		try {
			pstmt = con.prepareStatement(SELECT_ONDEMAND_URL_COUNT_SQL);
			pstmt.setString(1, ONDEMAND_URL_TYPE_CD);
			pstmt.setString(2, BatchCommYN.Y.name());
			rset = pstmt.executeQuery();
			rset.next();
			return rset.getInt(1);
		} finally {
			if(rset != null) try { rset.close(); } catch(Exception e) {}
			if(pstmt != null) try { pstmt.close(); } catch(Exception e) {}
			if(con != null) try { con.close(); } catch(Exception e) {}
		}
	}

	/**
	 * 사용중인 OnDemand URL 중 curCnt 번째(1 부터) URL 을 조회한다.
	 * @param con connection, 조회 후 닫는다.
	 * @param totCnt OnDemand URL 개수
	 * @param curCnt 조회할 순번 (1 ~ totCnt)
	 * @return OnDemand URL, 해당 순번이 없으면 null
	 * @throws SQLException SQLException
	 * @throws MalformedURLException 잘못된 URL
	 */
	public static URL getOnDemandBatchUrl(Connection con, int totCnt, int curCnt) throws SQLException, MalformedURLException {
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		try {
			pstmt = con.prepareStatement(SELECT_ONDEMAND_URL_SQL);
			pstmt.setString(1, ONDEMAND_URL_TYPE_CD);
			pstmt.setString(2, BatchCommYN.Y.name());
			rset = pstmt.executeQuery();
			for(int ix = 1; ix <= totCnt && rset.next(); ix++) {
				if(ix == curCnt) {
					return new URL(rset.getString(1));
				}
			}
			logger.warn("ondemand batch url [{}/{}] not found", curCnt, totCnt);
			return null;
		} finally {
			if(rset != null) try { rset.close(); } catch(Exception e) {}
			if(pstmt != null) try { pstmt.close(); } catch(Exception e) {}
			if(con != null) try { con.close(); } catch(Exception e) {}
		}
	}
}
