/*
 * Checks what the step base classes do when nothing is overridden: the tasklet finishes at once
 * even with null contribution and context, a bare chunk step reads null, returns each item
 * unchanged and accepts a write, and a bare partitioner returns null.
 */
package bxm.batch.dft.core.step;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.batch.repeat.RepeatStatus;

/** Job 11: what the step base classes do where a subclass overrides nothing. */
class StepDefaultsTest {

    @Test
    void defaultsFinishReadNothingAndPassItemsThrough() throws Exception {
        assertEquals(RepeatStatus.FINISHED, new PlainTasklet().execute(null, null));
        AbstractChunked<String, String> chunk = new AbstractChunked<String, String>() {
        };
        assertNull(chunk.read());
        assertEquals("item", chunk.process("item"));
        chunk.write(Collections.singletonList("dropped"));
        assertNull(new AbstractPartitioner() {
        }.partition(2));
    }
}
