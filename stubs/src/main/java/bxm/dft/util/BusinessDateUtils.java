// Stand-in for the framework's business date lookup: the system date is the current business date,
// and a given yyyyMMdd date is taken as it is when it is a real date.
package bxm.dft.util;

import bxm.common.util.DateUtils;
import bxm.dft.context.DefaultSystemHeader;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.Date;

import javax.sql.DataSource;

public abstract class BusinessDateUtils {

    private static final DateTimeFormatter YYYYMMDD = DateTimeFormatter.ofPattern("uuuuMMdd")
        .withResolverStyle(ResolverStyle.STRICT);

    public static BusinessDate getCurrentBusinessDate(DataSource dataSource, DefaultSystemHeader header, boolean reload) {
        return new BusinessDate(DateUtils.getDate(new Date()));
    }

    /** The given date, or null when it is not a valid yyyyMMdd date. */
    public static BusinessDate getBusinessDate(String date, String domainId) {
        try {
            LocalDate.parse(date, YYYYMMDD);
            return new BusinessDate(date);
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
