// Stand-in for the framework's service context: what a running service is called and where it runs.
package bxm.common;

public interface Context {

    String getServiceName();

    String getApplicationName();
}
