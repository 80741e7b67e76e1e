package com.tellelin.android.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats dates the way the server and the RTSP player read them. Both formats are in UTC.
 */
public class DateHelper {

    /**
     * ISO-8601 with milliseconds, e.g. "2024-05-01T10:15:30.250Z"
     */
    public static final String DATE_WS_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Value of an RTSP "clock" range, e.g. "20240501T101530Z"
     */
    private static final String DATE_SFX100_FORMAT = "yyyyMMdd'T'HHmmss'Z'";

    /**
     * @param date the date
     * @return the date as the web services read it, e.g. "2024-05-01T10:15:30.250Z"
     */
    public static String dateToDateWSString(Date date) {
        return format(date, DATE_WS_FORMAT);
    }

    /**
     * @param date the date
     * @return the date as an RTSP clock range value, e.g. "20240501T101530Z"
     */
    public static String dateToDateSFX100String(Date date) {
        return format(date, DATE_SFX100_FORMAT);
    }

    private static String format(Date date, String pattern) {
        // SimpleDateFormat is not thread-safe, so each call makes its own.
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(date);
    }
}
