// Stand-in for the framework's job, step and split logs: each call logs one line. Ending a job log also
// adds the execution's F_BATCH_JOB_EXECUTION_EXT row.
package bxm.batch.core.context.util;

import bxm.container.LApplicationContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.job.flow.FlowExecutionStatus;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Only endJobLog writes to the database, using LApplicationContext's container DataSource and
 * domain id; the step log's elapsed time runs from startTime to the moment endStepLog is called.
 */
public abstract class BatchLogUtils {

    private static final Logger logger = LoggerFactory.getLogger(BatchLogUtils.class);

    public static void startJobLog(String jobId, boolean logging) {
        logger.info("Job log start. job : [{}]", jobId);
    }

    public static void endJobLog(JobExecution jobExecution, boolean logging) {
        logger.info("Job log end. job : [{}], execution : [{}], status : [{}]",
            jobExecution.getJobInstance().getJobName(), jobExecution.getId(), jobExecution.getStatus());
        new JdbcTemplate(LApplicationContext.getContainerDataSource()).update(
            "INSERT INTO F_BATCH_JOB_EXECUTION_EXT (DOMAIN_ID, JOB_EXECUTION_ID) VALUES (?, ?)",
            LApplicationContext.getDomainId(), jobExecution.getId());
    }

    public static void startStepLog(StepExecution stepExecution, boolean logging) {
        logger.info("Step log start. step : [{}]", stepExecution.getStepName());
    }

    public static void endStepLog(StepExecution stepExecution, long startTime, boolean logging) {
        logger.info("Step log end. step : [{}], elapsed : [{}] ms, status : [{}]", stepExecution.getStepName(),
            System.currentTimeMillis() - startTime, stepExecution.getExitStatus().getExitCode());
    }

    public static void startSplitLog(String splitId, String description, boolean logging) {
        logger.info("Split log start. split : [{}], description : [{}]", splitId, description);
    }

    public static void endSplitLog(String splitId, long startTime, long endTime, FlowExecutionStatus status,
            boolean logging) {
        logger.info("Split log end. split : [{}], elapsed : [{}] ms, status : [{}]", splitId, endTime - startTime,
            status);
    }
}
