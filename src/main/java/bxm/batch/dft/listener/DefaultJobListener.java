/*
 * Registers as a Spring Batch job listener whose before and after callbacks both do nothing, so
 * job start and end pass through unchanged.
 */
package bxm.batch.dft.listener;

import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobExecutionListener;

/**
 * 배치 작업 리스너 구현체
 */
public class DefaultJobListener implements JobExecutionListener{

	@Override
	public void beforeJob(JobExecution jobExecution) {
		
	}

	@Override
	public void afterJob(JobExecution jobExecution) {
	}

}
