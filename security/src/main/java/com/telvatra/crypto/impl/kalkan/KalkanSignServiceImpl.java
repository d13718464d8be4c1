/*
 * Builds a signed PKCS7 (CMS) message over raw bytes with a private key and its certificate
 * through the Kalkan provider. The digest is picked from the key's algorithm, the signer
 * certificate is attached, and the encoded message is returned. Failures after the signer is added
 * come back as CryptoException.
 */
package com.telvatra.crypto.impl.kalkan;

import com.telvatra.crypto.CryptoFactory;
import com.telvatra.crypto.CryptoProvider;
import com.telvatra.crypto.DigitalSignatureAlgorithm;
import com.telvatra.crypto.util.KeyStoreUtil;
import com.telvatra.crypto.util.SecurityConstants;
import com.telvatra.log.Logger;
import com.telvatra.utils.exception.CryptoException;
import com.telvatra.utils.exception.CryptoExceptionKeyHolder;

import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;

import kz.gov.pki.kalkan.jce.provider.cms.CMSProcessableByteArray;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedDataGenerator;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedGenerator;

public class KalkanSignServiceImpl {

	private static final Logger LOG = Logger.getLogger(KalkanSignServiceImpl.class);

	/** The provider. */
	private static final String provider = SecurityConstants.KALKAN_PROVIDER;

	/** Single instance of the service */
	private static final KalkanSignServiceImpl INSTANCE = new KalkanSignServiceImpl();

	/**
	 * Gets the instance.
	 * 
	 * @return the instance
	 * @throws CryptoException
	 *             the crypto exception
	 */
	public static KalkanSignServiceImpl getInstance() throws CryptoException {
		// The returned service is discarded; the call runs first so that any CryptoException it
		// raises reaches the caller instead of the instance.
		CryptoFactory.getCryptoService(CryptoProvider.KALKAN);
		return INSTANCE;
	}

	/**
	 * sign a message with the provate key and certificate
	 * 
	 * @param data
	 *            - the bytes of data to sign
	 * @param privateKey
	 *            - the private key
	 * @param certificate
	 *            - signer's certificate
	 * @return byte array of the PKCS7 CMS-message
	 * @throws CryptoException
	 */
	public byte[] signWithPKCS12InPKCS7(final byte[] data, final PrivateKey privateKey, final X509Certificate certificate)
			throws CryptoException {

		LOG.debugMethodStarts("signWithPKCS12InPKCS7");
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		String digestAlg;
		DigitalSignatureAlgorithm alg = KeyStoreUtil.keyAlgorithm(privateKey);
		// The digest follows the key: an ECGOST3410 key gets the GOST3411 digest, an RSA key gets
		// SHA-1, and any other algorithm is refused before anything is signed.
		if (DigitalSignatureAlgorithm.ECGOST3410.equals(alg)) {
			digestAlg = CMSSignedGenerator.DIGEST_GOST3411;
		} else if (DigitalSignatureAlgorithm.RSA.equals(alg)) {
			digestAlg = CMSSignedGenerator.DIGEST_SHA1;
		} else {
			// Thrown before the try below, so it is not rewrapped and the end-of-method debug line
			// is not written.
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NOTSUPPORTED_ALGORITHM, alg.toString());
		}
		gen.addSigner(privateKey, certificate, digestAlg);

		// Set certificate chain
		try {
			// The collection holds only the signer's certificate, so the message carries that one
			// certificate and no issuer certificates.
			CertStore certChain = CertStore.getInstance("Collection",
					new CollectionCertStoreParameters(Collections.singletonList(certificate)), provider);
			gen.addCertificatesAndCRLs(certChain);

			// The true flag embeds the data in the message, so verifyPKCS7Message can check it
			// from the encoded bytes alone.
			CMSSignedData cmsSignedData = gen.generate(new CMSProcessableByteArray(data), true, provider);
			return cmsSignedData.getEncoded();
		} catch (Exception ex) {
			LOG.error("Failed to signWithPKCS12InPKCS7", ex);
			// Any failure while building the store, generating or encoding is logged with its
			// stack trace and rewrapped under the certificate message id.
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE, ex, ex.getMessage());
		} finally {
			LOG.debugMethodEnds("signWithPKCS12InPKCS7");
		}
	}
}
