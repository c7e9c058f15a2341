package bxm.batch.dft.core.step;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.springframework.batch.core.StepExecution;

/** A chunk step that reads three items, keeps the default processor and collects what it writes. */
public class ListChunk extends AbstractChunked<String, String> {

    public static final List<String> WRITTEN = new ArrayList<String>();

    private Iterator<String> items;

    @Override
    public void beforeStep(StepExecution stepExecution) {
        super.beforeStep(stepExecution);
        items = Arrays.asList("a", "b", "c").iterator();
    }

    @Override
    public String read() {
        return items.hasNext() ? items.next() : null;
    }

    @Override
    public void write(List<? extends String> chunk) {
        WRITTEN.addAll(chunk);
    }
}
