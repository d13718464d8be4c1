/*
 * Carries an X.509 certificate as a SEQUENCE element. setCertificate stores the certificate's
 * encoding as a constant value together with its length, and restore rebuilds an X509Certificate
 * from parsed contents using the KALKAN provider.
 */
package com.telvatra.crypto.impl.kalkan.asn1.cms;

import com.telvatra.crypto.CryptoProvider;
import com.telvatra.crypto.asn1.ASN1StreamedPrimitive;
import com.telvatra.crypto.asn1.ASN1StreamedTag;
import com.telvatra.crypto.util.SecurityConstants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * the certificate in kalkan provider
 * <pre>
 * Certificate ::= SEQUENCE {
 *     tbsCertificate       TBSCertificate,
 *     signatureAlgorithm   AlgorithmIdentifier,
 *     signature            BIT STRING
 *     }
 * </pre>
 */
public class Certificate  extends ASN1StreamedPrimitive {
    public Certificate() {
        super(ASN1StreamedTag.SEQUENCE, false, true);
    }

    public void setCertificate(X509Certificate cert) throws CertificateEncodingException {
        // Sets contentsOriginalLength from the same array, so the two always agree.
        constantValue = cert.getEncoded();
        contentsOriginalLength = constantValue.length;
    }

    /**
     * Reads parsedContents, which is a different field from the constantValue that setCertificate
     * fills. The provider is looked up by the enum constant's name, and NoSuchProviderException is
     * thrown if no provider of that name is registered.
     */
    public X509Certificate restore() throws CertificateException, NoSuchProviderException, IOException {
        byte[] data = parsedContents;
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        CertificateFactory certFactory = CertificateFactory.getInstance(SecurityConstants.X509_CERTIFICATE, CryptoProvider.KALKAN.name());
        return (X509Certificate) certFactory.generateCertificate(bis);
    }
}
