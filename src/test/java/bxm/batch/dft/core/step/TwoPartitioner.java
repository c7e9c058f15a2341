/*
 * Ignores gridSize and returns two empty execution contexts keyed part1 and part2, one per
 * partition.
 */
package bxm.batch.dft.core.step;

import java.util.HashMap;
import java.util.Map;

import org.springframework.batch.item.ExecutionContext;

/** Splits a step in two partitions. */
public class TwoPartitioner extends AbstractPartitioner {

    @Override
    public Map<String, ExecutionContext> partition(int gridSize) {
        Map<String, ExecutionContext> partitions = new HashMap<String, ExecutionContext>();
        partitions.put("part1", new ExecutionContext());
        partitions.put("part2", new ExecutionContext());
        return partitions;
    }
}
