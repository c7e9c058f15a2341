/*
 * Builds results with only an end time and an exit status and reads the running, completed and
 * failed flags as one string. In the five cases shown, a missing end time reads as running, only
 * an end time with COMPLETED reads as completed, and every case that is not completed reads as
 * failed, running ones included.
 */
package bxm.batch.dft.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.batch.core.ExitStatus;

/** Job 21: an execution's state is judged from its end time and exit status. */
class BatchExecutionResultTest {

    private static BatchExecutionResult result(Date endTime, ExitStatus exitStatus) {
        BatchExecutionResult result = new BatchExecutionResult() {
        };
        result.setEndTime(endTime);
        result.setExitStatus(exitStatus);
        return result;
    }

    private static String state(BatchExecutionResult result) {
        // For example, "true/false/true" means running, not completed, failed.
        return result.isRunning() + "/" + result.isComplted() + "/" + result.isFailed();
    }

    @Test
    void runningCompletedAndFailed() {
        assertEquals("true/false/true", state(result(null, null)));
        // An UNKNOWN status with a description still reads as running because the end time is
        // null.
        assertEquals("true/false/true", state(result(null, ExitStatus.UNKNOWN.addExitDescription("busy"))));
        assertEquals("false/true/false", state(result(new Date(), ExitStatus.COMPLETED)));
        assertEquals("false/false/true", state(result(new Date(), ExitStatus.FAILED)));
        assertEquals("false/false/true", state(result(new Date(), null)));
    }
}
