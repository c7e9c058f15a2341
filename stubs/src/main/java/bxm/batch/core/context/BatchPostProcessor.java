// Stand-in for the framework's plug-in point called after a job.
package bxm.batch.core.context;

import bxm.batch.core.constant.BatchType;
import bxm.batch.core.context.control.BasicBatchControlParameters;

import javax.sql.DataSource;

import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;

/**
 * JobExecutor calls this after launch, with the parameters the job actually ran with.
 */
public interface BatchPostProcessor {

    void postProcess(String jobName, DataSource dataSource, JobParameters jobParameters, JobExecution jobExecution,
            BatchType batchType, BasicBatchControlParameters basicBatchControlParameters);
}
