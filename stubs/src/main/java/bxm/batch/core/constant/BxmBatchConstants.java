// Stand-in for the framework's batch constants.
package bxm.batch.core.constant;

public abstract class BxmBatchConstants {

    /** Error code given to batch errors that carry none. */
    public static String BATCH_DEFAULT_ERROR_CODE;
}
