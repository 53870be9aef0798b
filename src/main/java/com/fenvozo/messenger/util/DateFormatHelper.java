/*
 * Formats epoch milliseconds in the default time zone and locale as year-month-day
 * hour:minute:second.millis, building a new SimpleDateFormat per call so that class is never
 * shared between threads.
 */
package com.fenvozo.messenger.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatHelper {
    public static String formatFullDate(Context context, long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date(time));
    }
}
