// Stand-in for the framework's control parameters of general and on-demand jobs.
package bxm.batch.core.context.control;

import bxm.batch.core.constant.BatchJobControlType;

public interface BatchControlParameters extends BasicBatchControlParameters {

    BatchJobControlType getJobTypeCd();

    String getJobUseStartDt();

    String getJobUseEndDt();

    boolean isProcessDupExecUseYn();
}
