// Stand-in for the framework's fixed-length multi-type file reader; it needs the framework's message
// layouts, which the stand-in lacks, so it only holds its settings.
package bxm.batch.item.file.ext;

import org.springframework.batch.item.file.FlatFileItemReader;

public class FixedMultiTypeFileReader<T> extends FlatFileItemReader<T> {

    private boolean fixed;

    private boolean delimited;

    private Class<T> bodyTargetType;

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public void setDelimited(boolean delimited) {
        this.delimited = delimited;
    }

    public void setBodyTargetType(Class<T> bodyTargetType) {
        this.bodyTargetType = bodyTargetType;
    }
}
