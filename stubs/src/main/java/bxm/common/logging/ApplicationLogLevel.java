// Stand-in for the framework's application log levels.
package bxm.common.logging;

public enum ApplicationLogLevel {
    TRACE, DEBUG, INFO, WARN, ERROR
}
