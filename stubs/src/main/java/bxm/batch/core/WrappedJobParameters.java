// Stand-in for the framework's job parameter holder, to which the processors add parameters.
package bxm.batch.core;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.JobParametersBuilder;

public class WrappedJobParameters {

    private JobParameters jobParameters;

    public WrappedJobParameters(JobParameters jobParameters) {
        this.jobParameters = jobParameters;
    }

    public JobParameters getJobParameters() {
        return jobParameters;
    }

    /** Adds the parameter, replacing one of the same key. */
    public void addJobParameter(String key, String value) {
        jobParameters = new JobParametersBuilder(jobParameters).addString(key, value).toJobParameters();
    }
}
