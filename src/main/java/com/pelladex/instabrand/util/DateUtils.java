/*
 * Converts between Date and second-precision UTC text with no zone suffix; each call builds its
 * own formatter, so no SimpleDateFormat instance is shared between threads.
 */
package com.pelladex.instabrand.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
    private DateUtils() {}

    public static Date parseTime(String time) {
        if (time == null)
            return null;

        DateFormat fmt = createDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            return fmt.parse(time);
        } catch (ParseException e) {
            // Malformed text surfaces as an unchecked Error wrapping the ParseException.
            throw new Error(e);
        }
    }

    public static String formatTime(Date date) {
        if (date == null)
            return null;
        return createDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
    }

    private static DateFormat createDateFormat(String fmt) {
        SimpleDateFormat dateFmt = new SimpleDateFormat(fmt);
        // Without this the JVM default zone applies, shifting parsed and formatted times by the
        // local offset.
        dateFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFmt;
    }
}
