// Stand-in for the framework's logger layers: system, business and database logging.
package bxm.common.log.util;

public abstract class LoggerLayer {

    public enum Layer {
        SYS, BIZ, DB
    }
}
