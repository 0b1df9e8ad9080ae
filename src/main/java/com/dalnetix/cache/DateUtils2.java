/*
 * Formats epoch-millisecond timestamps with a caller-supplied SimpleDateFormat pattern in the
 * default locale.
 */
package com.dalnetix.cache;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats timestamps as date strings
 */
public class DateUtils2 {

    public static String datePattern = "yyyy-MM-dd";
    public static String dateTimePattern = "yyyy-MM-dd HH:mm:ss";

    public static String formatTime(long timestamp, String pattern) {
        // Zero or negative timestamps yield an empty string rather than a date near the epoch.
        if (timestamp <= 0) return "";

        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        return format.format(new Date(timestamp));
    }
}
