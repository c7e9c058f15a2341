// Stand-in for the framework's batch container: makes the classes that batch-container.properties
// registers for the request header and the plug-in points.
package bxm.batch.core.container;

import bxm.batch.core.context.JobExecutor;
import bxm.batch.core.context.control.BasicBatchControlParameters;
import bxm.batch.core.context.control.BatchGroupCheckProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public abstract class BatchApplicationContainer {

    private static final Properties REGISTRATION = new Properties();

    static {
        try (InputStream in = BatchApplicationContainer.class.getResourceAsStream("/batch-container.properties")) {
            REGISTRATION.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("batch-container.properties can not be read", e);
        }
    }

    /** The class name registered under the key. */
    public static String getClassName(String key) {
        return REGISTRATION.getProperty(key);
    }

    /** A new instance of the class registered under the key. */
    @SuppressWarnings("unchecked")
    public static <T> T newInstance(String key) {
        try {
            return (T) Class.forName(getClassName(key)).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("can not create " + key, e);
        }
    }

    public static JobExecutor getJobExecutor() {
        return new JobExecutor();
    }

    public static BasicBatchControlParameters getBatchControlParameters() {
        return newInstance("batch.control.parameters.class");
    }

    public static BatchGroupCheckProcessor getBatchGroupCheckProcessor() {
        return newInstance("batch.group.check.processor.class");
    }
}
