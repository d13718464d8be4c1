/*
 * Sets the universal SEQUENCE tag on an ASN1StreamedStruct that holds the given elements.
 */
package com.telvatra.crypto.asn1;

/**
 *
 * Simple class which represents SEQUENCE
 *
 */

public class ASN1StreamedSequence extends ASN1StreamedStruct {

    public ASN1StreamedSequence() {
        this(null);
    }

    public ASN1StreamedSequence(ASN1StreamedStruct.StructElement[] arr) {
        // Without an encoding argument, the length is created with UNDEFINED.
        this(ASN1StreamedEncoding.UNDEFINED, arr);
    }

    public ASN1StreamedSequence(ASN1StreamedEncoding encoding, ASN1StreamedStruct.StructElement[] arr) {
        super(arr);
        this.tag.flags = ASN1StreamedTag.SEQUENCE.flags;
        this.tag.val = ASN1StreamedTag.SEQUENCE.val;
        this.len = new ASN1StreamedLength(encoding);
    }

}
