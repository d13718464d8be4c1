package com.telvatra.crypto.asn1.cms;

import com.telvatra.crypto.asn1.DERStreamedInteger;

/**
 * Container for {@code Version ::= INTEGER [1]}. Check RFC 5652 section 5.3 for details.
 */
public class SignerInfoVersion extends DERStreamedInteger {
    public SignerInfoVersion() {
        // Passes version 1, the only value the class comment allows.
        super(1);
    }
}
