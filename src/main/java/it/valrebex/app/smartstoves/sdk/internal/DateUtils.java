/*
 * Static, non-instantiable date helpers. Formatting and parsing share one synchronized,
 * non-lenient SimpleDateFormat whose pattern each call replaces. extractParts splits a millisecond
 * duration into hours, minutes and seconds. The diff methods measure the gap between two Dates in
 * whole years (by calendar fields) or in whole days or minutes (by raw milliseconds).
 */
package it.valrebex.app.smartstoves.sdk.internal;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class DateUtils {

    /**
     * Both formatDate and parse overwrite this shared formatter's pattern on every call, so the
     * pattern given here is never the one in effect. Non-leniency survives applyPattern. Both are
     * synchronized, as a SimpleDateFormat serves one thread at a time.
     */
    private static final SimpleDateFormat DEFAULT_FORMATTER =
            new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

    static {
        // Non-lenient parsing rejects dates such as 31/02/2020 instead of rolling them into March.
        DEFAULT_FORMATTER.setLenient(false);
    }

    private DateUtils() {
        // Any attempt to construct the class, including by reflection, fails with an error.
        throw new InstantiationError();
    }

    /**
     * Date to String format conversion
     */
    public static synchronized String formatDate(final Date date, final String format) {

        // A null date returns an empty string before the pattern is touched.
        if (date == null) {
            return "";
        }
        DEFAULT_FORMATTER.applyPattern(format);
        return DEFAULT_FORMATTER.format(date);
    }

    /**
     * String to Date format conversion
     */
    public static synchronized Date parse(final String date, final String format) {
        // applyPattern sits outside the try, so an invalid pattern still throws; only parse
        // failures, including a null input string, turn into null.
        DEFAULT_FORMATTER.applyPattern(format);
        try {
            return DEFAULT_FORMATTER.parse(date);
        } catch (Exception pe) {
            return null;
        }
    }

    /**
     * Whole days are dropped from the result. For 90,061,000 ms (1 day, 1 h, 1 min, 1 s) the
     * method returns [1, 1, 1]. A negative input returns [0, 0, 0].
     */
    public static int[] extractParts(final long timestamp) {
        final int[] parts = new int[3];
        if (timestamp < 0) {
            return parts;
        }
        final long d = TimeUnit.MILLISECONDS.toDays(timestamp);
        long h = timestamp - TimeUnit.DAYS.toMillis(d);
        h = TimeUnit.MILLISECONDS.toHours(h);
        long m = timestamp - TimeUnit.DAYS.toMillis(d) - TimeUnit.HOURS.toMillis(h);
        m = TimeUnit.MILLISECONDS.toMinutes(m);
        long s =
                timestamp - TimeUnit.DAYS.toMillis(d) - TimeUnit.HOURS.toMillis(h) -
                        TimeUnit.MINUTES.toMillis(m);
        s = TimeUnit.MILLISECONDS.toSeconds(s);

        parts[0] = (int) h;
        parts[1] = (int) m;
        parts[2] = (int) s;
        return parts;
    }

    public static int getYearsDiff(Date d1, Date d2) {
        final Calendar calendar1 = getCalendar(d1);
        final Calendar calendar2 = getCalendar(d2);

        // Counts full years from d1 to d2. It subtracts one when d2's month and day fall before
        // d1's: 15 Mar 2000 to 10 Mar 2020 gives 20 - 1 = 19.
        final int yearDiff = calendar2.get(Calendar.YEAR) - calendar1.get(Calendar.YEAR);

        if ((calendar1.get(Calendar.MONTH) > calendar2.get(Calendar.MONTH)) ||
                (calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH) &&
                        calendar1.get(Calendar.DAY_OF_MONTH) > calendar2.get(Calendar.DAY_OF_MONTH))) {
            return yearDiff - 1;
        }
        return yearDiff;
    }

    public static int getDaysDiff(Date lhs, Date rhs) {
        // Divides by 86,400,000 ms with truncation toward zero, so 23 hours counts as 0 days, and
        // the sign follows lhs - rhs.
        return (int) ((lhs.getTime() - rhs.getTime()) / (1000 * 60 * 60 * 24));
    }

    public static int getMinsDiff(Date lhs, Date rhs) {
        // Same truncating scheme with 60,000 ms per minute, so 119 seconds counts as 1.
        return (int) ((lhs.getTime() - rhs.getTime()) / (1000 * 60));
    }

    public static Calendar getCalendar(Date d) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        return calendar;
    }
}
