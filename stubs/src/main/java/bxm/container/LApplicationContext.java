// Stand-in for the framework's application context: one data container for the whole application,
// shared by all threads, and the container's DataSource and domain.
package bxm.container;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

public abstract class LApplicationContext {

    private static final Map<String, Object> DATA_CONTAINER = new ConcurrentHashMap<String, Object>();

    public static Map<String, Object> getDataContainer() {
        return DATA_CONTAINER;
    }

    public static DataSource getContainerDataSource() {
        return ApplicationContainerLoader.getCurrentApplicationContainer().getDataSoruce();
    }

    public static String getDomainId() {
        return ApplicationContainerLoader.getCurrentApplicationContainer().getDomainId();
    }
}
