// Stand-in for the framework's data access utilities: ends a query result.
package bxm.context.das;

import java.util.Iterator;

public abstract class DasUtils {

    /** Closes the result iterator when it holds a resource. */
    public static void disconnectDasExecutor(Iterator<?> iterator) {
        if (iterator instanceof AutoCloseable) {
            try {
                ((AutoCloseable) iterator).close();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
