// Stand-in for the framework's system utilities: generates global ids.
package bxm.common.util;

import java.util.UUID;

public abstract class SystemUtils {

    /** A new global id: a random UUID without dashes. */
    public static String generateGUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
