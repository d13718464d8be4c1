/*
 * INTEGER primitive fixed to DER that holds its contents as two's-complement bytes from
 * BigInteger, so 128 becomes 00 80 and -1 becomes FF; getBigInteger decodes parsedContents by the
 * same rule.
 */
package com.telvatra.crypto.asn1;

import java.math.BigInteger;

public class DERStreamedInteger extends ASN1StreamedPrimitive {
    public DERStreamedInteger() {
        super(ASN1StreamedTag.INTEGER);
    }

    public DERStreamedInteger(int val) {
        this(BigInteger.valueOf(val).toByteArray());
    }

    public DERStreamedInteger(byte[] data) {
        super(ASN1StreamedTag.INTEGER, data, ASN1StreamedEncoding.DER);
    }

    public BigInteger getBigInteger() {
        return new BigInteger(this.parsedContents);
    }

    public void setBigInteger(BigInteger val) {
        byte[] bytes = val.toByteArray();
        setConstantValue(bytes);
    }
}
