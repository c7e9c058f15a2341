/*
 * Step-scoped base for tasklet steps that also listens to its own step. beforeStep stores the job
 * and step ExecutionContexts, so an execute override can share data with later steps of the job
 * through getJobExecutionContext. It can also keep step-local data in getStepExecutionContext. The
 * default execute only logs and returns FINISHED, so the step runs once and completes.
 */
package bxm.batch.dft.core.step;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.context.annotation.Scope;

/**
 * Tasklet 배치프로그램 작성시 구현할 클래스
 *
 */

@Scope("step")
public abstract class AbstractTasklet implements Tasklet, StepExecutionListener {
    
    private Logger logger = LoggerFactory.getLogger(AbstractTasklet.class);
    private ExecutionContext jobExecutionContext;
    private ExecutionContext stepExecutionContext;
    
    // StepExecutionListener implementation
    @Override
    public void beforeStep(StepExecution stepExecution) {
        // Has to run before execute; if the bean is not registered as a step listener, both
        // contexts stay null.
        this.jobExecutionContext = stepExecution.getJobExecution().getExecutionContext();
        this.stepExecutionContext = stepExecution.getExecutionContext();
    }
    
    // Tasklet implementation    
    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
        logger.warn("Override to implement the Tasklet. ");
        // FINISHED ends the step after this call; an override that returns CONTINUABLE makes
        // Spring Batch call execute again.
        return RepeatStatus.FINISHED;
    }
    
    // StepExecutionListener implementation
    @Override
    public ExitStatus afterStep(StepExecution stepExecution) {
        // Returns the exit status unchanged, so the tasklet's outcome decides how the step ends.
        return stepExecution.getExitStatus();
    }
    
    // base methods
    public ExecutionContext getJobExecutionContext() {
        return jobExecutionContext;
    }
    
    public ExecutionContext getStepExecutionContext() {
        return stepExecutionContext;
    }
}
