/*
 * Tests the process-duplication check of DefaultBatchPreProcessor for a general job with
 * PROCESS_DUP_EXEC_YN set to N. Runtime instance OTHER is registered with the service URL of a
 * live BatchDaemon, and the job registry lists DUP_JOB on both OTHER and TEST_INSTANCE. preProcess
 * is refused while that daemon runs and passes once it is stopped.
 */
package bxm.batch.dft.context;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import bxm.batch.core.WrappedJobParameters;
import bxm.batch.core.constant.BatchType;
import bxm.batch.core.context.BxmBatchRuntimeException;
import bxm.batch.daemon.jmx.BatchDaemon;
import bxm.batch.dft.TestHost;
import bxm.batch.dft.control.DefaultBatchControlParameter;
import bxm.container.LApplicationContext;
import bxm.dft.context.DefaultSystemHeader;

import org.junit.jupiter.api.Test;
import org.springframework.batch.core.JobParameters;

/** Job 6: a general job that may not run twice is refused while another live instance runs it. */
class DefaultBatchPreProcessorDuplicationTest {

    @Test
    void runOnAnotherLiveInstanceIsADuplicate() throws Exception {
        DefaultSystemHeader header = TestHost.begin("DUP_JOB");
        TestHost.registerJob("DUP_JOB", "G", "testapp", "Y", "INFO,INFO,INFO", "S", "C", 0, null, null);
        // registerJob writes Y for this flag, so it is switched to N afterwards.
        TestHost.jdbc().update("UPDATE BXM_JOB_INFO SET PROCESS_DUP_EXEC_YN = 'N' WHERE JOB_ID = 'DUP_JOB'");
        // Both tables are cleared so that only the rows inserted below decide the check.
        TestHost.jdbc().update("DELETE FROM BXM_RUNTIME_INSTANCE");
        TestHost.jdbc().update("DELETE FROM F_BATCH_JOB_REGISTRY");
        DefaultBatchControlParameter parameter = new DefaultBatchControlParameter();
        // The parameters are loaded after the update, so they carry the N flag.
        parameter.loadBatchControlParameters("DUP_JOB", LApplicationContext.getContainerDataSource());
        BatchDaemon other = new BatchDaemon();
        TestHost.jdbc().update("INSERT INTO BXM_RUNTIME_INSTANCE VALUES ('TEST', 'OTHER', 'bxm-batch', '1@other', ?)",
            other.getServiceUrl());
        TestHost.jdbc().update("INSERT INTO F_BATCH_JOB_REGISTRY VALUES ('TEST', 'DUP_JOB', 'OTHER')");
        TestHost.jdbc().update("INSERT INTO F_BATCH_JOB_REGISTRY VALUES ('TEST', 'DUP_JOB', 'TEST_INSTANCE')");
        DefaultBatchPreProcessor preProcessor = new DefaultBatchPreProcessor();
        WrappedJobParameters params = new WrappedJobParameters(new JobParameters());

        BxmBatchRuntimeException refused = assertThrows(BxmBatchRuntimeException.class, () -> preProcessor
            .preProcess("DUP_JOB", LApplicationContext.getContainerDataSource(), params, BatchType.GENERAL, parameter, header));
        // The refusal is wrapped; the message of its cause identifies the duplication.
        assertEquals("Process duplication error.", refused.getCause().getMessage());

        other.stop();
        assertDoesNotThrow(() -> preProcessor.preProcess("DUP_JOB", LApplicationContext.getContainerDataSource(), params,
            BatchType.GENERAL, parameter, header));
    }
}
