// Stand-in for the framework's context utilities: the CPU time of this JVM.
package bxm.batch.core.context.util;

import java.lang.management.ManagementFactory;

public abstract class BatchContextUtils {

    /** CPU time used by this JVM, in nanoseconds. */
    public static Long getCpuTime() {
        return ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
            .getProcessCpuTime();
    }
}
