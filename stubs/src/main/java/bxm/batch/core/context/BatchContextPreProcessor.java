// Stand-in for the framework's plug-in point called to prepare the context before a job.
package bxm.batch.core.context;

import bxm.batch.core.WrappedJobParameters;
import bxm.batch.core.constant.BatchType;
import bxm.batch.core.context.control.BasicBatchControlParameters;

import javax.sql.DataSource;

import org.springframework.batch.core.JobExecution;

public interface BatchContextPreProcessor {

    void contextPreProcess(String jobId, DataSource dataSource, WrappedJobParameters wrapJobParameters,
            BatchType batchType, BasicBatchControlParameters basicBatchControlParameters, JobExecution jobExecution)
            throws Exception;
}
