// Stand-in for the framework's on-demand start answers, each with a numeric code.
package bxm.container;

public enum OnDemandStatus {
    EXECUTING("0"), NOT_EXECUTED("1");

    private final String code;

    OnDemandStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
