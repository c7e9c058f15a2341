// Stand-in for the framework's batch runtime exception.
package bxm.batch.core.context;

/**
 * Unchecked; JobExecutor throws it for unrunnable jobs.
 */
public class BxmBatchRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BxmBatchRuntimeException(String message) {
        super(message);
    }

    public BxmBatchRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
