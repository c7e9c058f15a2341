/*
 * Starts a batch job on a remote daemon and counts running executions of a job. executeBatch reads
 * the daemon's management URLs for the current domain, loads the job's control parameters to get
 * its application id, picks one URL at random and asks that daemon's MBean over JMX to run the
 * job. Every failure becomes a returned BatchExecutionStatus rather than an exception.
 * currentRunningJobCount runs a count query instead, and it throws on error. Neither method keeps
 * state between calls; each opens and closes its own database connection.
 */
package bxm.batch.dft.util;

import bxm.batch.core.container.BatchApplicationContainer;
import bxm.batch.core.context.BatchJobNotFoundException;
import bxm.batch.core.context.BxmBatchRuntimeException;
import bxm.batch.core.context.control.BatchControlParameters;
import bxm.batch.daemon.jmx.BatchDaemonMBean;
import bxm.batch.daemon.run.BatchExecutionStatus;
import bxm.container.LApplicationContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Batch 실행 기능을 제공하는 Util Class<br>
 * 사용자 프로그램상 Batch 메커니즘을 쉽게 사용할 수 있는 기능을 제공한다.
 */
public class DefaultBatchCallUtils {

  /** LOGGER */
  private static Logger logger = LoggerFactory.getLogger(DefaultBatchCallUtils.class);

  /** 배치 데몬 JMX URL Search SQL */
  static private String BATCH_DAEMON_JMX_URL =

      " SELECT MNG_SVC_URL"
          + " FROM BXM_RUNTIME_INSTANCE "
          + " WHERE DOMAIN_ID = ? "
          + " AND BXM_INSTANCE_NM = ? ";

  /**
   * Counts executions of the named job in this domain that have no END_TIME and whose EXIT_CODE is
   * still UNKNOWN. This is the same test BatchExecutionResult.isRunning applies.
   */
  static private String BATCH_RUNNING_COUNT =
      " SELECT COUNT(*) "
          + " FROM F_BATCH_JOB_INSTANCE INST , F_BATCH_JOB_EXECUTION JEXEC "
          + " , F_BATCH_JOB_EXECUTION_EXT JEXT "
          + " WHERE INST.DOMAIN_ID = ? AND JEXEC.DOMAIN_ID = INST.DOMAIN_ID AND JEXT.DOMAIN_ID = INST.DOMAIN_ID "
          + " AND INST.JOB_NAME = ? AND INST.JOB_INSTANCE_ID = JEXEC.JOB_INSTANCE_ID "
          + " AND JEXEC.JOB_EXECUTION_ID = JEXT.JOB_EXECUTION_ID "
          + " AND END_TIME IS NULL AND EXIT_CODE = 'UNKNOWN' ";


  /**
   * Bound as the BXM_INSTANCE_NM parameter, so only rows for this instance name supply daemon
   * URLs.
   */
  static private String DAEMON_INSTANCE_NAME = "bxm-batch-daemon";


  /**
   * 배치를 수행한다.
   * 
   * @param jobId the Job ID
   * @return {@link BatchExecutionStatus} the Batch Execution Status
   */
  public static BatchExecutionStatus executeBatch(String jobId, String[] parameters) {
    // These start as null and are closed in finally. If getConnection fails, rs and pstmt are
    // still null and their close calls throw.
    Connection conn = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    // 호출마다 따로 조회하므로 동시에 호출되어도 서로의 URL 목록을 건드리지 않는다.
    List<String> daemonUrls = new ArrayList<String>();
    try {
      conn = LApplicationContext.getContainerDataSource().getConnection();
      pstmt = conn.prepareStatement(BATCH_DAEMON_JMX_URL);
      pstmt.setString(1, LApplicationContext.getDomainId());
      pstmt.setString(2, DAEMON_INSTANCE_NAME);
      rs = pstmt.executeQuery();
      // Every matching row adds one URL. Zero rows leave the list empty and lead to
      // NO_SUCH_DAEMON_URL below.
      while (rs.next()) {
        daemonUrls.add(rs.getString(1));
      }
    } catch (Exception ex) {
      logger.error("An error occurred while querying Batch Daemon Url information.");
      logger.error(ex.getMessage(), ex);
      return BatchExecutionStatus.FAILED_JOB_EXEC;
    } finally {
      // Each close has its own try, so a null or failing resource does not stop the others from
      // being closed.
      try {
        rs.close();
      } catch (Exception ex) {
        // ignored
      }
      try {
        pstmt.close();
      } catch (Exception ex) {
        // ignored
      }
      try {
        conn.close();
      } catch (Exception ex) {
        // ignored
      }
    }

    if (!daemonUrls.isEmpty()) {
      // Load Job Information
      BatchControlParameters batchControlParameters;
      // The job must be loaded before the JMX call, because getBxmAppId() supplies the application
      // id sent to the daemon. An unknown job id returns FAILED_JOB_EXEC before any daemon is
      // contacted.
      try {
        batchControlParameters =
            (BatchControlParameters) BatchApplicationContainer.getBatchControlParameters();
        batchControlParameters.loadBatchControlParameters(jobId, LApplicationContext
            .getContainerDataSource());
      } catch (BatchJobNotFoundException ex) {
        logger.error("Not found batch job id. [{}]", jobId);
        logger.error(ex.getMessage(), ex);
        return BatchExecutionStatus.FAILED_JOB_EXEC;
      } catch (Exception ex) {
        logger.error("An error occurred during JOB query. [{}]", jobId);
        logger.error(ex.getMessage(), ex);
        return BatchExecutionStatus.FAILED_JOB_EXEC;
      }

      // 배치 데몬 호출
      int callIndex = (new Random()).nextInt(daemonUrls.size());
      ExecutorService executorService = null;
      JMXConnector jmxConnector = null;
      ObjectName objectName = null;
      // nextInt(size) yields 0 to size-1. For example, with three URLs the request goes to index
      // 0, 1 or 2 with equal chance.
      String jmxUrl = daemonUrls.get(callIndex);
      try {
        objectName = new ObjectName("batchDaemon:name=batchDaemon");
        final JMXServiceURL address = new JMXServiceURL(jmxUrl);
        executorService = Executors.newSingleThreadExecutor();
        // The connect runs on a separate single thread so the wait for it can be bounded below.
        Future<JMXConnector> future = executorService.submit(new Callable<JMXConnector>() {
          @Override
          public JMXConnector call() throws Exception {
            return JMXConnectorFactory.connect(address, null);
          }
        });
        // If the connection is not ready within 2000 ms, a TimeoutException is caught and the
        // method returns FAILED_JOB_EXEC.
        jmxConnector = future.get(2000, TimeUnit.MILLISECONDS);
        jmxConnector.connect();
        MBeanServerConnection mBeanServerConnection = jmxConnector.getMBeanServerConnection();
        // The final true builds a proxy for an MXBean interface.
        BatchDaemonMBean batchDaemonMBean =
            JMX.newMBeanProxy(mBeanServerConnection, objectName, BatchDaemonMBean.class, true);

        // 배치 실행 요청
        BatchExecutionStatus status =
            batchDaemonMBean.executeBatch(LApplicationContext.getDomainId(),
                batchControlParameters.getBxmAppId(), jobId, parameters);
        logger.debug("Batch job execution result : [{}]", status);
        return status;
      } catch (Exception ex) {
        // Any error in the JMX step is logged with the chosen URL, and FAILED_JOB_EXEC is
        // returned.
        logger.error("Failed to execute batch job. [{}][{}]", jobId, jmxUrl);
        return BatchExecutionStatus.FAILED_JOB_EXEC;
      } finally {
        // jmxConnector is still null when the failure came before future.get. The
        // NullPointerException from close is swallowed here.
        try {
          jmxConnector.close();
        } catch (Exception ex) {
          // ignored
        }
        try {
          executorService.shutdown();
        } catch (Exception ex) {
          // ignored
        }
      }
    } else {
      // Returned only when the URL query succeeded but found no rows.
      logger.error("Not found Batch Daemon Url.");
      return BatchExecutionStatus.NO_SUCH_DAEMON_URL;
    }

  }

  /**
   * Returns the number of executions of jobName in this domain that still count as running. Zero
   * means none was found.
   */
  public static int currentRunningJobCount(String jobName) {
    // 이미이 JOB이 실행 중인지 파악하기 위하여 실행하려하는 JOB과 동일한 JOB이 실행 중인지 확인함.
    Connection conn = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    int count = 0;
    try {
      conn = LApplicationContext.getContainerDataSource().getConnection();
      pstmt = conn.prepareStatement(BATCH_RUNNING_COUNT);
      pstmt.setString(1, LApplicationContext.getDomainId());
      pstmt.setString(2, jobName);
      rs = pstmt.executeQuery();
      // COUNT(*) always returns one row, so this branch reads it. count stays 0 only if no row
      // comes back.
      if (rs.next()) {
        count = rs.getInt(1);
      }
    } catch (Exception ex) {
      logger.error("An error occurred while querying running job count.");
      logger.error(ex.getMessage(), ex);
      // Unlike executeBatch, a query failure is rethrown as BxmBatchRuntimeException. A caller
      // therefore never mistakes a failure for a count of zero.
      throw new BxmBatchRuntimeException(ex.getMessage(), ex);
    } finally {
      try {
        rs.close();
      } catch (Exception ex) {
        // ignored
      }
      try {
        pstmt.close();
      } catch (Exception ex) {
        // ignored
      }
      try {
        conn.close();
      } catch (Exception ex) {
        // ignored
      }
    }

    return count;
  }
}
