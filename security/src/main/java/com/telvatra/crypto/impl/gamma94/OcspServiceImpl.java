/*
 * Builds OCSP requests for an X.509 certificate with the Gamma GOST 94 ASN.1 classes, sends them
 * through an LDAP delegate, and decodes, verifies and reads the responses. There are two paths. On
 * the first, checkRevocation builds a request without a nonce through createOcspRequest and sends
 * it with queryOcsp. parseResponse then rejects any revoked or unknown entry and checks the
 * signature against the single embedded certificate, and getCertificateStatus requires an entry
 * for the serial number. On the second, requestOCSP builds a request with a random nonce through
 * generateRequest and sends it with extendedOperation. verifyResponseSignature checks the
 * signature and nonce, and getCertificateStatus returns revoked or unknown as a status object
 * instead of throwing. Both paths share buildCertId, readCertificateList and checkSignature, and
 * each passes the signer certificate to the verify service.
 */
package com.telvatra.crypto.impl.gamma94;

import com.telvatra.crypto.CryptoFactory;
import com.telvatra.crypto.api.LdapServletDelegate;
import com.telvatra.crypto.config.VerifyXmlConfig;
import com.telvatra.crypto.impl.AbstractOcspService;
import com.telvatra.crypto.impl.VerifyServiceImpl;
import com.telvatra.crypto.model.CertificateStatus;
import com.telvatra.crypto.util.CertUtil;
import com.telvatra.crypto.util.KeyStoreUtil;
import com.telvatra.crypto.util.SecurityConstants;
import com.telvatra.log.Logger;
import com.telvatra.utils.exception.CryptoException;
import com.telvatra.utils.exception.CryptoExceptionKeyHolder;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import kz.gamma.gost94.asn1.ASN1Encodable;
import kz.gamma.gost94.asn1.ASN1InputStream;
import kz.gamma.gost94.asn1.ASN1OctetString;
import kz.gamma.gost94.asn1.ASN1Sequence;
import kz.gamma.gost94.asn1.DERBitString;
import kz.gamma.gost94.asn1.DERIA5String;
import kz.gamma.gost94.asn1.DERInteger;
import kz.gamma.gost94.asn1.DERNull;
import kz.gamma.gost94.asn1.DERObjectIdentifier;
import kz.gamma.gost94.asn1.DEROctetString;
import kz.gamma.gost94.asn1.DERSequence;
import kz.gamma.gost94.asn1.ocsp.BasicOCSPResponse;
import kz.gamma.gost94.asn1.ocsp.CertID;
import kz.gamma.gost94.asn1.ocsp.CertStatus;
import kz.gamma.gost94.asn1.ocsp.OCSPObjectIdentifiers;
import kz.gamma.gost94.asn1.ocsp.OCSPRequest;
import kz.gamma.gost94.asn1.ocsp.OCSPResponse;
import kz.gamma.gost94.asn1.ocsp.OCSPResponseStatus;
import kz.gamma.gost94.asn1.ocsp.Request;
import kz.gamma.gost94.asn1.ocsp.ResponseBytes;
import kz.gamma.gost94.asn1.ocsp.ResponseData;
import kz.gamma.gost94.asn1.ocsp.RevokedInfo;
import kz.gamma.gost94.asn1.ocsp.SingleResponse;
import kz.gamma.gost94.asn1.ocsp.TBSRequest;
import kz.gamma.gost94.asn1.x509.AlgorithmIdentifier;
import kz.gamma.gost94.asn1.x509.GeneralName;
import kz.gamma.gost94.asn1.x509.KeyPurposeId;
import kz.gamma.gost94.asn1.x509.X509Extension;
import kz.gamma.gost94.asn1.x509.X509Extensions;

/**
 * The status constants below are compared with the tag number of the CertStatus choice in each
 * single response, read through getTagNo: 0 is good, 1 is revoked and 2 is unknown.
 */
public class OcspServiceImpl extends AbstractOcspService {

	private static final Logger LOG = Logger.getLogger(OcspServiceImpl.class);

	// todo: move to constants
	/**
	 * Status key
	 * Значение "0" означает что сертификат активен.
	 */
	public static final int CERTIFICATE_STATUS_ACTIVE = 0;

	/**
	 * Значение "1" - означает что сертификат отозван.
	 */
	public static final int CERTIFICATE_STATUS_REVOKED = 1;

	/**
	 * Значение "2" означает что статус сертификата неизвестен.
	 */
	public static final int CERTIFICATE_STATUS_UNKNOWN = 2;

	/** СертЭкс хэш идентификатор. */
	private static final String CERTEX_CUSTOM_OCSP_HASH_ALGORITHM =
			"1.3.6.1.4.1.6801.1.1.1";

	/**
	 * Создание запроса ocsp
	 */
	@Override
	public byte[] createOcspRequest(X509Certificate cert, String requestorName)
			throws CryptoException {
		// Encodes an unsigned request with one entry and no request extensions, so the response
		// carries no nonce to match. An IOException from encoding is rethrown as a CryptoException
		// under the OCSP request key.
		try {
			CertID certId = buildCertId(cert);

			// single OCSP request
			Request req = new Request(certId, null);

			// just a single request supported
			ASN1Sequence seq = new DERSequence(new ASN1Encodable[] {req});

			// The requestor goes out as a URI general name of the name's ASCII bytes. A null
			// requestorName fails with a NullPointerException, which the IOException catch below
			// does not wrap.
			GeneralName requestor =
					new GeneralName(GeneralName.uniformResourceIdentifier, new DERIA5String(requestorName.getBytes("ASCII")));

			TBSRequest tbs = new TBSRequest(requestor, seq, null/*ext*/);

			OCSPRequest res = new OCSPRequest(tbs, null /*optional signature*/);
			return res.getEncoded();
		} catch (IOException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_OCSP_REQUEST, e, e.getMessage());
		}
	}

	/**
	 * Разбор ответа из ldap сервера.
	 */
	@Override
	public X509Certificate parseResponse(byte[] data) throws CryptoException
	{
		// Accepts only a successful basic response and only logs its extensions. It throws on the
		// first single response that is not good and requires exactly one embedded certificate,
		// then returns that certificate after the signature over the response data checks out
		// against it. Serial numbers are not compared here; checkRevocation does that afterwards
		// through getCertificateStatus.
		LOG.debug("parseOcspResponse started");
		X509Certificate res;

		try
		{
			ASN1InputStream respStream = new ASN1InputStream(data);
			// The cast assumes the top-level object is a sequence; any other object raises
			// ClassCastException, which is not an IOException and leaves this method unwrapped.
			ASN1Sequence respSeq = (ASN1Sequence) respStream.readObject();
			OCSPResponse resp = new OCSPResponse(respSeq);

			BigInteger statusBig = resp.getResponseStatus().getValue();
			int status = statusBig.intValue();
			LOG.debug("certificate status:" + status);

			// only a successful response status (0) is accepted
			if(status != OCSPResponseStatus.SUCCESSFUL){
				throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_OCSP_REQUEST, "OCSP status="+ status);
			}

			ResponseBytes respBytes = resp.getResponseBytes();
			DERObjectIdentifier respTypeId = respBytes.getResponseType();
			if(!OCSPObjectIdentifiers.id_pkix_ocsp_basic.equals(respTypeId)){
				throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_GENERAL_ERROR, "Unexpected respTypeId=" + respTypeId);
			}

			LOG.debug("id_pkix_ocsp_basic");

			ASN1OctetString responseDataOctetString = respBytes.getResponse();

			// The response field is an octet string that wraps a DER-encoded BasicOCSPResponse, so
			// it has to be decoded a second time.
			ASN1InputStream responseDataStream = new ASN1InputStream(responseDataOctetString.getOctetStream());
			ASN1Sequence responseDataSequence = (ASN1Sequence)responseDataStream.readObject();
			BasicOCSPResponse basicResponse = new BasicOCSPResponse(responseDataSequence);

			ResponseData responseData = basicResponse.getTbsResponseData();

			// enumerating extensions
			X509Extensions responseExtensions = responseData.getResponseExtensions();
			// No extension changes the result. A nonce is only logged as a warning, because
			// createOcspRequest sends none to compare it with.
			if(responseExtensions!=null){

				Enumeration responseExtensionsEnum = responseExtensions.oids();
				while(responseExtensionsEnum.hasMoreElements())
				{
					DERObjectIdentifier responseExtensionsOid = (DERObjectIdentifier)responseExtensionsEnum.nextElement();
					X509Extension responseExtension = responseExtensions.getExtension(responseExtensionsOid);
					ASN1OctetString responseExtensionOctetString = responseExtension.getValue();
					byte[] responseExtensionBytes = responseExtensionOctetString.getOctets();

					if (OCSPObjectIdentifiers.id_pkix_ocsp_nonce.equals(responseExtensionsOid))
					{
						LOG.debug("id_pkix_ocsp_nonce");
						BigInteger nonce = new BigInteger(responseExtensionBytes);
						LOG.warn("unexpected nonce extension. nonce="+nonce);
					}
					else
					{
						LOG.warn("Unsupported extension oid=" + responseExtensionsOid);
					}
				}
			}

			// enumerating responses
			ASN1Sequence responsesSequence = responseData.getResponses();
			// Every entry must be good. For example, a response with two entries, the first good
			// and the second revoked, fails on the second, so a multi-entry response passes only
			// when all of its entries are good.
			for(Enumeration responsesEnum=responsesSequence.getObjects(); responsesEnum.hasMoreElements();)
			{
				DERSequence responseSequence= (DERSequence)responsesEnum.nextElement();
				SingleResponse response = new SingleResponse(responseSequence);
				CertStatus certStatus = response.getCertStatus();

				int statusTag = certStatus.getTagNo();
				switch(statusTag)
				{
					case CERTIFICATE_STATUS_ACTIVE:
						LOG.debug("OCSP certifcate status: Active");
						break;
					// Revoked throws under the already-revoked key and unknown under the
					// certificate key, so callers can tell the two apart by message key.
					case CERTIFICATE_STATUS_REVOKED:
						LOG.debug("OCSP certifcate status: Revoked");
						throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERT_ALREADY_REVOKED);
					case CERTIFICATE_STATUS_UNKNOWN:
						LOG.debug("OCSP certifcate status: Unknown");
						throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE);
					default:
						throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_GENERAL_ERROR, "Unexpected statusTag=" + statusTag);
				}
			}

			// getting signing certificate
			LOG.debug("Enumerating certificates...");
			ASN1Sequence certsSequence = basicResponse.getCerts();
			List<X509Certificate> certsList = readCertificateList(certsSequence);
			// Exactly one certificate is required. An absent certs field becomes an empty list in
			// readCertificateList and fails here like a response carrying two or more
			// certificates; the one certificate is taken as the signer.
			if(certsList.size() != 1){
				throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE, "No signing certificate");
			}else{
				res = certsList.get(0);
			}

			// verifying signature
			String signatureAlgorithm = basicResponse.getSignatureAlgorithm().getObjectId().getId();
			LOG.debug("signatureAlgorithm=" + signatureAlgorithm);
			DERBitString signatureBitString = basicResponse.getSignature();
			byte[] signature = signatureBitString.getBytes();
			// The signature covers the DER encoding of tbsResponseData. That encoding is rebuilt
			// from the parsed object and checked together with the raw signature bits and the
			// algorithm OID taken from the response.
			byte[] signedData = basicResponse.getTbsResponseData().getEncoded();
			boolean signatureVerified = checkSignature(signedData, signature, signatureAlgorithm, res);
			if(!signatureVerified){
				throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_VERIFICATION_FAILED);
			}
		} catch (IOException ex) {
			// Only IOException is wrapped here; the CryptoExceptions thrown above pass through
			// with their own message keys.
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_OCSP_REQUEST, ex, ex.getMessage());
		}finally {
			LOG.debug("parseOcspResponse finished");
		}
		return res;
	}

	/**
	 * Identifies cert by four fields. The algorithm field holds the custom OID with NULL
	 * parameters. The issuer name field holds the ASCII bytes of the issuer's distinguished name
	 * string as given by getName, and the issuer key field holds the authority key identifier data
	 * from service. The last field is the certificate's serial number. Both request builders use
	 * this, so both request kinds identify a certificate the same way.
	 */
	private CertID buildCertId(X509Certificate cert) throws IOException
	{
		// Forming request. Certifcate status request
		AlgorithmIdentifier algId = new AlgorithmIdentifier(new DERObjectIdentifier(CERTEX_CUSTOM_OCSP_HASH_ALGORITHM),
				DERNull.INSTANCE);

		String issuerName = cert.getIssuerX500Principal().getName();
		// String.getBytes turns characters that ASCII cannot encode into '?' bytes, so two issuer
		// names that differ only in such characters yield the same bytes.
		byte[] issuerNameData = issuerName.getBytes("ASCII"); // todo: what charset should be used?
		ASN1OctetString issuerNameHash  = new DEROctetString(issuerNameData);
		byte[] issuerKeyData = service.getAuthorityKeyIdData(cert);
		ASN1OctetString issuerKeyHash  = new DEROctetString(issuerKeyData);
		// This serial is what getCertificateStatus later matches against the serial in each
		// response entry.
		DERInteger serialNumber = new DERInteger(cert.getSerialNumber());
		return new CertID(algId, issuerNameHash, issuerKeyHash, serialNumber);
	}

	/**
	 * Verifies signatureData over signedData with cert's public key and the given algorithm OID
	 * through the Gamma provider. It returns false instead of throwing on a mismatch, and both
	 * callers turn false into a verification-failed exception.
	 */
	private boolean checkSignature(byte[] signedData, byte[] signatureData, String signatureAlgorithm, X509Certificate cert) throws CryptoException
	{
		LOG.debug("checkSignature started.signedDataLen=" + signedData.length + ",signatureLen=" + signatureData.length
				+ ",signatureAlgorithm="+signatureAlgorithm);
		boolean res = KeyStoreUtil.checkSignature(signatureAlgorithm, cert.getPublicKey(), signedData, signatureData, SecurityConstants.GAMMATECH_PROVIDER);
		LOG.debug("checkSignature finished. res=" + res);
		return res;
	}

	/**
	 * Re-encodes each element of the certs sequence and parses it with the Gamma provider, keeping
	 * the sequence order. A null sequence gives an empty list, which the callers treat as having
	 * no signer.
	 */
	private List<X509Certificate> readCertificateList(ASN1Sequence seq) throws CryptoException
	{
		List<X509Certificate> res = new ArrayList<X509Certificate>();
		if(seq!=null){
			for(Enumeration certsEnum=seq.getObjects(); certsEnum.hasMoreElements();)
			{
				ASN1Sequence certSequence = (ASN1Sequence)certsEnum.nextElement();
				byte[] certEncoded;
				try {
					certEncoded = certSequence.getEncoded();
				} catch (IOException e) {
					throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_X509_CERT_READ);
				}
				X509Certificate cert = CertUtil.readCertificate(certEncoded, SecurityConstants.GAMMATECH_PROVIDER);
				res.add(cert);
			}
		}
		return res;
	}

	/**
	 * Проверка использования разрешения по совпадение ключа. Разрешение указано в сертификате и имеет
	 * наименование KeyPurposeId.id_kp_OCSPSigning, определяющий использование протокола OCSP по сертификату.
	 * Разрешениe проверяется для определения возможности проверки отозван ли сертификат или нет непосредственно из
	 * сетификата.
	 *
	 * @param cert Сертификат, который проверяется.
	 * @return boolean Результат проверки. True если проверка успешно прошла. False - в противному случае.
	 *
	 * @throws CryptoException Если какая - нибудь ошибка упала.
	 */
	@Override
	public boolean hasKeyUsage(X509Certificate cert) throws CryptoException {
		// Returns true only when the extended key usage list contains the OCSP signing purpose
		// OID. A certificate without that extension has a null list and gives false. A malformed
		// extension raises CertificateParsingException, which is rethrown as a CryptoException.
		LOG.debug("hasOcspKeyUsage started");
		try {
			boolean res = false;
			String searchingId = KeyPurposeId.id_kp_OCSPSigning.getId();
			List<String> extendedKeyUsageList = cert.getExtendedKeyUsage();

			if (extendedKeyUsageList != null) {
				for(String extendedKeyUsage : extendedKeyUsageList) {
					if (searchingId.equals(extendedKeyUsage)) {
						LOG.debug("required key usage found =" + extendedKeyUsage);
						res = true;
						break;
					}
				}
			}
			LOG.debug("hasOcspKeyUsage finished. res=" + res);
			return res;
		} catch (CertificateParsingException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_OCSP_REQUEST, e, e.getMessage());
		}
	}

	/**
	 * Проверка отзыва сертификата по данным <code>certificate</code>
	 * @throws CryptoException
	 * @param certificate <code>X509Certificate</code> сертификат для проверки
	 */
	@Override
	public byte[] checkRevocation(X509Certificate certificate) throws CryptoException {
		// Runs the no-nonce path and returns the raw response bytes. Every exception, including
		// the revoked, unknown, signature and signer-verification failures, is logged and
		// rewrapped under the LDAP request key, so callers see that one key for every failure
		// here.
		try{
			LOG.debug("useOcsp set. starting check");
			VerifyXmlConfig config = service.getConfig();
			// A new delegate is requested on each call with the configured servlet URL, provider
			// name, connection timeout and retry count.
			LdapServletDelegate ldapDelegate = CryptoFactory.getLdapDelegate().getInstance(
					config.getLdapServletUrl(),
					service.getProvider().name(),
					config.getConnectionTimeout(),
					config.getRetryCount());
			byte[] requestData = createOcspRequest(certificate, OCSP_REQUESTOR_NAME); // todo: make normal requestor name
			byte[] responseData = ldapDelegate.queryOcsp(requestData);
			// The returned certificate is the response signer. In the next step the same bytes are
			// decoded again, and the result of getCertificateStatus is discarded; the call is kept
			// only for its exception.
			X509Certificate signerCert = parseResponse(responseData);
			// The answer must hold the status of the certificate asked about.
			getCertificateStatus(getOCSPResponseFromByteArray(responseData), certificate.getSerialNumber());
			// verify signer certificate
			((VerifyServiceImpl) CryptoFactory.getVerifyService()).verifyOcspCertificate(signerCert);

			return responseData;
		}
		catch(Exception ex){
			LOG.error("Failed to check revocation certificate on ldap server", ex);
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_LDAP_REQUEST, ex, ex.getMessage());
		}
	}

	/**
	 * Runs the nonce path against certexLdapUrl and returns the status of certificate, with
	 * revoked and unknown given as values rather than thrown. Any exception is rewrapped under the
	 * general error key.
	 */
	@Override
	public CertificateStatus requestOCSP(X509Certificate certificate, String certexLdapUrl) throws CryptoException {
		try
		{
			// Here the requestor name is the issuer's distinguished name string, sent as a URI
			// general name.
			OCSPRequest ocspRequest = generateRequest(certificate, certificate.getIssuerX500Principal().getName());
			byte[] reqData = ocspRequest.getEncoded();
			byte[] response = CryptoFactory.getLdapDelegate().extendedOperation(reqData, SecurityConstants.CERTEX_OCSP_SERVICE, certexLdapUrl);
			OCSPResponse ocspResponse = getOCSPResponseFromByteArray(response);
			// A null signer comes back for a non-successful or non-basic response, and signer
			// verification is then skipped. getCertificateStatus then fails for those same
			// responses, so a status is returned only after the signature check has passed.
			X509Certificate signerCert = verifyResponseSignature(ocspResponse, ocspRequest.getTbsRequest().getRequestExtensions());
			if (signerCert != null)
			{
				// verify signer certificate
				((VerifyServiceImpl) CryptoFactory.getVerifyService()).verifyOcspCertificate(signerCert);
			}
			return getCertificateStatus(ocspResponse, certificate.getSerialNumber());
		}
		catch (Exception e)
		{
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_GENERAL_ERROR, e, e.getMessage());
		}
	}

	/**
	 * Unlike parseResponse, this ignores the status of each entry. It checks only the signature,
	 * the one-certificate rule and the nonce, and returns the signer certificate.
	 */
	private X509Certificate verifyResponseSignature(OCSPResponse ocspResponse, X509Extensions requestExtensions) throws IOException, CryptoException
	{
		// This returns null instead of throwing; the caller leaves the rejection to
		// getCertificateStatus.
		if (ocspResponse.getResponseStatus().getValue().intValue() != OCSPResponseStatus.SUCCESSFUL)
		{
			return null;
		}
		ResponseBytes respBytes = ocspResponse.getResponseBytes();
		if (respBytes == null || !OCSPObjectIdentifiers.id_pkix_ocsp_basic.equals(respBytes.getResponseType()))
		{
			return null;
		}
		// As in parseResponse, the octet string holds a second DER object, the BasicOCSPResponse.
		ASN1InputStream responseDataStream = new ASN1InputStream(respBytes.getResponse().getOctetStream());
		BasicOCSPResponse basicResponse = new BasicOCSPResponse((ASN1Sequence) responseDataStream.readObject());

		List<X509Certificate> certsList = readCertificateList(basicResponse.getCerts());
		if (certsList.size() != 1)
		{
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE, "No signing certificate");
		}
		X509Certificate signerCert = certsList.get(0);

		String signatureAlgorithm = basicResponse.getSignatureAlgorithm().getObjectId().getId();
		byte[] signature = basicResponse.getSignature().getBytes();
		byte[] signedData = basicResponse.getTbsResponseData().getEncoded();
		if (!checkSignature(signedData, signature, signatureAlgorithm, signerCert))
		{
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_VERIFICATION_FAILED);
		}
		// A response that carries a nonce must carry the one of this request, so that an older
		// answer is not taken for a fresh one.
		X509Extensions responseExtensions = basicResponse.getTbsResponseData().getResponseExtensions();
		// A response with no extensions, or with no nonce among them, passes this check.
		X509Extension responseNonce = responseExtensions == null ? null : responseExtensions.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		// The two octet-string values holding the nonce bytes are compared. generateRequest always
		// adds a nonce, so on the requestOCSP path the request-side lookup finds one.
		if (responseNonce != null && !responseNonce.getValue().equals(requestExtensions.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce).getValue()))
		{
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_VERIFICATION_FAILED);
		}
		return signerCert;
	}

	/**
	 * Builds the same single-entry request as createOcspRequest but adds a nonce extension. It
	 * returns the request object unencoded so that requestOCSP can read the nonce back from
	 * getTbsRequest when checking the response.
	 */
	public OCSPRequest generateRequest(X509Certificate cert, String requestor) throws CryptoException
	{
		try
		{
			CertID certId = buildCertId(cert);

			// single OCSP request
			Request req = new Request(certId, null);

			// just a single request supported
			ASN1Sequence seq = new DERSequence(new ASN1Encodable[] {req});

			GeneralName requestorName =
					new GeneralName(GeneralName.uniformResourceIdentifier, new DERIA5String(requestor.getBytes("ASCII")));

			X509Extensions nonceExtensions = createNonceExtensions();

			TBSRequest tbs = new TBSRequest(requestorName, seq, nonceExtensions);

			return new OCSPRequest(tbs, null /*optional signature*/);
		} catch (IOException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_OCSP_REQUEST, e, e.getMessage());
		}
	}

	private static X509Extensions createNonceExtensions()
	{
		// 64 random bits give a non-negative value below 2^64. toByteArray adds a leading zero
		// byte when the top bit is set, making 9 bytes, and gives fewer than 8 bytes when the high
		// bits are zero.
		BigInteger nonce = new BigInteger(64, new SecureRandom());

		Vector<DERObjectIdentifier> oids = new Vector<DERObjectIdentifier>();
		Vector<X509Extension> values = new Vector<X509Extension>();

		oids.add(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		// The extension is marked non-critical, and its octet string holds the nonce bytes that
		// verifyResponseSignature compares.
		values.add(new X509Extension(false, new DEROctetString(nonce.toByteArray())));

		// The two vectors are parallel: the OID at each index names the extension at the same
		// index.
		return new X509Extensions(oids, values);
	}

	/**
	 * Decodes the outer response structure for both paths and rethrows an IOException under the
	 * OCSP request key.
	 */
	public static OCSPResponse getOCSPResponseFromByteArray(byte[] respData) throws CryptoException
	{
		try
		{
			ASN1InputStream respStream = new ASN1InputStream(respData);
			ASN1Sequence respSeq = (ASN1Sequence) respStream.readObject();
			return new OCSPResponse(respSeq);
		}
		catch (IOException e)
		{
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_OCSP_REQUEST, e);
		}
	}

	/**
	 * Requires a successful basic response and reads only the entries whose CertID serial equals
	 * serialNumber, ignoring all others; if several match, the last one sets the status. The
	 * signature is not checked here, so callers run parseResponse or verifyResponseSignature
	 * before trusting the result.
	 */
	public static CertificateStatus getCertificateStatus(OCSPResponse ocspResponse, BigInteger serialNumber)
			throws IOException, CryptoException
	{
		BigInteger statusBig = ocspResponse.getResponseStatus().getValue();
		int status = statusBig.intValue();

		CertificateStatus certificateStatus = new CertificateStatus();

		if (status == OCSPResponseStatus.SUCCESSFUL)
		{
			ResponseBytes respBytes = ocspResponse.getResponseBytes();
			DERObjectIdentifier respTypeId = respBytes.getResponseType();

			if (OCSPObjectIdentifiers.id_pkix_ocsp_basic.equals(respTypeId))
			{
				ASN1OctetString responseDataOctetString = respBytes.getResponse();

				ASN1InputStream responseDataStream = new ASN1InputStream(responseDataOctetString.getOctetStream());
				ASN1Sequence responseDataSequence = (ASN1Sequence) responseDataStream.readObject();
				BasicOCSPResponse basicResponse = new BasicOCSPResponse(responseDataSequence);

				ResponseData responseData = basicResponse.getTbsResponseData();

				// enumerating responses
				ASN1Sequence responsesSequence = responseData.getResponses();
				for (Enumeration responsesEnum = responsesSequence.getObjects(); responsesEnum.hasMoreElements(); )
				{
					DERSequence responseSequence = (DERSequence) responsesEnum.nextElement();
					SingleResponse response = new SingleResponse(responseSequence);
					CertStatus certStatus = response.getCertStatus();

					int statusTag = certStatus.getTagNo();
					BigInteger serNum = response.getCertID().getSerialNumber().getValue();

					// For serialNumber 1000 and entries for 999 and 1000, only the second entry is
					// read. A response that holds only 999 leaves the status null, and the check
					// after the loop throws.
					if (serNum.equals(serialNumber))
					{
						certificateStatus.setSerialNumber(serNum);
						switch (statusTag)
						{
							case CERTIFICATE_STATUS_ACTIVE:
								certificateStatus.setStatus(SecurityConstants.CERTIFICATE_STATUS_GOOD);
								break;
							case CERTIFICATE_STATUS_REVOKED:
								certificateStatus.setStatus(SecurityConstants.CERTIFICATE_STATUS_REVOKED);
								// The revoked choice wraps a RevokedInfo structure; its tagged
								// content is read as a sequence to reach the revocation time and
								// the optional reason.
								RevokedInfo revokedInfo = new RevokedInfo(ASN1Sequence.getInstance(certStatus.getStatus().getDERObject()));
								try
								{
									// The revocation time is parsed into a Date, and a
									// ParseException from that step is rethrown under the OCSP
									// request key.
									certificateStatus.setRevokedDate(revokedInfo.getRevocationTime().getDate());
								}
								catch (ParseException e)
								{
									throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_OCSP_REQUEST, e, e.getMessage());
								}
								// the revocation reason is optional in the response
								if (revokedInfo.getRevocationReason() != null)
								{
									certificateStatus.setRevocationReason(revokedInfo.getRevocationReason().toString());
								}
								break;
							case CERTIFICATE_STATUS_UNKNOWN:
								certificateStatus.setStatus(SecurityConstants.CERTIFICATE_STATUS_UNKNOWN);
								break;
							default:
								LOG.debug("Unexpected statusTag = " + statusTag);
								// This case is reached only for an entry with a matching serial;
								// an unexpected tag on another certificate's entry is ignored.
								throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_OCSP_REQUEST, "Unexpected statusTag = " + statusTag);
						}
					}
				}
			}
			else
			{
				LOG.debug("Unexpedted respTypeId = " + respTypeId);
				throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_OCSP_REQUEST, "Unexpedted respTypeId = " + respTypeId);
			}
		}
		else
		{
			LOG.debug("Request returns status = " + status);
			// The numeric response status goes into the message so that a failed request can be
			// told apart in logs.
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_OCSP_REQUEST, "Request returns status = " + status);
		}
		// An answer without an entry for the serial number gives no status for it.
		if (certificateStatus.getStatus() == null)
		{
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_OCSP_REQUEST, "No status for serial number " + serialNumber);
		}

		return certificateStatus;
	}
}
