/*
 * Gives step-scoped chunk steps a base where one object serves as reader, processor, writer, item
 * stream and step listener. beforeStep captures the job and step ExecutionContexts for subclasses.
 * Otherwise the defaults are minimal: read returns null, which Spring Batch treats as end of
 * input, so an unoverridden reader ends the step with no items. process passes each item through
 * unchanged, write only logs, and the stream callbacks do nothing.
 */
package bxm.batch.dft.core.step;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemProcessor;
import org.springframework.batch.item.ItemReader;
import org.springframework.batch.item.ItemStream;
import org.springframework.batch.item.ItemStreamException;
import org.springframework.batch.item.ItemWriter;
import org.springframework.context.annotation.Scope;

/**
 * Chunk 배치프로그램 작성시 구현할 클래스
 *
 */

@Scope("step")
public abstract class AbstractChunked<I, O> implements  ItemStream, ItemReader<I>, ItemProcessor<I, O>, ItemWriter<O>, StepExecutionListener {
    
    private Logger logger = LoggerFactory.getLogger(AbstractChunked.class);
    private ExecutionContext jobExecutionContext;
    private ExecutionContext stepExecutionContext;
    /**
     * Starts as an empty map; setParams replaces the reference rather than copying entries, so
     * later changes to the caller's map show through.
     */
    private Map<String, String> params = new HashMap<String, String>();
    
    // ItemStream implementation
    @Override
    public void open(ExecutionContext executionContext) throws ItemStreamException {
    }
    
    @Override
    public void beforeStep(StepExecution stepExecution) {
        // Both contexts stay null until Spring Batch calls beforeStep, so the getters return null
        // if used before the step starts.
        this.jobExecutionContext = stepExecution.getJobExecution().getExecutionContext();
        this.stepExecutionContext = stepExecution.getExecutionContext();
    }
    
    
    // ItemReader implementation
    @Override
    public I read() throws Exception {
        logger.warn("Override to implement the ItemReader. ");
        return null;
    }
    
    // not implemented ItemProcessor: passes the item through unchanged
    @SuppressWarnings("unchecked")
    @Override
    public O process(I item) throws Exception {
        // The cast is unchecked; if O differs from I, the ClassCastException appears where the
        // writer uses the item as O, not here.
        return (O)item;
    }
    
    // not implemented ItemWriter
    @Override
    public void write(List<? extends O> items) throws Exception {
        logger.warn("Override to implement the ItemWriter.");
    }
    
    @Override
    public void update(ExecutionContext executionContext) throws ItemStreamException {
    }
    
    @Override
    public ExitStatus afterStep(StepExecution stepExecution) {
        // Leaves the step's exit status as Spring Batch set it.
        return stepExecution.getExitStatus();
    }
    
    @Override
    public void close() throws ItemStreamException {
    }
    
    
    // base methods
    public ExecutionContext getJobExecutionContext() {
        return jobExecutionContext;
    }
    
    public ExecutionContext getStepExecutionContext() {
        return stepExecutionContext;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }
}
