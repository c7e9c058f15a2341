// Stand-in for the framework's JMX check of another framework instance.
package bxm.batch.core.context.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public abstract class BatchJmxUtils {

    /** True when a JMX connection to the url opens within 2 seconds: that instance is alive. */
    public static boolean batchCheck(String url) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<JMXConnector> future = executor.submit(() -> JMXConnectorFactory.connect(new JMXServiceURL(url)));
            future.get(2000, TimeUnit.MILLISECONDS).close();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            executor.shutdownNow();
        }
    }
}
