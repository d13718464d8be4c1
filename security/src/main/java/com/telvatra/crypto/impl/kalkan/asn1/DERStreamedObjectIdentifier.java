/*
 * Streamed OBJECT IDENTIFIER element, built either from a kalkan OID, which supplies its tag
 * through the encoding, or empty with the OBJECT IDENTIFIER tag.
 */
package com.telvatra.crypto.impl.kalkan.asn1;

import com.telvatra.crypto.asn1.ASN1StreamedTag;

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;

/**
 * The DERObjectIdentifier object.
 * <pre>
 * ObjectIdentifier ::= OBJECT IDENTIFIER
 * </pre>
 */
public class DERStreamedObjectIdentifier extends ASN1StreamedConverter {
    public DERStreamedObjectIdentifier(DERObjectIdentifier id) {
        super(id);
    }

    public DERStreamedObjectIdentifier() {
        super(ASN1StreamedTag.OBJECT_IDENTIFIER);
    }
}
