/*
 * Collects CRL entries, each pairing a CRL with an optional delta CRL and with the provider,
 * signature algorithm and issuer certificate to use for it. The static factories build each entry
 * from the root certificate data returned by CertUtil.getRootDTOByAuthorityId for that CRL. The
 * delta CRL starts null, and the entry fields can be changed later through setters.
 */
package com.telvatra.crypto.model;

import com.telvatra.crypto.CryptoProvider;
import com.telvatra.crypto.DigitalSignatureAlgorithm;
import com.telvatra.crypto.util.CertUtil;
import com.telvatra.utils.exception.CryptoException;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class CRLWrapper {
	private List<CRLEntry> entries = new ArrayList<CRLEntry>();

	/**
	 * Mutable holder; every field may be replaced after construction.
	 */
	public static class CRLEntry {
		private X509CRL crl;
		private X509CRL deltaCrl;
		private DigitalSignatureAlgorithm sigAlg;
		private CryptoProvider provider;
		private X509Certificate issuerCertificate;

		public CRLEntry( X509CRL crl, X509CRL deltaCrl, CryptoProvider provider, DigitalSignatureAlgorithm sigAlg, X509Certificate issuerCertificate) {
			this.crl = crl;
			this.deltaCrl = deltaCrl;
			this.provider = provider;
			this.sigAlg = sigAlg;
			this.issuerCertificate = issuerCertificate;
		}

		public X509CRL getCrl() {
			return crl;
		}

		public void setCrl(X509CRL crl) {
			this.crl = crl;
		}

		public X509CRL getDeltaCrl() {
			return deltaCrl;
		}

		public void setDeltaCrl(X509CRL deltaCrl) {
			this.deltaCrl = deltaCrl;
		}

		public DigitalSignatureAlgorithm getSigAlg() {
			return sigAlg;
		}
		
		public void setSigAlg(DigitalSignatureAlgorithm sigAlg) {
			this.sigAlg = sigAlg;
		}

		public CryptoProvider getProvider() {
			return provider;
		}

		public void setProvider(CryptoProvider provider) {
			this.provider = provider;
		}

		public X509Certificate getIssuerCertificate() {
			return issuerCertificate;
		}

		public void setIssuerCertificate(X509Certificate issuerCertificate) {
			this.issuerCertificate = issuerCertificate;
		}

		
	}
	
	/**
	 * Provider, algorithm and issuer come from the looked-up root DTO. A CryptoException from the
	 * lookup propagates, and a null DTO would fail with a NullPointerException.
	 */
	public static CRLEntry getEntry( X509CRL crl ) throws CryptoException {
		RootCertificateDTO dto = CertUtil.getRootDTOByAuthorityId(crl);
		return new CRLEntry( crl, null, dto.getProvider(), dto.getAlgorithm(), dto.getRootCertificate() );
	}

	/**
	 * Entries follow the input order. The first CRL whose lookup fails aborts the whole call, so
	 * no partial wrapper is returned. An empty list yields a wrapper with no entries.
	 */
	public static CRLWrapper getInstance( List<X509CRL> crlFromFile) throws CryptoException{
		CRLWrapper wrapper = new CRLWrapper();

		for (X509CRL crl : crlFromFile) {
			wrapper.getEntries().add(getEntry(crl));
		}

		return wrapper;
	}

	public static CRLWrapper getInstance( X509CRL crlFromFile) throws CryptoException{
		CRLWrapper wrapper = new CRLWrapper();

		wrapper.getEntries().add(getEntry(crlFromFile));

		return wrapper;
	}
	
	/**
	 * Returns the live list, not a copy; the factories add entries through it.
	 */
	public List<CRLEntry> getEntries() {
		return entries;
	}

	
}
