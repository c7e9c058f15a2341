// Stand-in for the framework's context trace: the current context of each thread.
package bxm.common;

import bxm.container.ServiceTraceContextImpl;

public abstract class ContextTrace {

    private static final ThreadLocal<Context> CURRENT = new ThreadLocal<Context>();

    public static Context getCurrentContext() {
        return CURRENT.get();
    }

    /** The same context as getCurrentContext, as the trace context it is. */
    public static ServiceTraceContextImpl getLocalContext() {
        return (ServiceTraceContextImpl) CURRENT.get();
    }

    public static void setCurrentContext(Context context) {
        CURRENT.set(context);
    }
}
