/*
 * The first test points a bxm-batch-daemon row in BXM_RUNTIME_INSTANCE at a BatchDaemon and checks
 * the status executeBatch returns for four cases: no daemon row, a started job, an unknown job and
 * a stopped daemon. The second test seeds job instance, execution and execution extension rows
 * across two domains and two jobs, and checks which of them currentRunningJobCount counts.
 */
package bxm.batch.dft.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bxm.batch.daemon.jmx.BatchDaemon;
import bxm.batch.daemon.run.BatchExecutionStatus;
import bxm.batch.dft.TestHost;

import java.sql.Timestamp;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 20: a batch daemon is asked to run a job, and running executions are counted. */
class DefaultBatchCallUtilsTest {

    @BeforeEach
    void setUp() throws Exception {
        TestHost.begin("CALL_JOB");
        TestHost.jdbc().update("DELETE FROM BXM_RUNTIME_INSTANCE");
    }

    private static void daemonAt(String url) {
        // One daemon row in domain TEST with pid '1@h', whose URL is the daemon's service URL.
        TestHost.jdbc().update("INSERT INTO BXM_RUNTIME_INSTANCE VALUES ('TEST', 'DAEMON1', 'bxm-batch-daemon', '1@h', ?)", url);
    }

    @Test
    void daemonAnswersForARegisteredJob() throws Exception {
        // With no daemon row, the call ends before contacting anything.
        assertEquals(BatchExecutionStatus.NO_SUCH_DAEMON_URL, DefaultBatchCallUtils.executeBatch("PLAIN_JOB", new String[0]));

        BatchDaemon daemon = new BatchDaemon();
        daemonAt(daemon.getServiceUrl());
        try {
            assertEquals(BatchExecutionStatus.JOB_STARTED,
                DefaultBatchCallUtils.executeBatch("PLAIN_JOB", new String[] { "a=1" }));
            assertEquals(BatchExecutionStatus.FAILED_JOB_EXEC, DefaultBatchCallUtils.executeBatch("NO_SUCH_JOB", new String[0]));
        } finally {
            daemon.stop();
        }
        // The row still names the stopped daemon's URL, so the result is FAILED_JOB_EXEC rather
        // than NO_SUCH_DAEMON_URL.
        assertEquals(BatchExecutionStatus.FAILED_JOB_EXEC, DefaultBatchCallUtils.executeBatch("PLAIN_JOB", new String[0]),
            "dead daemon");
    }

    @Test
    void runningCountTakesOnlyUnfinishedUnknownExecutionsOfTheJobInTheDomain() {
        TestHost.jdbc().update("INSERT INTO F_BATCH_JOB_INSTANCE VALUES ('TEST', 901, 'COUNT_JOB')");
        TestHost.jdbc().update("INSERT INTO F_BATCH_JOB_INSTANCE VALUES ('TEST', 902, 'COUNT_OTHER')");
        TestHost.jdbc().update("INSERT INTO F_BATCH_JOB_INSTANCE VALUES ('OTHER', 901, 'COUNT_JOB')");
        // For COUNT_JOB in TEST only 9011 and 9012 count: 9013 has an end time, 9014 is FAILED,
        // 9021 belongs to COUNT_OTHER and the OTHER row is in another domain, so the total is 2.
        Object[][] executions = { { "TEST", 9011, 901, null, "UNKNOWN" }, { "TEST", 9012, 901, null, "UNKNOWN" },
            { "TEST", 9013, 901, new Timestamp(0), "UNKNOWN" }, { "TEST", 9014, 901, null, "FAILED" },
            { "TEST", 9021, 902, null, "UNKNOWN" }, { "OTHER", 9011, 901, null, "UNKNOWN" } };
        for (Object[] execution : executions) {
            TestHost.jdbc().update("INSERT INTO F_BATCH_JOB_EXECUTION VALUES (?, ?, ?, ?, ?)", execution);
            // Each execution also gets an extension row with the same domain and execution id.
            TestHost.jdbc().update("INSERT INTO F_BATCH_JOB_EXECUTION_EXT (DOMAIN_ID, JOB_EXECUTION_ID) VALUES (?, ?)",
                execution[0], execution[1]);
        }
        assertEquals(2, DefaultBatchCallUtils.currentRunningJobCount("COUNT_JOB"));
        // An unknown job gives 0, not an error.
        assertEquals(0, DefaultBatchCallUtils.currentRunningJobCount("NO_SUCH_JOB"));
    }
}
