/*
 * Reformats a UTC timestamp into the device's time zone, parsing and printing with the same
 * pattern; input that cannot be parsed comes back unchanged.
 */
package com.syronor.utilities.generalUtilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {

    public static String utcToLocal(String utcTime, String pattern) {

        Date date;

        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            date = format.parse(utcTime);
        } catch (ParseException e) {
            return utcTime;
        }

        // Because the same formatter is reused, switching its zone after parsing makes format
        // print local time.
        format.setTimeZone(TimeZone.getDefault());

        return format.format(date);

    }

}
