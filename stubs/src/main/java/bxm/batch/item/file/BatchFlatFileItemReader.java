// Stand-in for the framework's flat file reader: Spring's reader as configured.
package bxm.batch.item.file;

import org.springframework.batch.item.file.FlatFileItemReader;

public class BatchFlatFileItemReader<T> extends FlatFileItemReader<T> {
}
