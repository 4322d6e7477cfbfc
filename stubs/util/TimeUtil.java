// Replaces the maker's utility library: day starts, days between two day stamps, mm:ss.
package util;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Locale;

public class TimeUtil {
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** Local midnight of the day that holds the given time. */
    public static long getDayStart(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Whole days between two stored day stamps (milliseconds written as text). */
    public static long daysBetween(String first, String second) throws ParseException {
        long a = parse(first), b = parse(second);
        return Math.round(Math.abs(getDayStart(a) - getDayStart(b)) / (double) DAY);
    }

    private static long parse(String text) throws ParseException {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            throw new ParseException(text, 0);
        }
    }

    /** Seconds as mm:ss. */
    public static String format(long seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
