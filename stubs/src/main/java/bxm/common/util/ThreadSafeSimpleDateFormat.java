// Stand-in for the framework's date formatter: the current time as yyyyMMddHHmmss plus hundredths.
package bxm.common.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public abstract class ThreadSafeSimpleDateFormat {

    public enum Format {
        yyyyMMddHHmmssTT("yyyyMMddHHmmssSS");

        private final DateTimeFormatter formatter;

        Format(String pattern) {
            this.formatter = DateTimeFormatter.ofPattern(pattern);
        }
    }

    public static String simpleFormatCurrentTime(Format format) {
        return LocalDateTime.now().format(format.formatter);
    }
}
