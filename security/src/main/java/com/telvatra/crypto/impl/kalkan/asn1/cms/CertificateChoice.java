/*
 * Models a CHOICE among a plain certificate and two context-tagged alternatives, [0] and [1],
 * which are kept as raw SEQUENCE primitives. The public fields alias the three list entries, and
 * each entry's present flag records which alternative is in use. Building from an X509Certificate
 * marks only the plain certificate present.
 */
package com.telvatra.crypto.impl.kalkan.asn1.cms;

import com.telvatra.crypto.asn1.ASN1ParseContext;
import com.telvatra.crypto.asn1.ASN1ParseException;
import com.telvatra.crypto.asn1.ASN1StreamedChoice;
import com.telvatra.crypto.asn1.ASN1StreamedInput;
import com.telvatra.crypto.asn1.ASN1StreamedPrimitive;
import com.telvatra.crypto.asn1.ASN1StreamedStruct;
import com.telvatra.crypto.asn1.ASN1StreamedTag;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * CertificateChoice object
 * <pre>
 * CertificateChoice ::= CHOICE {
 *     Certificate                   Certificate,
 *     ExtendedCertificate           [0] IMPLICIT ExtendedCertificate,
 *     AttributeCertificate          [1] IMPLICIT AttributeCertificate
 * }
 * </pre>
 */
public class CertificateChoice extends ASN1StreamedChoice {
    public final Certificate certificate;
    public final ASN1StreamedPrimitive extendedCertificate;
    public final ASN1StreamedPrimitive attributeCertificate;

    public CertificateChoice() {
        super(fillList());
        this.certificate = (Certificate) list.get(0).encodable;
        this.extendedCertificate = (ASN1StreamedPrimitive) list.get(1).encodable;
        this.attributeCertificate = (ASN1StreamedPrimitive) list.get(2).encodable;
    }

    /**
     * For example, new CertificateChoice(cert) leaves entries 1 and 2 absent and stores cert's
     * encoding in certificate.
     */
    public CertificateChoice(X509Certificate cert) throws CertificateEncodingException  {
        this();
        setCertificate(cert);
    }

    /**
     * Sets all three flags, so exactly one alternative ends up marked present whatever values the
     * flags held before.
     */
    private void setCertificate(X509Certificate cert) throws CertificateEncodingException {
        list.get(0).present = true;
        list.get(1).present = false;
        list.get(2).present = false;

        certificate.setCertificate(cert);
    }

    /**
     * Index order defines the alternatives: the constructor and getCertificate read index 0 as
     * Certificate, index 1 as tag 0 and index 2 as tag 1.
     */
    private static ASN1StreamedStruct.StructElement[] fillList() {
        ASN1StreamedStruct.StructElement res[] = new ASN1StreamedStruct.StructElement[] {
                ASN1StreamedStruct.StructElement.optional(new Certificate()),
                ASN1StreamedStruct.StructElement.optionalContextSpecific(new ASN1StreamedPrimitive(ASN1StreamedTag.SEQUENCE, true), 0),
                ASN1StreamedStruct.StructElement.optionalContextSpecific(new ASN1StreamedPrimitive(ASN1StreamedTag.SEQUENCE, true), 1)
        };
        return res;
    }

    /**
     * Returns null when another alternative, or none, is present, even though the certificate
     * field itself is never null.
     */
    public Certificate getCertificate() {
        if (list.get(0).present) {
            return certificate;
        }
        else {
            return null;
        }
    }

    protected void copyChildren(ASN1StreamedStruct ref, ASN1StreamedInput.ASN1Element el, ASN1ParseContext context) throws ASN1ParseException {

    }
}
