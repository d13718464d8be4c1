/*
 * Serializable value tying a root certificate to the crypto provider and signature algorithm used
 * with it. All three are set in the constructor and only read afterwards. CRLWrapper.getEntry uses
 * them to fill a CRL entry.
 */
package com.telvatra.crypto.model;

import com.telvatra.crypto.CryptoProvider;
import com.telvatra.crypto.DigitalSignatureAlgorithm;

import java.io.Serializable;
import java.security.cert.X509Certificate;

public class RootCertificateDTO implements Serializable {
	/**
	 * A fixed ID keeps serialized instances readable after recompiling, as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 7635859240738114927L;
	private CryptoProvider provider;
	private DigitalSignatureAlgorithm algorithm;
	private X509Certificate certificate;

	public RootCertificateDTO(CryptoProvider provider, DigitalSignatureAlgorithm algorithm, X509Certificate certificate) {
		this.provider = provider;
		this.algorithm = algorithm;
		this.certificate = certificate;
	}

	public CryptoProvider getProvider() {
		return provider;
	}

	public DigitalSignatureAlgorithm getAlgorithm() {
		return algorithm;
	}

	public X509Certificate getRootCertificate() {
		return certificate;
	}

}
