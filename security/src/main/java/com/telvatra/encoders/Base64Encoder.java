/*
 * Thin static wrappers over java.util.Base64; the private constructor prevents instances.
 */
package com.telvatra.encoders;

import java.util.Base64;

/**
 * Base64 (RFC 4648); decode skips line breaks.
 */
public final class Base64Encoder {

    private Base64Encoder() {
    }

    public static byte[] encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    public static byte[] decode(byte[] data) {
        // The MIME decoder ignores every character outside the Base64 alphabet, not only line
        // breaks.
        return Base64.getMimeDecoder().decode(data);
    }
}
