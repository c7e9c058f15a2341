// Stand-in for the framework's byte-array file writer; it needs the framework's message layouts, which the
// stand-in lacks, so it only holds its settings.
package bxm.batch.item.file;

import org.springframework.batch.item.file.FlatFileItemWriter;

public class BatchFlatFileByteArrayWriter<T> extends FlatFileItemWriter<T> {
}
