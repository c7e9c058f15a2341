// Stand-in for the framework's batch context accessors: the running job's parameters, header data,
// domain and beans. On-demand log files, skipped status updates and last-item marks are host states
// that the stand-in does not have.
package bxm.batch;

import bxm.common.Context;
import bxm.common.ContextTrace;
import bxm.container.ApplicationContextTrace;
import bxm.container.LApplicationContext;
import bxm.container.ServiceTraceContextImpl;

import java.util.Map;

import org.springframework.batch.core.JobParameters;

public abstract class BatchApplicationContext {

    public static JobParameters getJobParameters() {
        return (JobParameters) getDataContainer().get("BIZ_PARAMS");
    }

    /** The data container of the current header. */
    public static Map<String, Object> getDataContainer() {
        return ContextTrace.getLocalContext().getContextHeader().getDataContainer();
    }

    public static String getDomainId() {
        return LApplicationContext.getDomainId();
    }

    public static <T> T getBean(Class<T> type) {
        return ApplicationContextTrace.getCurrentApplication().getContext().getBean(type);
    }

    public static boolean isBatchContext() {
        Context context = ContextTrace.getCurrentContext();
        return context instanceof ServiceTraceContextImpl && ((ServiceTraceContextImpl) context).isBatch();
    }

    public static boolean isOnlineContext() {
        return ContextTrace.getCurrentContext() != null && !isBatchContext();
    }

    public static String getOndemandLoggingFileName() {
        return null;
    }

    public static boolean isSkipStatusUpdate() {
        return false;
    }

    public static <T> boolean isLastReaderItem(T item) {
        return false;
    }
}
