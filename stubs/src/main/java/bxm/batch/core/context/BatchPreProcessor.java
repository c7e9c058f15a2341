// Stand-in for the framework's plug-in point called to check and prepare a job before it runs.
package bxm.batch.core.context;

import bxm.batch.core.WrappedJobParameters;
import bxm.batch.core.constant.BatchType;
import bxm.batch.core.context.control.BasicBatchControlParameters;
import bxm.request.ContextHeader;

import javax.sql.DataSource;

/**
 * Either check returning false makes JobExecutor throw before preProcess runs.
 */
public interface BatchPreProcessor {

    boolean checkIfRunnableBatch(String jobId, BasicBatchControlParameters basicBatchControlParameters,
            BatchType batchType) throws BatchJobNotFoundException;

    boolean checkIfRunnableBatchGroup(String jobName, DataSource dataSource, BatchType batchType) throws Exception;

    void preProcess(String jobId, DataSource dataSource, WrappedJobParameters wrapedJobParameters, BatchType batchType,
            BasicBatchControlParameters basicBatchControlParameters, ContextHeader cHeader);
}
