package com.telvatra.crypto.asn1.cms;

import com.telvatra.crypto.asn1.ASN1StreamedPrimitive;
import com.telvatra.crypto.asn1.ASN1StreamedTag;

/**
 * Container class for sequence of DER encoded CRLs. Check RFC 5652 section 5.1  for details.
 */
public class CertificateRevocationLists extends ASN1StreamedPrimitive {
    public CertificateRevocationLists() {
        // Encoded as a SET; the boolean flag is passed through to the ASN1StreamedPrimitive
        // constructor.
        super(ASN1StreamedTag.SET, true);
    }
}
