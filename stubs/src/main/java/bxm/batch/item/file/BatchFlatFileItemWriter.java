// Stand-in for the framework's flat file writer: Spring's writer as configured.
package bxm.batch.item.file;

import org.springframework.batch.item.file.FlatFileItemWriter;

public class BatchFlatFileItemWriter<T> extends FlatFileItemWriter<T> {
}
