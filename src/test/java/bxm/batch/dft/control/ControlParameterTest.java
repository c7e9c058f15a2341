/*
 * Tests the control parameters loaded from BXM_JOB_INFO and BXM_JOB_DAEMON_INFO, and
 * DefaultBatchPreProcessor.checkIfRunnableBatch. Each test begins a fresh context for CTRL_JOB,
 * rewrites a job row, loads it, then checks the getters, the log levels pushed into the thread's
 * context, or whether the job may run for a batch type.
 */
package bxm.batch.dft.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bxm.batch.core.constant.BatchJobControlType;
import bxm.batch.core.constant.BatchType;
import bxm.batch.core.context.BatchJobNotFoundException;
import bxm.batch.core.context.control.BatchControlParameters;
import bxm.batch.core.context.control.DefaultLogLevel;
import bxm.batch.dft.TestHost;
import bxm.batch.dft.context.DefaultBatchPreProcessor;
import bxm.common.ContextTrace;
import bxm.common.logging.ApplicationLogLevel;
import bxm.container.LApplicationContext;
import bxm.dft.context.DefaultSystemHeader;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 3 and 4: control parameters of general and daemon jobs, and whether they may run. */
class ControlParameterTest {

    /**
     * A single pre-processor serves all checks; checkIfRunnableBatch takes loaded parameters and
     * no header.
     */
    private final DefaultBatchPreProcessor preProcessor = new DefaultBatchPreProcessor();

    private DefaultSystemHeader header;

    @BeforeEach
    void setUp() throws Exception {
        header = TestHost.begin("CTRL_JOB");
    }

    /**
     * Builds a new parameter object on every call, so each rewrite of the row is read afresh.
     */
    private DefaultBatchControlParameter load(String jobId) {
        DefaultBatchControlParameter parameter = new DefaultBatchControlParameter();
        parameter.loadBatchControlParameters(jobId, LApplicationContext.getContainerDataSource());
        return parameter;
    }

    @Test
    void loadsTheJobRowAndAppliesItsLogLevels() {
        DefaultLogLevel defaults = new DefaultLogLevel();
        defaults.setBizLogLevel(ApplicationLogLevel.WARN);
        header.getDataContainer().put("_DEFAULT_LOGLEVEL_", defaults);
        // Levels are debug, DEFAULT and bogus. Lower-case debug parses as DEBUG, and DEFAULT takes
        // the biz level of the _DEFAULT_LOGLEVEL_ object in the header (WARN here). bogus gives
        // null, and the sys level is also set on the thread's context.
        TestHost.registerJob("CTRL_JOB", "G", "testapp", "Y", "debug,DEFAULT,bogus", "B", "A", 2, "20000101", null);

        DefaultBatchControlParameter parameter = load("CTRL_JOB");

        // The loaded object returns itself as its BatchControlParameters.
        assertSame(parameter, parameter.getBatchControlParameters());
        assertEquals("TEST", parameter.getDomainId());
        assertEquals("CTRL_JOB name", parameter.getJobNm());
        assertEquals(BatchJobControlType.GENERAL, parameter.getJobTypeCd());
        assertEquals("testapp", parameter.getBxmAppId());
        assertTrue(parameter.isUseYn());
        assertEquals(ApplicationLogLevel.DEBUG, parameter.getSysLogLevel());
        assertEquals(ApplicationLogLevel.DEBUG, ContextTrace.getLocalContext().getSysLoggingLevel());
        assertEquals(ApplicationLogLevel.WARN, parameter.getBizLogLevel());
        assertNull(parameter.getDBLogLevel(), "an unknown level name gives no level");
        assertEquals("step1=5", parameter.getCommitCfgList());
        // These flags come from the fixed Y and N that registerJob writes.
        assertTrue(parameter.isProcessDupExecUseYn());
        assertFalse(parameter.isParamDupExecUseYn());
        assertEquals("B", parameter.getStdDtDscd());
        assertEquals("A", parameter.getDtBefAftDscd());
        assertEquals(2, parameter.getDtBefAftDayCnt());
        assertEquals("20000101", parameter.getJobUseStartDt());
        assertNull(parameter.getJobUseEndDt());
    }

    @Test
    void unknownJobOrBadFlagFailsTheLoad() {
        // A job id without a row throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> load("NO_SUCH_JOB"));
        TestHost.registerJob("CTRL_BAD_YN", "G", "testapp", "X", "INFO,INFO,INFO", "S", "C", 0, null, null);
        DefaultBatchControlParameter parameter = new DefaultBatchControlParameter();
        // A USE_YN of X also throws IllegalStateException, and afterwards
        // getBatchControlParameters returns null.
        assertThrows(IllegalStateException.class,
            () -> parameter.loadBatchControlParameters("CTRL_BAD_YN", LApplicationContext.getContainerDataSource()));
        assertNull(parameter.getBatchControlParameters());
    }

    @Test
    void generalJobRunsOnlyInUseOfItsTypeAppAndDates() {
        // Baseline: a general job in use for testapp, with its start date in the past and its end
        // date in the future, may run.
        TestHost.registerJob("CTRL_JOB", "G", "testapp", "Y", "INFO,INFO,INFO", "S", "C", 0, "20000101", "29991231");
        assertTrue(preProcessor.checkIfRunnableBatch("CTRL_JOB", load("CTRL_JOB"), BatchType.GENERAL));

        // Each following registration changes one condition: use N, type O for a GENERAL run, app
        // otherapp, a start date in the future, an end date in the past. Each makes the check
        // false.
        TestHost.registerJob("CTRL_JOB", "G", "testapp", "N", "INFO,INFO,INFO", "S", "C", 0, null, null);
        assertFalse(preProcessor.checkIfRunnableBatch("CTRL_JOB", load("CTRL_JOB"), BatchType.GENERAL));

        TestHost.registerJob("CTRL_JOB", "O", "testapp", "Y", "INFO,INFO,INFO", "S", "C", 0, null, null);
        assertFalse(preProcessor.checkIfRunnableBatch("CTRL_JOB", load("CTRL_JOB"), BatchType.GENERAL));

        TestHost.registerJob("CTRL_JOB", "G", "otherapp", "Y", "INFO,INFO,INFO", "S", "C", 0, null, null);
        assertFalse(preProcessor.checkIfRunnableBatch("CTRL_JOB", load("CTRL_JOB"), BatchType.GENERAL));

        TestHost.registerJob("CTRL_JOB", "G", "testapp", "Y", "INFO,INFO,INFO", "S", "C", 0, "29990101", null);
        assertFalse(preProcessor.checkIfRunnableBatch("CTRL_JOB", load("CTRL_JOB"), BatchType.GENERAL));

        TestHost.registerJob("CTRL_JOB", "G", "testapp", "Y", "INFO,INFO,INFO", "S", "C", 0, null, "20000101");
        assertFalse(preProcessor.checkIfRunnableBatch("CTRL_JOB", load("CTRL_JOB"), BatchType.GENERAL));

        // Null parameters throw BatchJobNotFoundException instead of returning false.
        assertThrows(BatchJobNotFoundException.class,
            () -> preProcessor.checkIfRunnableBatch("CTRL_JOB", (BatchControlParameters) null, BatchType.GENERAL));
    }

    @Test
    void onDemandJobIsNotBoundToTheApplication() {
        // An on-demand job of another app still passes as ONDEMAND, so the application match does
        // not apply to that type.
        TestHost.registerJob("CTRL_JOB", "O", "otherapp", "Y", "INFO,INFO,INFO", "S", "C", 0, null, null);
        assertTrue(preProcessor.checkIfRunnableBatch("CTRL_JOB", load("CTRL_JOB"), BatchType.ONDEMAND));
    }

    /**
     * Writes a daemon row with fixed values: sys level ERROR, biz level NULL, db level 'nope',
     * args a=1, an interval of 30 seconds, parallel Y, error stop NULL, and a window from 0900 to
     * 1800.
     */
    private void registerDaemon(String jobId, String appId, String useYn) {
        TestHost.jdbc().update("DELETE FROM BXM_JOB_DAEMON_INFO WHERE JOB_ID = ?", jobId);
        TestHost.jdbc().update("INSERT INTO BXM_JOB_DAEMON_INFO (DOMAIN_ID, JOB_ID, JOB_NM, BXM_APP_ID, USE_YN,"
                + " SYS_LOG_LV_NM, BIZ_LOG_LV_NM, DB_LOG_LV_NM, EXEC_ARGS, EXEC_INTVL_SEC, PARLL_EXEC_YN, ERR_STOP_YN,"
                + " STD_DT_DSCD, DT_BEF_AFT_DSCD, DT_BEF_AFT_DAY_CNT, EXEC_START_TIME, EXEC_END_TIME) VALUES"
                + " ('TEST', ?, 'daemon', ?, ?, 'ERROR', NULL, 'nope', 'a=1', 30, 'Y', NULL, 'S', 'B', 1, '0900', '1800')",
            jobId, appId, useYn);
    }

    @Test
    void daemonJobLoadsItsRowAndChecksUseAndApplication() {
        registerDaemon("DAEMON_JOB", "testapp", "Y");
        DefaultDaemonControlParameter daemon = new DefaultDaemonControlParameter();
        daemon.loadBatchControlParameters("DAEMON_JOB", LApplicationContext.getContainerDataSource());

        assertSame(daemon, daemon.getDaemonControlParameters());
        // A NULL level and an unknown level name both give null.
        assertEquals(ApplicationLogLevel.ERROR, daemon.getSysLogLevel());
        assertNull(daemon.getBizLogLevel());
        assertNull(daemon.getDBLogLevel());
        assertEquals("a=1", daemon.getExecArgs());
        assertEquals(30, daemon.getExecIntervalSec());
        assertTrue(daemon.isParllExecYn());
        assertFalse(daemon.isErrStopYn(), "a blank flag stays false");
        assertEquals(1, daemon.getDtBefAftDayCnt());
        assertEquals("1800", daemon.getExecEndTime());
        assertTrue(preProcessor.checkIfRunnableBatch("DAEMON_JOB", daemon, BatchType.DAEMON));

        // Reloading the same object with app otherapp and use N makes the daemon not runnable.
        registerDaemon("DAEMON_JOB", "otherapp", "N");
        daemon.loadBatchControlParameters("DAEMON_JOB", LApplicationContext.getContainerDataSource());
        assertFalse(preProcessor.checkIfRunnableBatch("DAEMON_JOB", daemon, BatchType.DAEMON));

        // A daemon id without a row throws IllegalArgumentException, not the IllegalStateException
        // a general job gives.
        assertThrows(IllegalArgumentException.class, () -> new DefaultDaemonControlParameter()
            .loadBatchControlParameters("NO_SUCH_DAEMON", LApplicationContext.getContainerDataSource()));
    }
}
