/*
 * Static helpers that produce random test values (numbers, names, phone numbers, official ids,
 * birthdays, license numbers) and ISO-formatted date strings. Every random draw goes through one
 * SecureRandom created lazily on first use. The current-date strings come from java.time in UTC,
 * while parsing, month arithmetic and birthdays use Joda-Time.
 */
package gw.gtapi.util;

import java.security.SecureRandom;
import java.text.ParseException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.ISODateTimeFormat;

public class Utilities {

    /**
     * The JVM initializes this holder class only on the first getSecureRandom call, so the
     * SecureRandom is built once and lazily, without explicit locking.
     */
    private static class LazySecureRandomHolder {
        static final SecureRandom INSTANCE = new SecureRandom();
    }

    public static SecureRandom getSecureRandom() {
        return LazySecureRandomHolder.INSTANCE;
    }

    public static int getRandomNumberMinMax(int min, int max) {
        return getRandomNumberMinMaxScale(min, max, 1);
    }

    public static int getRandomNumberMinMaxScale(int min, int max, int scale) {
        // The test is strict, so equal bounds are rejected as well.
        if (min < max) {
            if (scale != 0) {
                // nextInt(1 + max - min) yields 0..max-min, so the base value is min..max
                // inclusive before scaling. For example, min=2, max=5, scale=10 gives one of 20,
                // 30, 40 or 50.
                return scale * (min + getSecureRandom().nextInt(1 + max - min));
            } else {
                throw new IllegalArgumentException("scale cannot be zero");
            }
        } else {
            throw new IllegalArgumentException("min must be less than max");
        }
    }

    public static String getRandomNumberMinMaxScaleAsString(int min, int max, int scale){
        return String.valueOf(getRandomNumberMinMaxScale(min, max, scale));
    }

    public static String getTestDataUserName() {
        // The trailing "1" is concatenated as text, so a draw of 42 yields "testUser421".
        return "testUser" + getSecureRandom().nextInt(Integer.MAX_VALUE) + "1";
    }

    public static String getTestDataUserName(String namePrefix) {
        return namePrefix + getSecureRandom().nextInt(Integer.MAX_VALUE) + "1";
    }

    public static String getRandomName(String prefix) {
        // Here the 1 is added numerically inside the parentheses, giving 1..Integer.MAX_VALUE, so
        // a draw of 42 yields prefix + "43".
        return prefix + (getSecureRandom().nextInt(Integer.MAX_VALUE) + 1);
    }

    public static String getRandomNamePrefixSuffix(String prefix, String suffix) {
        return prefix + (getSecureRandom().nextInt(Integer.MAX_VALUE) + 1) + suffix;
    }

    public static String getDateWithDayOffset(long dayOffset, boolean isDateTimeFormat) {
        // the formatter always prints seconds, unlike toString() on a whole minute
        String adjustedDate = ZonedDateTime.now(ZoneOffset.UTC).plusDays(dayOffset).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        // ISO_LOCAL_DATE_TIME appends fractional seconds when they are present. Keeping the first
        // 19 chars (yyyy-MM-ddTHH:mm:ss) drops them before Z is added, and the first 10 chars give
        // the date alone.
        return isDateTimeFormat ? adjustedDate.substring(0, 19) + "Z" : adjustedDate.substring(0, 10);
    }

    public static String getCurrentDateTime() {
        return getDateWithDayOffset(0, true);
    }

    public static String getCurrentDate() {
        return getDateWithDayOffset(0, false);
    }

    public static String addMonthsToISODateString(String dateStr, int numMonths) throws ParseException {
        DateTime dt = ISODateTimeFormat.date().parseDateTime(dateStr);
        // Joda-Time clamps a day past the end of the target month to that month's last day.
        dt = dt.plusMonths(numMonths);
        return ISODateTimeFormat.date().print(dt);
    }

    public static String currentISODateString() throws ParseException {
        // Unlike getCurrentDate, this uses the JVM default time zone, not UTC.
        return ISODateTimeFormat.date().print(new LocalDate());
    }

    public static Date iso8601StringtoDate(String text) {
        // Any time part is parsed but dropped, and the Date returned is midnight of that day in
        // the default time zone.
        return ISODateTimeFormat.dateTimeParser().parseLocalDate(text).toDate();
    }

    public static String getRandomBirthday() {
        DateTime birthday = new DateTime().minusYears(16);
        DateTime originDate = new DateTime().minusYears(99);
        int days = Days.daysBetween(originDate, birthday).getDays();
        // The +1 makes both ends reachable, from exactly 99 years ago up to exactly 16 years ago.
        LocalDate randomDate = originDate.plusDays(getSecureRandom().nextInt(days + 1)).toLocalDate();
        return randomDate.toString();
    }

    public static String getRandomLicenseNumber(String prefix, Integer maxValue) {
        // Yields 1..maxValue, and maxValue must be positive for nextInt.
        return prefix + (getSecureRandom().nextInt(maxValue) + 1);
    }

    public static String getRandomPhoneNumber(boolean isInternational) {

        String phoneFormat = "NNN-NNN-NNNN";
        int numberOfPrefixes = 1;

        if (isInternational) {
            phoneFormat = "+NNN-NNN-NNN-NNNN";
            numberOfPrefixes = 2;
        }

        String numberChar = "0123456789";
        StringBuilder phoneNumber = new StringBuilder();
        int prefixCount = 0;

        for (int i = 0; i < phoneFormat.length(); i++) {
            if (phoneFormat.charAt(i) == 'N') {
                // prefixCount counts the dashes already passed, so digits before the first
                // numberOfPrefixes dashes come from index 1..7 ('1' to '7'). In the international
                // format both "+NNN" and the next NNN group are limited this way, and the
                // remaining digits are 0-9.
                if (prefixCount < numberOfPrefixes) {
                    phoneNumber.append(numberChar.charAt(getSecureRandom().nextInt(7) + 1));
                } else {
                    phoneNumber.append(numberChar.charAt(getSecureRandom().nextInt(10)));
                }
            } else {
                if(phoneFormat.charAt(i) == '-') {
                    prefixCount++;
                }
                phoneNumber.append(phoneFormat.charAt(i));
            }
        }
        return phoneNumber.toString();
    }

    public static String getRandomOfficialId(boolean isCompany) {
        String companyIdFormat = "NN-NNNNNNN";
        String personIdFormat = "NNN-NN-NNNN";
        String officialIdFormat = personIdFormat;

        if (isCompany) {
            officialIdFormat = companyIdFormat;
        }

        String numberChar = "0123456789";
        // The first digit is drawn from 1..9 so an id never starts with 0, and the loop begins at
        // index 1 to skip that format position.
        StringBuilder officialId = new StringBuilder("" + numberChar.charAt(getSecureRandom().nextInt(9) + 1));

        for (int i = 1; i < officialIdFormat.length(); i++) {
            if (officialIdFormat.charAt(i) == 'N') {
                officialId.append(numberChar.charAt(getSecureRandom().nextInt(numberChar.length())));
            } else {
                officialId.append(officialIdFormat.charAt(i));
            }
        }
        return officialId.toString();
    }

    public static String appendRandomIntToName(String testName) {
        return testName + (getSecureRandom().nextInt(Integer.MAX_VALUE) + 1);
    }
}
