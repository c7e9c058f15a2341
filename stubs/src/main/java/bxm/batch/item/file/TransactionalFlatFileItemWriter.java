// Stand-in for the framework's transactional file writer: a line per item, its field values joined by the
// delimiter (simply concatenated for a fixed-length file).
package bxm.batch.item.file;

import bxm.batch.util.BatchUtils;

import org.springframework.batch.item.file.FlatFileItemWriter;

public class TransactionalFlatFileItemWriter<T> extends FlatFileItemWriter<T> {

    public TransactionalFlatFileItemWriter(String delimiter) {
        setLineAggregator(item -> BatchUtils.toLine(item, delimiter));
    }
}
