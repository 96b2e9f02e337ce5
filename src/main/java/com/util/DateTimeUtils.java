/*
 * Formats dates as day/month/year and 24-hour time, making a fresh SimpleDateFormat per call.
 */
package com.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeUtils {
    private static final String DATE_TIME_PATTERN = "dd/MM/yyyy HH:mm:ss";

    private DateTimeUtils() {
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat(DATE_TIME_PATTERN).format(date);
    }
}
