// Stand-in for the framework's delimited file writer: a line per item, its field values in declaration
// order joined by the delimiter.
package bxm.batch.item.file.ext;

import bxm.batch.util.BatchUtils;

import org.springframework.batch.item.file.FlatFileItemWriter;

public class DelimitedFileWriter<T> extends FlatFileItemWriter<T> {

    private String delimiter;

    private Class<T> targetType;

    public DelimitedFileWriter() {
        setLineAggregator(item -> BatchUtils.toLine(item, delimiter));
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public void setTargetType(Class<T> targetType) {
        this.targetType = targetType;
    }
}
