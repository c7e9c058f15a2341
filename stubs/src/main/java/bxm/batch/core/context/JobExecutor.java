// Stand-in for the framework's job executor: runs one job through the registered plug-ins in the host's
// order: control parameters, context pre-processing, runnable and group checks, pre-processing, launch,
// post-processing.
package bxm.batch.core.context;

import bxm.app.Application;
import bxm.batch.core.WrappedJobParameters;
import bxm.batch.core.constant.BatchType;
import bxm.batch.core.container.BatchApplicationContainer;
import bxm.batch.core.context.control.BasicBatchControlParameters;
import bxm.container.ApplicationContainer;
import bxm.request.ContextHeader;

import javax.sql.DataSource;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.launch.JobLauncher;

/**
 * Plug-ins are created afresh on every call from batch-container.properties, and each gets the
 * container DataSource; a throw anywhere skips post-processing.
 */
public class JobExecutor {

    public JobExecution jobExecute(JobLauncher launcher, ApplicationContainer container, Application application,
            Job job, JobParameters jobParameters, BatchType batchType, boolean restart, String parentGuid,
            String scheduleId, ContextHeader cHeader, Object reserved) throws Exception {
        String jobId = job.getName();
        DataSource ds = container.getDataSoruce();

        BasicBatchControlParameters controlParameters = BatchApplicationContainer.getBatchControlParameters();
        controlParameters.loadBatchControlParameters(jobId, ds);

        WrappedJobParameters wrapped = new WrappedJobParameters(jobParameters);
        BatchContextPreProcessor contextPreProcessor = BatchApplicationContainer.newInstance("batch.context.pre.processor.class");
        contextPreProcessor.contextPreProcess(jobId, ds, wrapped, batchType, controlParameters, null);

        BatchPreProcessor preProcessor = BatchApplicationContainer.newInstance("batch.pre.processor.class");
        if (!preProcessor.checkIfRunnableBatch(jobId, controlParameters, batchType)) {
            throw new BxmBatchRuntimeException("Batch job [" + jobId + "] is not runnable.");
        }
        if (!preProcessor.checkIfRunnableBatchGroup(jobId, ds, batchType)) {
            throw new BxmBatchRuntimeException("Batch job [" + jobId + "] is not runnable in its group.");
        }
        preProcessor.preProcess(jobId, ds, wrapped, batchType, controlParameters, cHeader);

        JobParameters runParameters = wrapped.getJobParameters();
        // Stored before launch so BatchApplicationContext.getJobParameters sees the parameters as
        // pre-processing left them.
        cHeader.getDataContainer().put("BIZ_PARAMS", runParameters);
        JobExecution jobExecution = launcher.run(job, runParameters);

        BatchPostProcessor postProcessor = BatchApplicationContainer.newInstance("batch.post.processor.class");
        postProcessor.postProcess(jobId, ds, runParameters, jobExecution, batchType, controlParameters);
        return jobExecution;
    }
}
