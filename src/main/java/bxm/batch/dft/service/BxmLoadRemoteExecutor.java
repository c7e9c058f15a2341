/*
 * Holds one HTTP pooled executor per active service URL read from the BXM_BATCH_URL table, keyed 0
 * to n-1 in row order, plus one shared marshaller. getExecutor loads the map lazily on first use
 * and hands executors out in rotation, and BxmBatchInfUtils bounds its retries by the created
 * count. destroyExecutors shuts them all down and clears the map, so the next getExecutor loads it
 * again.
 */
package bxm.batch.dft.service;

import bxm.batch.core.constant.BatchCommYN;
import bxm.batch.dft.constant.DefaultBatchPropsConstants;
import bxm.common.util.StringUtils;
import bxm.container.ApplicationContainerLoader;
import bxm.container.ApplicationContextTrace;
import bxm.container.RemoteServiceHttpPooledExecutor;
import bxm.dft.context.DefaultSystemHeader;
import bxm.omm.marshaller.IBxmMarshaller;
import bxm.omm.marshaller.factory.BxmMarshallerFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service Remote 연계 호출을 위한 RemoteServiceHttpPooledExecutor 공유객체를 배치수행시 
 * 생성하여 로드하도록 한다.  
 */
public abstract class BxmLoadRemoteExecutor {
	
	private static final Logger logger = LoggerFactory.getLogger(BxmLoadRemoteExecutor.class);
	
	/**
	 * USE_YN is bound as a parameter; only rows with the fixed type code are read.
	 */
	private static final String SELECT_SERVICE_URL_SQL 
	= " SELECT BATCH_URL, ROWNUM AS NUM FROM BXM_BATCH_URL WHERE BATCH_URL_TYPE_CD = '2' AND USE_YN = ? ";
	
	/**
	 * Created once at class load; every executor receives this same instance, and getMarshaller
	 * returns it too.
	 */
	private static IBxmMarshaller marshaller
		= BxmMarshallerFactory.newInstance().getMarshaller(BxmMarshallerFactory.Marshaller.OMM_FLD);
	
	/**
	 * Null until the first load and again after destroyExecutors; an empty map means the last load
	 * found nothing.
	 */
	private static Map<Integer,RemoteServiceHttpPooledExecutor<DefaultSystemHeader>> executors = null;
	
	/**
	 * Equals the number of map entries, since each successful put increments it.
	 */
	private static int createdExecutorCount = 0;
	
	/**
	 * Rotation position, advanced before each lookup in getExecutor.
	 */
	private static int currentExecutorIndex = 0;
	
	/**
	 * 사용중인 서비스 URL 별로 executor 를 생성하여 로드한다.
	 * @param dataSource dataSource
	 */
	public static void loadRemoteExecutor(DataSource dataSource) {
		// The lock and the check make loading run once; later calls return without querying
		// unless nothing was loaded (a failed query), which is then tried again.
		synchronized(BxmLoadRemoteExecutor.class) {
			if(executors == null || executors.isEmpty()) {
				Connection con = null;
				PreparedStatement pstmt = null;
				ResultSet rset = null;
				URL url = null;
				
				try {
					// A new empty map is in place before the query runs, so a failed query leaves
					// it empty and the next call loads again.
					executors = new ConcurrentHashMap<Integer,RemoteServiceHttpPooledExecutor<DefaultSystemHeader>>();
					con = dataSource.getConnection();
					pstmt = con.prepareStatement(SELECT_SERVICE_URL_SQL);	
					// Binds "Y", so only rows in use are read.
					pstmt.setString(1, BatchCommYN.Y.name());
					rset = pstmt.executeQuery();
					while(rset.next()) {
						try {
							// A malformed URL row is logged and skipped without using up a key, so
							// keys stay contiguous.
							url = new URL(rset.getString(1));
							int executorCnt = 0;
							// Pool size comes from the executor-count system property when set;
							// otherwise the on-demand default applies when the batch-online
							// property is "true", and the standalone default applies otherwise. A
							// non-numeric setting throws NumberFormatException, which neither
							// catch here handles.
							String ondProperty = System.getProperty(ApplicationContainerLoader.CONTAINER_FOR_BATCH_ONLINE);
							if(Boolean.parseBoolean(ondProperty)) {
								executorCnt 
									= StringUtils.hasText(System.getProperty(DefaultBatchPropsConstants.NAME_REMOTE_SVC_EXECUTOR)) ? 
											Integer.parseInt(System.getProperty(DefaultBatchPropsConstants.NAME_REMOTE_SVC_EXECUTOR)) : DefaultBatchPropsConstants.DEFAULT_ONDEMAND_EXECUTOR_CNT;
							} else {
								executorCnt 
									= StringUtils.hasText(System.getProperty(DefaultBatchPropsConstants.NAME_REMOTE_SVC_EXECUTOR)) ? 
											Integer.parseInt(System.getProperty(DefaultBatchPropsConstants.NAME_REMOTE_SVC_EXECUTOR)) : DefaultBatchPropsConstants.DEFAULT_STNDALONE_EXECUTOR_CNT;
											
							}
							RemoteServiceHttpPooledExecutor<DefaultSystemHeader> executor 
								= new RemoteServiceHttpPooledExecutor<DefaultSystemHeader>(url, marshaller, executorCnt);
							// The key is the running count, so keys run 0, 1, 2 in result order.
							executors.put(createdExecutorCount, executor);
							createdExecutorCount++;
						} catch (MalformedURLException e) {
							logger.error("service url setting failed");
							logger.error(e.getMessage(),e);
						}
					}
				} catch(SQLException e) {
					logger.error(e.getMessage(),e);
				} finally {
					// Closed in reverse order of opening, each close failure ignored so the others
					// still run.
					if(rset != null) try { rset.close(); } catch(Exception e) {}
					if(pstmt != null) try { pstmt.close(); } catch(Exception e) {}
					if(con != null) try { con.close(); } catch(Exception e) {}
				}
			}
		}
	}
	
	/**
	 * marshaller조회
	 * @return IBxmMarshaller
	 */
	public static IBxmMarshaller getMarshaller() {
		return marshaller;
	}
	
	/**
	 * executor조회 (순차 순환 방식)
	 * @return RemoteServiceHttpPooledExecutor
	 */
	public static RemoteServiceHttpPooledExecutor<DefaultSystemHeader> getExecutor() {
		// Checked outside the lock; loadRemoteExecutor locks and checks again, so concurrent first
		// calls load only once.
		if(executors == null || executors.isEmpty()) {
			//loadRemoteExecutor
			DataSource dataSource = ApplicationContextTrace.getCurrentApplication().getContainerDataSource();
			BxmLoadRemoteExecutor.loadRemoteExecutor(dataSource);
		}

		synchronized(BxmLoadRemoteExecutor.class) {
			// The index moves before the lookup: with three executors, successive calls return
			// keys 1, 2, 0, 1; with one, always 0.
			currentExecutorIndex++;
			if(currentExecutorIndex >= createdExecutorCount)
				currentExecutorIndex = 0;
		}
		// With nothing loaded the index resets to 0 and this returns null, which the caller checks
		// for.
		return executors.get(currentExecutorIndex);
	}
	
	/**
	 * destroy executors
	 * @throws IllegalStateException IllegalStateException
	 */
	public static void destroyExecutors() throws IllegalStateException {
		try {
			if(executors != null) {
				for(Integer key : executors.keySet()) {
					executors.get(key).shutdown();
				}
			}
			// Clearing the map and count makes the next getExecutor reload from the table.
			executors = null;
			createdExecutorCount = 0;
		} catch (Exception e) {
			// A shutdown failure skips the reset above, so the map and count stay as they were.
			throw new IllegalStateException(e.getMessage());
		}
	}
	
	/**
	 * getCreatedExecutorCount
	 * @return int
	 */
	public static int getCreatedExecutorCount() {
		return createdExecutorCount;
	}

}
