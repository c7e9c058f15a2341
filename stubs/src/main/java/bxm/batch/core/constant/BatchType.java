// Stand-in for the framework's batch types.
package bxm.batch.core.constant;

public enum BatchType {
    GENERAL, ONDEMAND, DAEMON;

    /** True when the job type is the one of this batch type. */
    public boolean isEquals(BatchJobControlType type) {
        return type != null && name().equals(type.name());
    }
}
