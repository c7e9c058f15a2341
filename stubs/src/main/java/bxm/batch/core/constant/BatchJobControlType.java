// Stand-in for the framework's job types, as stored in JOB_TYPE_CD.
package bxm.batch.core.constant;

public enum BatchJobControlType {
    GENERAL("G"), ONDEMAND("O"), DAEMON("D"), ALL("A");

    private final String code;

    BatchJobControlType(String code) {
        this.code = code;
    }

    /** The type stored under the code, or null when there is none. */
    public BatchJobControlType getValue(String code) {
        for (BatchJobControlType type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
