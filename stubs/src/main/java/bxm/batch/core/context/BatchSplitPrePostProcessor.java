// Stand-in for the framework's plug-in point called around each flow of a split.
package bxm.batch.core.context;

import org.springframework.batch.core.job.flow.FlowExecutionStatus;

public interface BatchSplitPrePostProcessor {

    void flowPreProcess(String splitId, String description) throws Exception;

    void flowPostProcess(String splitId, long startTime, long endTime, FlowExecutionStatus status) throws Exception;
}
