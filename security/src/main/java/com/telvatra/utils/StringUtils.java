/*
 * Null-or-empty checks for strings: isEmpty runs the same test as isEmptyString, and the trim form
 * also counts whitespace-only text as empty.
 */
package com.telvatra.utils;

/**
 * Проверки строк.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return isEmptyString(value);
    }

    public static boolean isEmptyString(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmptyStringTrim(String value) {
        return value == null || value.trim().isEmpty();
    }
}
