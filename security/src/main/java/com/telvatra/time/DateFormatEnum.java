/*
 * Date patterns paired with format and parse helpers that build a new SimpleDateFormat on every
 * call, so the constants can be shared across threads; both helpers use the default locale and
 * time zone.
 */
package com.telvatra.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Форматы дат.
 */
public enum DateFormatEnum {

    DD_MM_YYYY_DOTS("dd.MM.yyyy"),
    YYYY_MM_DD_hh_mm_ss("yyyy-MM-dd HH:mm:ss"),
    /**
     * Z writes the zone as a numeric offset such as +0600.
     */
    DD_MM_YYYY_DASHES_HH_MM_SS_COLONS_TIME_ZONE("dd-MM-yyyy HH:mm:ss Z");

    private final String pattern;

    DateFormatEnum(String pattern) {
        this.pattern = pattern;
    }

    public String format(Date date) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public Date parse(String value) throws ParseException {
        return new SimpleDateFormat(pattern).parse(value);
    }
}
