// Stand-in for the framework's fixed-length multi-type file writer; it needs the framework's message
// layouts, which the stand-in lacks, so it only holds its settings.
package bxm.batch.item.file.ext;

import org.springframework.batch.item.file.FlatFileItemWriter;

public class FixedMultiTypeFileWriter<T> extends FlatFileItemWriter<T> {

    private Class<T> targetType;

    public void setTargetType(Class<T> targetType) {
        this.targetType = targetType;
    }
}
