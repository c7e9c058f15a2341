// Stand-in for the framework's execution date codes.
package bxm.batch.core.constant;

public abstract class BatchExecDate {

    /** Standard date: S system date, B business date. */
    public enum StdDtDscd {
        S, B
    }

    /** Shift: B days before, A days after, C unchanged. */
    public enum BefAftDtDscd {
        B, A, C
    }
}
