// Stand-in for the framework's delimited file reader: each line's tokens fill the target type's fields in
// declaration order.
package bxm.batch.item.file.ext;

import bxm.batch.util.BatchUtils;

import java.util.regex.Pattern;

import org.springframework.batch.item.file.FlatFileItemReader;

public class DelimitedFileReader<T> extends FlatFileItemReader<T> {

    private String delimiter;

    private Class<T> targetType;

    public DelimitedFileReader() {
        setLineMapper((line, lineNumber) -> BatchUtils.toItem(line.split(Pattern.quote(delimiter), -1), targetType));
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public void setTargetType(Class<T> targetType) {
        this.targetType = targetType;
    }
}
