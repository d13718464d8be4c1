package com.telvatra.crypto.asn1.cms;

import com.telvatra.crypto.asn1.ASN1StreamedOctetString;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;

/**
 * Container for the signature value OCTET STRING. Check RFC 5652 section 5.3 for details.
 */
public class EncryptedDigest extends ASN1StreamedOctetString {
    /**
     * Reserves space for a signature of the given length with placeholder bytes.
     */
    public void prepare(final int length) throws NoSuchAlgorithmException, NoSuchProviderException {
        // Filling with a fixed non-zero byte reserves exactly length bytes so the encoded size is
        // fixed before the real signature is known; length 0 gives an empty value.
        byte[] placeholder = new byte[length];
        Arrays.fill(placeholder, (byte) 1);
        setConstantValue(placeholder);
    }
}
