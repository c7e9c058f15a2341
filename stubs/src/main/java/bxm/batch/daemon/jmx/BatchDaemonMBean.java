// Stand-in for the framework's batch daemon management interface.
package bxm.batch.daemon.jmx;

import bxm.batch.daemon.run.BatchExecutionStatus;

public interface BatchDaemonMBean {

    BatchExecutionStatus executeBatch(String domainId, String appId, String jobId, String[] parameters);
}
