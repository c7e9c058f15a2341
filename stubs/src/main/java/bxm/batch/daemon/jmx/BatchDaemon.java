// Stand-in for the framework's batch daemon (a host server): its management bean
// batchDaemon:name=batchDaemon in an RMI connector server on 127.0.0.1, answering run requests from their input.
package bxm.batch.daemon.jmx;

import bxm.batch.daemon.run.BatchExecutionStatus;
import bxm.common.util.StringUtils;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

public class BatchDaemon implements BatchDaemonMBean {

    private final JMXConnectorServer connectorServer;

    /** Starts the daemon on a free loopback port. */
    public BatchDaemon() throws Exception {
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        MBeanServer mBeanServer = MBeanServerFactory.newMBeanServer();
        mBeanServer.registerMBean(this, new ObjectName("batchDaemon:name=batchDaemon"));
        connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL("rmi", "127.0.0.1", 0),
            null, mBeanServer);
        connectorServer.start();
    }

    /** Serves until the process is ended. */
    public static void main(String[] args) throws Exception {
        System.out.println("JMX service URL: " + new BatchDaemon().getServiceUrl());
    }

    /** The JMX service URL that clients connect to. */
    public String getServiceUrl() {
        return connectorServer.getAddress().toString();
    }

    public void stop() throws Exception {
        connectorServer.stop();
    }

    /** Started when the application and the job are named, else FAILED_JOB_EXEC. */
    @Override
    public BatchExecutionStatus executeBatch(String domainId, String appId, String jobId, String[] parameters) {
        return StringUtils.hasText(appId) && StringUtils.hasText(jobId) ? BatchExecutionStatus.JOB_STARTED
                : BatchExecutionStatus.FAILED_JOB_EXEC;
    }
}
