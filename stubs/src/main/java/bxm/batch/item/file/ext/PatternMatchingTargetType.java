// Stand-in for the framework's pattern target: lines matching the pattern over the first matchLength
// characters map through the item mapper.
package bxm.batch.item.file.ext;

import bxm.omm.root.IOmmObject;

import org.springframework.batch.item.file.LineMapper;

public class PatternMatchingTargetType {

    private final String pattern;

    private final int matchLength;

    private final LineMapper<IOmmObject> itemMapper;

    public PatternMatchingTargetType(String pattern, int matchLength, LineMapper<IOmmObject> itemMapper) {
        this.pattern = pattern;
        this.matchLength = matchLength;
        this.itemMapper = itemMapper;
    }

    public String getPattern() {
        return pattern;
    }

    public int getMatchLength() {
        return matchLength;
    }

    public LineMapper<IOmmObject> getItemMapper() {
        return itemMapper;
    }
}
