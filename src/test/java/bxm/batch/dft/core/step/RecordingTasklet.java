/*
 * Records what the batch context accessors return while run as a tasklet. When failNext is set,
 * execute throws before doing anything else. Otherwise it stores each accessor's value in SEEN
 * under a fixed key, loads the business date for 20240315 and reads it back. It then sets job log
 * counts and amounts, including index 20, a null count and an amount set and then cleared. A test
 * can then compare SEEN and the job log with what it expects.
 */
package bxm.batch.dft.core.step;

import bxm.batch.dft.bizdate.BatchBizDateLoad;
import bxm.batch.dft.context.DefaultBatchApplicationContext;
import bxm.batch.dft.log.BxmJobLogUtils;
import bxm.container.LApplicationContext;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.MDC;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

/** A job's tasklet that sets counts and amounts and records what the context accessors give. */
public class RecordingTasklet extends AbstractTasklet {

    /**
     * Static and insertion-ordered, so entries appear in the order execute stores them; nothing
     * here clears it between runs.
     */
    public static final Map<String, Object> SEEN = new LinkedHashMap<String, Object>();

    /**
     * Static flag read at the start of each execute; nothing here resets it.
     */
    public static boolean failNext;

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
        if (failNext) {
            throw new IllegalStateException("failing on purpose");
        }
        SEEN.put("stepId", MDC.get("STEPID"));
        SEEN.put("contexts", getJobExecutionContext() != null && getStepExecutionContext() != null);
        SEEN.put("params", DefaultBatchApplicationContext.getJobParameters());
        SEEN.put("startDate", DefaultBatchApplicationContext.getBatStartDate());
        SEEN.put("startTime", DefaultBatchApplicationContext.getBatStartTime());
        // Stored as one string such as "true/false", with the batch flag first and the online flag
        // second.
        SEEN.put("batch", DefaultBatchApplicationContext.isBatch() + "/" + DefaultBatchApplicationContext.isOnline());
        SEEN.put("jobId", DefaultBatchApplicationContext.getBatJobId());
        SEEN.put("domainId", DefaultBatchApplicationContext.getDominId());
        SEEN.put("header", DefaultBatchApplicationContext.getCurrentSystemHeader());
        // The business date must be loaded before getCurrentBusinessDate is read on the next line.
        BatchBizDateLoad.loadBatchBizDate(LApplicationContext.getContainerDataSource(), "20240315");
        SEEN.put("bizDate", DefaultBatchApplicationContext.getCurrentBusinessDate().getBizDt());
        BxmJobLogUtils.setCount(1, 7L);
        // Index 20 is the top of the count range, so this call is at the boundary.
        BxmJobLogUtils.setCount(20, 9L);
        BxmJobLogUtils.setCount(2, null);
        BxmJobLogUtils.setAmt(1, new BigDecimal("12.5"));
        BxmJobLogUtils.setAmt(3, new BigDecimal("100"));
        BxmJobLogUtils.setAmt(4, new BigDecimal("9"));
        // Amount 4 is set and then nulled; amt4 records what getAmt returns after a null set.
        BxmJobLogUtils.setAmt(4, null);
        SEEN.put("amt4", BxmJobLogUtils.getAmt(4));
        return RepeatStatus.FINISHED;
    }
}
