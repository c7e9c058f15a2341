// Stand-in for the framework's fixed-length file reader; it needs the framework's message layouts, which the
// stand-in lacks, so it only holds its settings.
package bxm.batch.item.file.ext;

import org.springframework.batch.item.file.FlatFileItemReader;

public class FixedFileReader<T> extends FlatFileItemReader<T> {

    private Class<T> targetType;

    public void setTargetType(Class<T> targetType) {
        this.targetType = targetType;
    }
}
