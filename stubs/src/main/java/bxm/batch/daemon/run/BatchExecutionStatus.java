// Stand-in for the framework's answers of a batch daemon to a run request.
package bxm.batch.daemon.run;

public enum BatchExecutionStatus {
    JOB_STARTED, FAILED_JOB_EXEC, NO_SUCH_DAEMON_URL
}
