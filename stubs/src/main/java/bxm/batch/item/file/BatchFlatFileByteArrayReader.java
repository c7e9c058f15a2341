// Stand-in for the framework's byte-array file reader; it needs the framework's message layouts, which the
// stand-in lacks, so it only holds its settings.
package bxm.batch.item.file;

import org.springframework.batch.item.file.FlatFileItemReader;

public class BatchFlatFileByteArrayReader<T> extends FlatFileItemReader<T> {
}
