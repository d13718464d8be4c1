/*
 * Checks a PKCS7 (CMS) signed message through the Kalkan provider, using only the certificates
 * embedded in the message itself. The first signer is matched by its identifier to an embedded
 * certificate, and its signature is checked with that certificate's key. A wrong signature gives
 * false, while missing signers or certificates and provider or validity errors are thrown as
 * CryptoException with separate message ids.
 */
package com.telvatra.crypto.impl.kalkan;

import com.telvatra.crypto.CryptoFactory;
import com.telvatra.crypto.CryptoProvider;
import com.telvatra.crypto.util.SecurityConstants;
import com.telvatra.log.Logger;
import com.telvatra.utils.exception.CryptoException;
import com.telvatra.utils.exception.CryptoExceptionKeyHolder;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import kz.gov.pki.kalkan.jce.provider.cms.CMSException;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.kalkan.jce.provider.cms.SignerInformation;

public class KalkanVerifyServiceImpl {

	private static final Logger LOG = Logger.getLogger(KalkanVerifyServiceImpl.class);

	/** The provider. */
	private static final String provider = SecurityConstants.KALKAN_PROVIDER;

	/** Single instance of the service */
	private static final KalkanVerifyServiceImpl INSTANCE = new KalkanVerifyServiceImpl();

	/**
	 * Gets the instance.
	 * 
	 * @return the instance
	 * @throws CryptoException
	 *             the crypto exception
	 */
	public static KalkanVerifyServiceImpl getInstance() throws CryptoException {
		// The returned service is discarded; the call runs so that any CryptoException it raises
		// reaches the caller before the instance is handed out.
		CryptoFactory.getCryptoService(CryptoProvider.KALKAN);
		return INSTANCE;
	}

	/**
	 * Verify the PKCS7 message
	 * 
	 * @param message
	 *            - the message to verify
	 * @return true if verifing was successfull, false elsewhere
	 * @throws CryptoException
	 */
	public boolean verifyPKCS7Message(final byte[] message) throws CryptoException {
		try {
			final String methodName = "verifyPKCS7Message";
			LOG.debugMethodStarts(methodName);
			// Initialize CMS Signed Data Object
			CMSSignedData cmsSignedData = new CMSSignedData(message);
			// The certificate store is read from the message, so the signer's certificate must be
			// embedded; nothing outside the message is consulted.
			CertStore certs = cmsSignedData.getCertificatesAndCRLs("Collection", provider);
			// Get the signers; only the first one is verified
			Collection<SignerInformation> signers = cmsSignedData.getSignerInfos().getSigners();
			if (signers.isEmpty()) {
				throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_X509_CERT_READ);
			}

			// With several signers, the others are never checked, and the result depends on the
			// first one alone.
			SignerInformation signer = signers.iterator().next();

			LOG.debugDuringMethodFlow(methodName, "Verifying sign in kalkan: {}", signer.getSID().toString());

			Collection<? extends Certificate> certCollection = certs.getCertificates(signer.getSID());
			Iterator<? extends Certificate> certIterator = certCollection.iterator();
			// A signer whose certificate is not embedded is reported with the same message id as a
			// message with no signers at all.
			if (!certIterator.hasNext()) {
				throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_X509_CERT_READ);
			}
			X509Certificate cert = ((X509Certificate) certIterator.next());

			// A true result returns at once, so the end-of-method debug line is written only for
			// the false path.
			if (signer.verify(cert, provider)) {
				return true;
			}

			LOG.debugDuringMethodFlow(methodName, "Sign of signer {} is false", signer.getSID().toString());

			LOG.debugMethodEnds(methodName, false);
			return false;
		} catch (CMSException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_SIG_VERIFY_PKCS_CERT_STORE, e, e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_SIG_VERIFY_PKCS, e, e.getMessage());
		} catch (NoSuchProviderException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_SIG_VERIFY_PKCS, e, e.getMessage());
		} catch (CertStoreException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_SIG_VERIFY_PKCS_CERT_STORE, e, e.getMessage());
		} catch (CertificateExpiredException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_SIG_VERIFY_PKCS_CERT_EXPIRED, e, e.getMessage());
		} catch (CertificateNotYetValidException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_SIG_VERIFY_PKCS_CERT_NOT_YET_VALID, e, e.getMessage());
		}
	}
}
