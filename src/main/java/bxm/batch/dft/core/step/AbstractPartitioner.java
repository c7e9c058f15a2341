/*
 * Step-scoped base for partitioners; subclasses must override partition, since the default only
 * logs a warning and returns null instead of a map from partition name to ExecutionContext.
 */
package bxm.batch.dft.core.step;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.partition.support.Partitioner;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.context.annotation.Scope;

@Scope("step")
public abstract class AbstractPartitioner implements Partitioner {
    
    private Logger logger = LoggerFactory.getLogger(AbstractPartitioner.class);
    
    @Override
    public Map<String, ExecutionContext> partition(int gridSize) {
        logger.warn("Override to implement the Partitioner. ");
        return null;
    }
    
}
