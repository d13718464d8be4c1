/*
 * Static helpers for null-safe comparison and hexadecimal text.
 */
package com.telvatra.utils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Objects;

/**
 * Общие утилиты.
 */
public final class CommonUtils {

    private CommonUtils() {
    }

    /** Null-safe equality; byte arrays are compared by content. */
    public static boolean equalsObjects(Object first, Object second) {
        // Arrays need a content check here because Objects.equals would compare references.
        if (first instanceof byte[] && second instanceof byte[]) {
            return Arrays.equals((byte[]) first, (byte[]) second);
        }
        return Objects.equals(first, second);
    }

    public static String integerToHex(BigInteger value) {
        // Gives lowercase hex without leading zeros, for example 255 gives ff; null stays null.
        return value == null ? null : value.toString(16);
    }
}
