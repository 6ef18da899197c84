package gw.gtapi.util.time;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Date helpers for the random date generation in RandomizationUtil.
 */
public class DateTimeUtil {

    public static Date getNow() {
        return new Date();
    }

    /**
     * Adds whole days (negative to go back) in the default time zone.
     *
     * @param startOfDay true to return the start of the resulting day, false to keep the time of day
     */
    public static Date addDays(Date date, int days, boolean startOfDay) {
        DateTime result = new DateTime(date).plusDays(days);
        return (startOfDay ? result.withTimeAtStartOfDay() : result).toDate();
    }

    /**
     * @return the whole days from start to end, negative when end is before start
     */
    public static Days getDifference(Date start, Date end) {
        return Days.daysBetween(new DateTime(start), new DateTime(end));
    }
}
