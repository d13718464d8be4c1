/*
 * Implements OCSP revocation checks with the Kalkan provider on top of AbstractOcspService. A
 * request naming the certificate's issuer and serial is POSTed to the responder URL from the
 * provider's config, and the response must have SUCCESSFUL status. Its signature must verify
 * against the one certificate it embeds. That signer certificate is then handed to the verify
 * service for its own validation. checkRevocation refuses revoked or unknown entries and returns
 * the raw response, while requestOCSP reports the status of the matching entry instead of
 * throwing.
 */
package com.telvatra.crypto.impl.kalkan;

import com.telvatra.crypto.CryptoFactory;
import com.telvatra.crypto.impl.AbstractOcspService;
import com.telvatra.crypto.impl.VerifyServiceImpl;
import com.telvatra.crypto.model.CertificateStatus;
import com.telvatra.crypto.util.CertUtil;
import com.telvatra.crypto.util.SecurityConstants;
import com.telvatra.log.Logger;
import com.telvatra.utils.HttpUtils;
import com.telvatra.utils.exception.CryptoException;
import com.telvatra.utils.exception.CryptoExceptionKeyHolder;

import java.security.cert.X509Certificate;
import java.util.List;

import kz.gov.pki.kalkan.asn1.x509.KeyPurposeId;
import kz.gov.pki.kalkan.ocsp.BasicOCSPResp;
import kz.gov.pki.kalkan.ocsp.CertificateID;
import kz.gov.pki.kalkan.ocsp.OCSPReqGenerator;
import kz.gov.pki.kalkan.ocsp.OCSPResp;
import kz.gov.pki.kalkan.ocsp.OCSPRespStatus;
import kz.gov.pki.kalkan.ocsp.RevokedStatus;
import kz.gov.pki.kalkan.ocsp.SingleResp;
import kz.gov.pki.kalkan.ocsp.UnknownStatus;

public class OcspServiceImpl extends AbstractOcspService {

	private static final Logger LOG = Logger.getLogger(OcspServiceImpl.class);

	private static final String provider = SecurityConstants.KALKAN_PROVIDER;

	/**
	 * Standard OCSP request for the certificate; its issuer is read from the CA certificate file, or
	 * taken from the trusted roots when no file is given.
	 */
	@Override
	public byte[] createOcspRequest(final X509Certificate cert, final String caCertFile) throws CryptoException {
		try {
			// With no CA file, the issuer is taken from the trusted root whose entry matches the
			// certificate's authority identifier.
			X509Certificate issuer = caCertFile != null ? CertUtil.readCertificate(caCertFile, provider)
					: CertUtil.getRootDTOByAuthorityId(cert).getRootCertificate();
			OCSPReqGenerator generator = new OCSPReqGenerator();
			// The request identifies the certificate by SHA-1 hashes of the issuer together with
			// its serial number, and it holds exactly one such entry.
			generator.addRequest(new CertificateID(CertificateID.HASH_SHA1, issuer, cert.getSerialNumber(), provider));
			return generator.generate().getEncoded();
		} catch (CryptoException e) {
			// CryptoExceptions from reading the issuer pass through as they are, so only other
			// failures are wrapped under the request message id.
			throw e;
		} catch (Exception e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_OCSP_REQUEST, e, e.getMessage());
		}
	}

	/**
	 * Checks the response's signature with the certificate it carries and returns that
	 * certificate; a revoked or unknown certificate in the response is refused.
	 */
	@Override
	public X509Certificate parseResponse(final byte[] responseData) throws CryptoException {
		BasicOCSPResp response = readResponse(responseData);
		// Entry statuses are scanned before the signature is checked; a single revoked or unknown
		// entry anywhere in the response fails the whole call.
		for (SingleResp single : response.getResponses()) {
			if (single.getCertStatus() instanceof RevokedStatus) {
				throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERT_ALREADY_REVOKED);
			} else if (single.getCertStatus() instanceof UnknownStatus) {
				throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE);
			}
		}
		return verifyResponseSignature(response);
	}

	@Override
	public boolean hasKeyUsage(final X509Certificate cert) throws CryptoException {
		try {
			List<String> usages = cert.getExtendedKeyUsage();
			// A certificate without an extended key usage extension yields null here and so
			// returns false rather than throwing.
			return usages != null && usages.contains(KeyPurposeId.id_kp_OCSPSigning.getId());
		} catch (Exception e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_OCSP_REQUEST, e, e.getMessage());
		}
	}

	@Override
	public byte[] checkRevocation(final X509Certificate certificate) throws CryptoException {
		// The null CA file makes the issuer come from the trusted roots; parseResponse throws on
		// revoked or unknown entries, so reaching the next line means every entry was good.
		byte[] responseData = send(createOcspRequest(certificate, null));
		X509Certificate signerCert = parseResponse(responseData);
		((VerifyServiceImpl) CryptoFactory.getVerifyService()).verifyOcspCertificate(signerCert);
		return responseData;
	}

	@Override
	public CertificateStatus requestOCSP(final X509Certificate certificate, final String caCertFile) throws CryptoException {
		// Unlike checkRevocation, a revoked or unknown status does not throw here; it is recorded
		// in the returned status.
		BasicOCSPResp response = readResponse(send(createOcspRequest(certificate, caCertFile)));
		((VerifyServiceImpl) CryptoFactory.getVerifyService()).verifyOcspCertificate(verifyResponseSignature(response));
		CertificateStatus status = new CertificateStatus();
		for (SingleResp single : response.getResponses()) {
			// Only entries whose serial equals the certificate's are read. If several match, the
			// last one wins, and if none match, the status is returned without any fields set by
			// this loop.
			if (!certificate.getSerialNumber().equals(single.getCertID().getSerialNumber())) {
				continue;
			}
			status.setSerialNumber(single.getCertID().getSerialNumber());
			Object certStatus = single.getCertStatus();
			if (certStatus instanceof RevokedStatus) {
				status.setStatus(SecurityConstants.CERTIFICATE_STATUS_REVOKED);
				status.setRevokedDate(((RevokedStatus) certStatus).getRevocationTime());
				if (((RevokedStatus) certStatus).hasRevocationReason()) {
					// The reason is stored as the decimal text of its numeric code, and it stays
					// unset when the responder gave none.
					status.setRevocationReason(String.valueOf(((RevokedStatus) certStatus).getRevocationReason()));
				}
			} else {
				status.setStatus(certStatus instanceof UnknownStatus ? SecurityConstants.CERTIFICATE_STATUS_UNKNOWN : SecurityConstants.CERTIFICATE_STATUS_GOOD);
			}
		}
		return status;
	}

	/** POSTs the request to the configured OCSP responder. */
	private byte[] send(byte[] request) throws CryptoException {
		// The responder URL comes from the config of the crypto service registered under the
		// Kalkan provider name.
		String url = CryptoFactory.getCryptoService(provider).getConfig().getOcspUrl();
		LOG.debug("Sending OCSP request to {}", url);
		return HttpUtils.postToURL(url, "application/ocsp-request", request);
	}

	private static BasicOCSPResp readResponse(byte[] responseData) throws CryptoException {
		try {
			OCSPResp response = new OCSPResp(responseData);
			// Any non-SUCCESSFUL status is refused, and its numeric value goes into the error
			// text, e.g. "OCSP status=1".
			if (response.getStatus() != OCSPRespStatus.SUCCESSFUL) {
				throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_OCSP_REQUEST, "OCSP status=" + response.getStatus());
			}
			// A response object of another type fails this cast and is wrapped by the catch below.
			return (BasicOCSPResp) response.getResponseObject();
		} catch (CryptoException e) {
			throw e;
		} catch (Exception e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_OCSP_REQUEST, e, e.getMessage());
		}
	}

	private static X509Certificate verifyResponseSignature(BasicOCSPResp response) throws CryptoException {
		try {
			X509Certificate[] certs = response.getCerts(provider);
			// Exactly one embedded certificate is required; a responder that also sends its
			// issuer, giving two certificates, is refused.
			if (certs == null || certs.length != 1) {
				throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE, "No signing certificate");
			}
			// This only ties the response to the embedded certificate; the callers validate that
			// certificate through verifyOcspCertificate.
			if (!response.verify(certs[0].getPublicKey(), provider)) {
				throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_VERIFICATION_FAILED);
			}
			return certs[0];
		} catch (CryptoException e) {
			throw e;
		} catch (Exception e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_OCSP_REQUEST, e, e.getMessage());
		}
	}

}
