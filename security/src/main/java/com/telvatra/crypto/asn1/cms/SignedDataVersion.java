package com.telvatra.crypto.asn1.cms;

import com.telvatra.crypto.asn1.DERStreamedInteger;

/**
 * Container for {@code Version ::= INTEGER [0...]}. Check RFC 5652 section 5.1 for details.
 */
public class SignedDataVersion extends DERStreamedInteger {
    public SignedDataVersion() {
        // Passes version 1 to the DERStreamedInteger constructor.
        super(1);
    }
}
