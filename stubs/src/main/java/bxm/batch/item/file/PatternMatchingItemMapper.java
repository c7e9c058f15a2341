// Stand-in for the framework's mapper of lines that match a pattern; it only holds its settings here.
package bxm.batch.item.file;

import org.springframework.batch.item.file.LineMapper;

public class PatternMatchingItemMapper<T> {

    private LineMapper<? extends T> itemMapper;

    private String pattern;

    private int matchLength;

    public void setItemMapper(LineMapper<? extends T> itemMapper) {
        this.itemMapper = itemMapper;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public void setMatchLength(int matchLength) {
        this.matchLength = matchLength;
    }
}
