// Stand-in for the framework's control parameters of daemon jobs.
package bxm.batch.core.context.control;

public interface DaemonControlParameters extends BasicBatchControlParameters {
}
