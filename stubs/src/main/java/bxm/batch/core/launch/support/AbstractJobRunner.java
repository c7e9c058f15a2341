// Stand-in for the framework's runner base class: the launcher and exit code mapper, parameter parsing,
// the -stop and -abandon options, the last failed execution and the incrementer's next parameters.
package bxm.batch.core.launch.support;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobInstance;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.converter.DefaultJobParametersConverter;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.batch.core.launch.support.ExitCodeMapper;
import org.springframework.batch.core.launch.support.SimpleJvmExitCodeMapper;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.StringUtils;

public abstract class AbstractJobRunner {

    private static final Logger logger = LoggerFactory.getLogger(AbstractJobRunner.class);

    /** executeOptions found no option to act on: the job is to run. */
    protected static final int EXIT_SKIP = -1;

    protected JobLauncher launcher;

    protected JobExplorer jobExplorer;

    protected JobRepository jobRepository;

    protected ExitCodeMapper exitCodeMapper = new SimpleJvmExitCodeMapper();

    /** Parameters from name=value arguments; arguments without "=" are left out. */
    protected JobParameters getJobParameters(String[] parameters) {
        return new DefaultJobParametersConverter()
            .getJobParameters(StringUtils.splitArrayElementsIntoProperties(parameters, "="));
    }

    /**
     * -stop marks the job's running executions STOPPING, -abandon marks its stopped or failed ones
     * ABANDONED; either gives the exit code, failed when there was nothing to mark. Else EXIT_SKIP.
     */
    protected int executeOptions(String jobIdentifier, Set<String> opts, JobParameters jobParameters,
            String[] parameters, boolean setProps) {
        List<JobExecution> targets = new ArrayList<JobExecution>();
        BatchStatus newStatus;
        if (opts.contains("-stop")) {
            targets.addAll(jobExplorer.findRunningJobExecutions(jobIdentifier));
            newStatus = BatchStatus.STOPPING;
        } else if (opts.contains("-abandon")) {
            for (JobExecution jobExecution : getJobExecutions(jobIdentifier)) {
                if (jobExecution.getStatus() == BatchStatus.STOPPED || jobExecution.getStatus() == BatchStatus.FAILED) {
                    targets.add(jobExecution);
                }
            }
            newStatus = BatchStatus.ABANDONED;
        } else {
            return EXIT_SKIP;
        }
        if (targets.isEmpty()) {
            logger.error("No execution of job [{}] to mark {}", jobIdentifier, newStatus);
            return exitCodeMapper.intValue(ExitStatus.FAILED.getExitCode());
        }
        for (JobExecution jobExecution : targets) {
            jobExecution.setStatus(newStatus);
            jobRepository.update(jobExecution);
        }
        return exitCodeMapper.intValue(ExitStatus.COMPLETED.getExitCode());
    }

    /** The newest FAILED or STOPPED execution of the job, or null. */
    protected JobExecution getLastFailedJobExecution(String jobIdentifier) {
        JobExecution last = null;
        for (JobExecution jobExecution : getJobExecutions(jobIdentifier)) {
            boolean failed = jobExecution.getStatus() == BatchStatus.FAILED
                    || jobExecution.getStatus() == BatchStatus.STOPPED;
            if (failed && (last == null || jobExecution.getId() > last.getId())) {
                last = jobExecution;
            }
        }
        return last;
    }

    private List<JobExecution> getJobExecutions(String jobIdentifier) {
        List<JobExecution> jobExecutions = new ArrayList<JobExecution>();
        for (JobInstance jobInstance : jobExplorer.getJobInstances(jobIdentifier, 0, Integer.MAX_VALUE)) {
            jobExecutions.addAll(jobExplorer.getJobExecutions(jobInstance));
        }
        return jobExecutions;
    }

    /** The job's incrementer applied to the parameters of its last instance. */
    protected JobParameters getNextJobParameters(Job job) {
        return new JobParametersBuilder(jobExplorer).getNextJobParameters(job).toJobParameters();
    }

    protected void exit(int status) {
        System.exit(status);
    }

    protected void destory(ConfigurableApplicationContext context) {
        context.close();
    }
}
