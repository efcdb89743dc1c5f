/*
 * Parses "MM/dd" strings that carry no year and counts the whole days between two of them. Each
 * date is placed today or earlier, within the past year.
 */
package com.velvelor.breezeptt.ansi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DateUtils {
    private static Date cachedDate;
    public static final DateUtils instance = new DateUtils();

    private DateUtils() {}

    public final int daysBetween(String dateStr1, String dateStr2) {
        Date date1 = parseMonthDay(dateStr1);
        Date date2 = parseMonthDay(dateStr2);
        long diffInMillies = Math.abs(date1.getTime() - date2.getTime());
        // Division truncates, so two dates 36 hours apart count as 1 day; the abs call makes the
        // argument order irrelevant.
        return (int) (diffInMillies / (24 * 60 * 60 * 1000));
    }

    public final Date parseMonthDay(String dateStr) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd yyyy", Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();
        // Serves as the reference point; getCachedDate falls back to the current time when
        // cachedDate is null.
        Date today = getCachedDate();

        calendar.setTime(today);
        // Field 1 is Calendar.YEAR.
        int yearNow = calendar.get(1);

        Date result;
        try {
            result = dateFormat.parse(dateStr + " " + yearNow);
        }
        catch (ParseException e) {
            // Unparsable text yields today rather than null, so daysBetween always gets a date.
            return today;
        }

        // a date later than today belongs to the previous year
        if (result.after(today)) {
            // On March 5, for example, "12/25" first parses as Dec 25 of this year, which is after
            // today, so it is parsed again as Dec 25 of last year.
            try {
                result = dateFormat.parse(dateStr + " " + (yearNow - 1));
            }
            catch (ParseException e) {
                return today;
            }
        }

        return result;
    }

    public final Date getCachedDate() {
        return cachedDate != null ? cachedDate : new Date();
    }
}
