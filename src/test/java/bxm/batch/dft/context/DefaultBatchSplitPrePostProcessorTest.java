/*
 * Captures System.err while DefaultBatchSplitPrePostProcessor logs a split's start and end, then
 * checks the text. The test expects the log output on stderr.
 */
package bxm.batch.dft.context;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.springframework.batch.core.job.flow.FlowExecutionStatus;

/** Job 9: a split flow's log is started and ended with its timings and status. */
class DefaultBatchSplitPrePostProcessorTest {

    @Test
    void splitLogStartsAndEndsWithTimingsAndStatus() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // The captured stream flushes on every write, and the original stderr is restored in
        // finally even if the processor throws.
        System.setErr(new PrintStream(captured, true));
        try {
            DefaultBatchSplitPrePostProcessor processor = new DefaultBatchSplitPrePostProcessor();
            processor.flowPreProcess("split1", "first flow");
            // A start of 1000 and an end of 1250 ms give the elapsed time of 250 in the end line.
            processor.flowPostProcess("split1", 1000L, 1250L, FlowExecutionStatus.COMPLETED);
        } finally {
            System.setErr(err);
        }
        String log = captured.toString();
        assertTrue(log.contains("Split log start. split : [split1], description : [first flow]"), log);
        assertTrue(log.contains("Split log end. split : [split1], elapsed : [250] ms, status : [COMPLETED]"), log);
    }
}
