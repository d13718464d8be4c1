package com.telvatra.encoders;

import java.util.Base64;

/**
 * Base64 with the URL and file name safe alphabet (RFC 4648, section 5).
 */
public final class UrlBase64Encoder {

    private UrlBase64Encoder() {
    }

    public static byte[] encode(byte[] data) {
        // Uses '-' and '_' in place of '+' and '/', and still pads with '='.
        return Base64.getUrlEncoder().encode(data);
    }
}
