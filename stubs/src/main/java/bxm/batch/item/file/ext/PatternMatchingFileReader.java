// Stand-in for the framework's pattern matching reader; it only holds its settings here.
package bxm.batch.item.file.ext;

import bxm.batch.item.file.PatternMatchingItemMapper;

import java.util.List;

import org.springframework.batch.item.file.FlatFileItemReader;

public class PatternMatchingFileReader<T> extends FlatFileItemReader<T> {

    private List<PatternMatchingItemMapper<?>> patternItemMapper;

    public void setPatternItemMapper(List<PatternMatchingItemMapper<?>> patternItemMapper) {
        this.patternItemMapper = patternItemMapper;
    }
}
