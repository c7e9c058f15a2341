/*
 * Logs each split flow in the batch log by delegating to BatchLogUtils. The pre-flow hook opens a
 * split log entry for a splitId and description, and the post-flow hook closes the entry for the
 * same splitId.
 */
package bxm.batch.dft.context;

import bxm.batch.core.context.BatchSplitPrePostProcessor;
import bxm.batch.core.context.util.BatchLogUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.job.flow.FlowExecutionStatus;

/****************************************************************************
 * 분산처리 로깅 구현 Class
 ****************************************************************************/
public class DefaultBatchSplitPrePostProcessor implements BatchSplitPrePostProcessor {
	private static final Logger logger = LoggerFactory.getLogger(DefaultBatchSplitPrePostProcessor.class);
	
	@Override
	public void flowPreProcess(String splitId, String description) throws Exception {
		// Split log start
		BatchLogUtils.startSplitLog(splitId, description, true);
	}

	/**
	 * Passes the start and end times and the flow status through unchanged.
	 */
	@Override
	public void flowPostProcess(String splitId, long startTime, long endTime, FlowExecutionStatus status) throws Exception {
		// Split log end
		BatchLogUtils.endSplitLog(splitId, startTime, endTime, status, true);
	}
}
