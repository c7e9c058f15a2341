// Stand-in for the framework's file-moving reader; it only holds its settings here.
package bxm.batch.item.file;

import org.springframework.batch.item.file.FlatFileItemReader;

public class BatchMovingFileReader extends FlatFileItemReader<String> {
}
