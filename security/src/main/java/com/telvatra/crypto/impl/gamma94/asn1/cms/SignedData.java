/*
 * Streamed model of CMS SignedData whose elements are built in declaration order and exposed as
 * typed shortcut fields. For building, prepare selects which optional parts are written. After
 * parsing, getCertificates turns the carried certificates into X509Certificate objects once and
 * keeps them. verify then checks each signer's signature over its authenticated attributes using a
 * certificate from that set.
 */
package com.telvatra.crypto.impl.gamma94.asn1.cms;

import com.telvatra.crypto.asn1.ASN1EncodeException;
import com.telvatra.crypto.asn1.ASN1ParseContext;
import com.telvatra.crypto.asn1.ASN1ParseException;
import com.telvatra.crypto.asn1.ASN1StreamedInput;
import com.telvatra.crypto.asn1.ASN1StreamedSequence;
import com.telvatra.crypto.asn1.ASN1StreamedStruct;
import com.telvatra.crypto.asn1.cms.CertificateRevocationLists;
import com.telvatra.crypto.asn1.cms.SignedDataVersion;
import com.telvatra.crypto.util.KeyStoreUtil;
import com.telvatra.crypto.util.SecurityConstants;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * SEQUENCE {
 * 		version SignedDataVersion,
 * 		digestAlgorithms DigestAlgorithmIdentifiers,
 * 		contentInfo ContentInfoData,
 *		[0] CertificateSet OPTIONAL,
 *		[1] CertificateRevocationLists OPTIONAL,
 *		signerInfos SignerInfoSet }
 */
public class SignedData extends ASN1StreamedSequence {
	/**
	 * Shortcut fields for list indices 0 to 5; the casts in the constructor depend on fillList
	 * keeping this order.
	 */
	public final SignedDataVersion version;
	public final DigestAlgorithmIdentifiers digestIds;
	public final ContentInfoData data;
	public final CertificateSet certSet;
	public final CertificateRevocationLists certRevocationLists;
	public final SignerInfoSet signerInfoSet;

	/**
	 * Cache filled on the first getCertificates call and never cleared.
	 */
	private X509Certificate[] certs = null;

	public SignedData() {
		this(true);
	}

	/**
	 * After all shortcuts are set, digestIds receives this object as its parent.
	 */
	public SignedData(boolean checkSignature) {
		super(fillList(checkSignature));

		// init shortcuts
		version = (SignedDataVersion) list.get(0).encodable;
		digestIds = (DigestAlgorithmIdentifiers) list.get(1).encodable;
		data = (ContentInfoData) list.get(2).encodable;
		certSet = (CertificateSet) list.get(3).encodable;
		certRevocationLists = (CertificateRevocationLists) list.get(4).encodable;
		signerInfoSet = (SignerInfoSet) list.get(5).encodable;

		// back reference
		digestIds.parent = this;
	}

	/**
	 * The certificates and revocation lists are optional and implicitly tagged [0] and [1].
	 */
	private static StructElement[] fillList(boolean checkSignature) {
		StructElement[] res = {
				StructElement.required(new SignedDataVersion()),
				StructElement.required(new DigestAlgorithmIdentifiers(checkSignature)),
				StructElement.required(new ContentInfoData()),
				StructElement.optionalContextSpecificImplicit(new CertificateSet(), 0),
				StructElement.optionalContextSpecificImplicit(new CertificateRevocationLists(), 1),
				StructElement.required(new SignerInfoSet())
		};
		return res;
	}

	@Override
	protected void copyChildren(ASN1StreamedStruct ref, ASN1StreamedInput.ASN1Element el, ASN1ParseContext context)
			throws ASN1ParseException {
		// children are not copied
	}

	/**
	 * Called before encoding so that the certificate set is written and the revocation lists are
	 * omitted.
	 */
	public void prepare() {
		list.get(3).present = true;
		list.get(4).present = false;
	}

	public X509Certificate[] getCertificates() throws CertificateException, NoSuchProviderException, IOException {
		if (certs == null) {
			CertificateChoice[] items = certSet.getItems();

			X509Certificate[] res = new X509Certificate[items.length];
			for (int i = 0; i < res.length; i++) {
				CertificateChoice choice = items[i];
				Certificate certData = choice.getCertificate();
				// Each choice is restored to a certificate, keeping message order.
				res[i] = certData.restore();
			}

			certs = res;
		}

		// The cached array itself is returned, so changes made by a caller show up in later calls.
		return certs;
	}

	public boolean verify()
			throws CertificateException, NoSuchProviderException, IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException {
		// A message without signers, or with a signer whose certificate it does not hold, is
		// not verified.
		X509Certificate[] certs = getCertificates();
		// Zero signers is treated as a failure, not as a vacuous success.
		if (signerInfoSet.getItems().length == 0) {
			return false;
		}
		for (SignerInfo signerInfo : signerInfoSet.getItems()) {
			// A signer whose certificate is missing from the message fails the check.
			X509Certificate cert = signerInfo.findCertificate(certs);
			if (cert == null) {
				return false;
			}

			String publicKeyAlgorithm = cert.getPublicKey().getAlgorithm();
			
			final String sigAlgAlias;
			// The signature algorithm alias follows the key type; a key that is neither GOST nor
			// RSA throws instead of returning false.
			if (KeyStoreUtil.isGOSTKeyAlgorithm(publicKeyAlgorithm)) {
				sigAlgAlias = SecurityConstants.GOST3410;
			}
			else if (KeyStoreUtil.isRSAKeyAlgorithm(publicKeyAlgorithm)) {
				sigAlgAlias = SecurityConstants.RSA;
			}
			else {
				throw new ASN1EncodeException("unsupported public key algorithm");
			}
			
			// Every signer must pass; the first failure ends the check.
			boolean signatureValid = signerInfo.verifyAttributesSignature(cert, sigAlgAlias);
			if (!signatureValid) {
				return false;
			}
		}
		return true;
	}
}
