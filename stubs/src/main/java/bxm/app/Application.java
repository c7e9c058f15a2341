// Stand-in for the framework's application: its name, the container DataSource, the Spring context of
// the job it runs and its class loader.
package bxm.app;

import javax.sql.DataSource;

public class Application {

    private final String applicationName;

    private final DataSource containerDataSource;

    private final LightweightApplicationContext context;

    public Application(String applicationName, DataSource containerDataSource, LightweightApplicationContext context) {
        this.applicationName = applicationName;
        this.containerDataSource = containerDataSource;
        this.context = context;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public DataSource getContainerDataSource() {
        return containerDataSource;
    }

    public LightweightApplicationContext getContext() {
        return context;
    }

    /** A business DataSource: the bean of that name in the job's context. */
    public ApplicationDataSource getDataSource(String name) {
        return new ApplicationDataSource(context.getBean(name, DataSource.class));
    }

    public ClassLoaderRef getClassLoaderRef() {
        return new ClassLoaderRef(context.getClassLoader());
    }
}
