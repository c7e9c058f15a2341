// Stand-in for the framework's default log levels of a run, one per layer.
package bxm.batch.core.context.control;

import bxm.common.logging.ApplicationLogLevel;

/**
 * Each level stays null until its setter runs.
 */
public class DefaultLogLevel {

    private ApplicationLogLevel sysLogLevel;
    private ApplicationLogLevel bizLogLevel;
    private ApplicationLogLevel dbLogLevel;

    public ApplicationLogLevel getSysLogLevel() {
        return sysLogLevel;
    }

    public void setSysLogLevel(ApplicationLogLevel sysLogLevel) {
        this.sysLogLevel = sysLogLevel;
    }

    public ApplicationLogLevel getBizLogLevel() {
        return bizLogLevel;
    }

    public void setBizLogLevel(ApplicationLogLevel bizLogLevel) {
        this.bizLogLevel = bizLogLevel;
    }

    public ApplicationLogLevel getDBLogLevel() {
        return dbLogLevel;
    }

    public void setDBLogLevel(ApplicationLogLevel dbLogLevel) {
        this.dbLogLevel = dbLogLevel;
    }
}
