/*
 * Static date helpers: formatting through a DateFormatEnum, the current instant, and the same time
 * of day one day later.
 */
package com.telvatra.utils;

import java.util.Calendar;
import java.util.Date;

import com.telvatra.time.DateFormatEnum;

/**
 * Утилиты дат.
 */
public final class DateUtils {

    private DateUtils() {
    }

    public static String formatDate(Date date, DateFormatEnum format) {
        return format.format(date);
    }

    public static Date now() {
        return new Date();
    }

    public static Date tomorrow() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.add carries into month and year, so the last day of a month becomes the 1st of
        // the next, in the default zone.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }
}
