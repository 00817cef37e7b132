/*
 * Calendar helpers for the length of a month and a display timestamp.
 */
package com.quavatra.base.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * The number of days in the month; month is 0-based like Calendar.MONTH.
     */
    public static int getMonthDays(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        // clear drops the current time fields before set; month 1 of a leap year gives 29, and
        // month 3 gives 30.
        calendar.clear();
        calendar.set(year, month, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public static String formatDate(long millis) {
        // A new formatter each call, so callers on different threads never share one; Locale.US
        // keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(millis));
    }
}
