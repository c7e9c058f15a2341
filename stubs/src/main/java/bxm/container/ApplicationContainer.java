// Stand-in for the framework's application container: the domain, the framework instance, the
// repository DataSource, the request header class and the applications loaded in it.
package bxm.container;

import bxm.app.Application;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

public class ApplicationContainer {

    private final String domainId;

    private final String frameworkInstanceId;

    private final DataSource dataSource;

    private final String requestHeaderClassName;

    private final Map<String, Application> applications = new ConcurrentHashMap<String, Application>();

    public ApplicationContainer(String domainId, String frameworkInstanceId, DataSource dataSource,
            String requestHeaderClassName) {
        this.domainId = domainId;
        this.frameworkInstanceId = frameworkInstanceId;
        this.dataSource = dataSource;
        this.requestHeaderClassName = requestHeaderClassName;
    }

    public String getDomainId() {
        return domainId;
    }

    public String getFrameworkInstanceId() {
        return frameworkInstanceId;
    }

    public DataSource getDataSoruce() {
        return dataSource;
    }

    public String getRequestHeaderClassName() {
        return requestHeaderClassName;
    }

    public void addApplication(Application application) {
        applications.put(application.getApplicationName(), application);
    }

    public Application lookupApplication(String applicationName) {
        return applications.get(applicationName);
    }
}
