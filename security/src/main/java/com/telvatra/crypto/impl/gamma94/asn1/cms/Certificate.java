/*
 * Carries one X.509 certificate as a SEQUENCE element. setCertificate stores the certificate's
 * encoding as the constant value to write, while restore rebuilds a certificate from the contents
 * gathered by parsing.
 */
package com.telvatra.crypto.impl.gamma94.asn1.cms;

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
 * Обертка для обычного сертификата.
 * 
 */
public class Certificate extends ASN1StreamedPrimitive {

	public Certificate() {
		super(ASN1StreamedTag.SEQUENCE, false, true);
	}

	public void setCertificate(X509Certificate cert) throws CertificateEncodingException {
		constantValue = cert.getEncoded();
		contentsOriginalLength = constantValue.length;
	}

	public X509Certificate restore() throws CertificateException, NoSuchProviderException, IOException {
		// Decodes parsedContents with the X.509 certificate factory of the GAMMA94 provider; a
		// missing provider raises NoSuchProviderException.
		byte[] data = parsedContents;
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		CertificateFactory certFactory = CertificateFactory.getInstance(SecurityConstants.X509_CERTIFICATE, CryptoProvider.GAMMA94.name());
		return (X509Certificate) certFactory.generateCertificate(bis);
	}
}
