/*
 * Tags every log line of a running step with the step name under the MDC key STEPID, records the
 * start time before the step, and logs the step end with that time before removing the key.
 */
package bxm.batch.dft.listener;

import bxm.batch.core.context.util.BatchLogUtils;

import org.slf4j.MDC;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;

/**
 * 배치 스텝 수행 리스너 구현체
 */
public class DefaultStepListener implements StepExecutionListener {

	private long startTime			= 0l;
	
	
	@Override
	public void beforeStep(StepExecution stepExecution) {
		//스텝ID 로그설정
		MDC.put("STEPID", stepExecution.getStepName());
		startTime = System.currentTimeMillis();
		
		BatchLogUtils.startStepLog(stepExecution, true);
		
	}

	@Override
	public ExitStatus afterStep(StepExecution stepExecution) {
		BatchLogUtils.endStepLog(stepExecution, startTime, true);
		//스텝ID 로그설정 REMOVE
		MDC.remove("STEPID");
		
		// Returns the step's own exit status, so this listener never changes the step's outcome.
		return stepExecution.getExitStatus();
	}


}
