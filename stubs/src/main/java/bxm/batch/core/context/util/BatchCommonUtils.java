// Stand-in for the framework's batch utilities: dates, times, host and process names, unique keys.
package bxm.batch.core.context.util;

import bxm.common.util.DateUtils;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class BatchCommonUtils {

    /** yyyyMMdd */
    public static String getDate(Date date) {
        return DateUtils.getDate(date);
    }

    /** HHmmss plus hundredths of a second. */
    public static String getTime(Date date) {
        return new SimpleDateFormat("HHmmssSSS").format(date).substring(0, 8);
    }

    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "unknownhost";
        }
    }

    /** pid@host of this JVM. */
    public static String getPidNHostName() {
        return ManagementFactory.getRuntimeMXBean().getName();
    }

    /** The job id, this process and the time, unique for one run. */
    public static String generateBatchUniqueKey(String jobId) {
        return jobId + "." + ProcessHandle.current().pid() + "." + System.currentTimeMillis();
    }
}
