/*
 * A CMS SignedData SEQUENCE: version, digest algorithms, content, optional implicit [0]
 * certificates, optional implicit [1] CRLs, and signer infos. The constructor aliases its fields
 * to list elements by index and links digestIds back to this object, so digests can hook into the
 * content stream. Certificates are decoded once and cached. verify checks each signer's attribute
 * signature against the signer's certificate.
 */
package com.telvatra.crypto.impl.kalkan.asn1.cms;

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

public class SignedData extends ASN1StreamedSequence {
	public final SignedDataVersion version;
	public final DigestAlgorithmIdentifiers digestIds;
	public final ContentInfoData data;
	public final CertificateSet certSet;
	public final CertificateRevocationLists certRevocationLists;
	public final SignerInfoSet signerInfoSet;
	/**
	 * Null until getCertificates first runs; after that it is never refreshed, even if certSet
	 * changes.
	 */
	private X509Certificate[] certs = null;

	public SignedData() {
		this(true);
	}

	public SignedData(boolean checkSignature) {
		super(fillList(checkSignature));
		version = (SignedDataVersion) list.get(0).encodable;
		digestIds = (DigestAlgorithmIdentifiers) list.get(1).encodable;
		data = (ContentInfoData) list.get(2).encodable;
		certSet = (CertificateSet) list.get(3).encodable;
		certRevocationLists = (CertificateRevocationLists) list.get(4).encodable;
		signerInfoSet = (SignerInfoSet) list.get(5).encodable;
		// Must happen here, before any parsing or setIds call, because both reach
		// data.data.multiOutputStream through parent.
		digestIds.parent = this;
	}

	private static StructElement[] fillList(boolean checkSignature) {
		StructElement[] res = { StructElement.required(new SignedDataVersion()),
				StructElement.required(new DigestAlgorithmIdentifiers(
						checkSignature)),
				StructElement.required(new ContentInfoData()),
				StructElement.optionalContextSpecificImplicit(new CertificateSet(), 0),
				StructElement.optionalContextSpecificImplicit(
						new CertificateRevocationLists(), 1),
				StructElement.required(new SignerInfoSet()), };
		return res;
	}

	@Override
	protected void copyChildren(ASN1StreamedStruct ref,
			ASN1StreamedInput.ASN1Element el, ASN1ParseContext context)
			throws ASN1ParseException {
	}

	/**
	 * Indices 3 and 4 are the certificate set and the CRL list in fillList order, so building
	 * writes certificates and omits CRLs.
	 */
	public void prepare() {
		list.get(3).present = true;
		list.get(4).present = false;
	}

	public X509Certificate[] getCertificates() throws CertificateException,
			NoSuchProviderException, IOException {
		if (certs == null) {
			CertificateChoice[] items = certSet.getItems();
			X509Certificate[] res = new X509Certificate[items.length];
			for (int i = 0; i < res.length; i++) {
				CertificateChoice choice = items[i];
				Certificate certData = choice.getCertificate();
				res[i] = certData.restore();
			}
			certs = res;
		}
		return certs;
	}

	/**
	 * Chooses the signature algorithm alias from the signer certificate's key algorithm. An ECGOST
	 * key selects ECGOST34310, an RSA key selects RSA, and any other algorithm throws. The first
	 * signer whose attribute signature fails ends the check with false.
	 */
	public boolean verify() throws CertificateException,
			NoSuchProviderException, IOException, InvalidKeyException,
			NoSuchAlgorithmException, SignatureException {
		X509Certificate[] certs = getCertificates();
		// A message without signers, or with a signer whose certificate it does not hold, is
		// not verified.
		if (signerInfoSet.getItems().length == 0)
			return false;
		for (SignerInfo signerInfo : signerInfoSet.getItems()) {
			X509Certificate cert = signerInfo.findCertificate(certs);
			if (cert == null)
				return false;
			String sigAlgAlias;
			String publicKeyAlgorithm = cert.getPublicKey().getAlgorithm();
			if (KeyStoreUtil.isECGOSTKeyAlgorithm(publicKeyAlgorithm))
				sigAlgAlias = SecurityConstants.ECGOST34310;
			else if (KeyStoreUtil.isRSAKeyAlgorithm(publicKeyAlgorithm))
				sigAlgAlias = SecurityConstants.RSA;
			else
				throw new ASN1EncodeException("unsupported public key algorithm");
			boolean signatureValid = signerInfo.verifyAttributesSignature(cert,
					sigAlgAlias);
			if (!signatureValid)
				return false;
		}
		return true;
	}
}
