// Stand-in for the framework's configuration: the values are system properties (-D or -sysPropSet:).
package bxm.dft.common.config;

public abstract class DefaultConfig {

    public static String get(String key) {
        return System.getProperty(key);
    }
}
