// Stand-in for the framework's date utilities: yyyyMMdd dates through java.time.
package bxm.common.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public abstract class DateUtils {

    private static final DateTimeFormatter YYYYMMDD = DateTimeFormatter.ofPattern("yyyyMMdd");

    /** Today's date; format 2 (yyyyMMdd) is the only one the callers use. */
    public static String getCurrentDate(int format) {
        return LocalDate.now().format(YYYYMMDD);
    }

    public static String getDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().format(YYYYMMDD);
    }

    public static String getDateDaysBefore(int days, String date) {
        return LocalDate.parse(date, YYYYMMDD).minusDays(days).format(YYYYMMDD);
    }

    public static String getDateDaysAfter(int days, String date) {
        return LocalDate.parse(date, YYYYMMDD).plusDays(days).format(YYYYMMDD);
    }
}
