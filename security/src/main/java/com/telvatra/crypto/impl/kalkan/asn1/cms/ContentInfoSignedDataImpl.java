/*
 * Models a CMS ContentInfo that carries SignedData: the signedData object identifier followed by a
 * SignedData tagged [0]. It drives both signing and parsing through the streamed ASN.1 classes.
 * For signing, build fills a fresh instance with the content stream, certificates, digest
 * algorithms and signer infos, then writes it with BER encoding, which, unlike DER, allows
 * indefinite lengths. For parsing, the content is copied to the caller's stream while the digest
 * streams that DigestAlgorithmIdentifiers attached hash it. verify then compares those digests
 * with each signer's message digest attribute and checks the attribute signatures.
 */
package com.telvatra.crypto.impl.kalkan.asn1.cms;

import com.telvatra.crypto.asn1.ASN1StreamedEncoding;
import com.telvatra.crypto.asn1.ASN1StreamedInput;
import com.telvatra.crypto.asn1.ASN1StreamedOutput;
import com.telvatra.crypto.asn1.ASN1StreamedStruct;
import com.telvatra.crypto.asn1.cms.ContentInfoSignedData;
import com.telvatra.crypto.impl.kalkan.asn1.DERStreamedObjectIdentifier;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import kz.gov.pki.kalkan.asn1.cms.Time;
import kz.gov.pki.kalkan.asn1.pkcs.PKCSObjectIdentifiers;

public class ContentInfoSignedDataImpl extends ContentInfoSignedData {
	public final DERStreamedObjectIdentifier id;
	public final SignedData signedData;

	public ContentInfoSignedDataImpl() {
		this(true);
	}

	/**
	 * The flag is passed through SignedData down to DigestAlgorithmIdentifiers. When it is false,
	 * no digest streams are attached during parsing and getDigest returns null.
	 */
	public ContentInfoSignedDataImpl(boolean checkSignature) {
		super(fillList(checkSignature));
		// The id and signedData fields alias elements 0 and 1 of the list built by fillList, so
		// the order there must stay in step with these casts.
		id = (DERStreamedObjectIdentifier) list.get(0).encodable;
		signedData = (SignedData) list.get(1).encodable;
	}

	private static ASN1StreamedStruct.StructElement[] fillList(boolean checkSignature) {
		ASN1StreamedStruct.StructElement[] res = {
				ASN1StreamedStruct.StructElement.required(new DERStreamedObjectIdentifier(
						PKCSObjectIdentifiers.signedData)),
				ASN1StreamedStruct.StructElement
						.contextSpecific(new SignedData(checkSignature), 0),
		};
		return res;
	}

	@Override
	public void build(InputStream data, OutputStream outStream,
			X509Certificate[] certs, PrivateKey[] keys)
			throws CertificateEncodingException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchProviderException,
			SignatureException, IOException {
		// Uses -1 as the length when the caller supplies none, and passes it on to setInputStream
		// unchanged.
		build(data, -1, outStream, certs, keys);
	}

	@Override
	public void build(InputStream data, long dataLen, OutputStream outStream,
			X509Certificate[] certs, PrivateKey[] keys)
			throws CertificateEncodingException, IOException,
			InvalidKeyException, NoSuchAlgorithmException,
			NoSuchProviderException, SignatureException {
		// Works on a new instance and never on this one, so repeated calls share no state.
		// digestIds.setCerts must run before setInfo because it produces the map of digests by OID
		// string that the signer infos are built from.
		ContentInfoSignedDataImpl instance = new ContentInfoSignedDataImpl();
		// Marks the certificate set present and the CRL element absent, so certificates are
		// written and no CRLs are.
		instance.signedData.prepare();
		instance.signedData.data.data.setInputStream(data, dataLen);
		instance.signedData.certSet.setCerts(certs);
		Map<String, DigestAlgorithmIdentifiers.DigestInfo> digests = instance.signedData.digestIds
				.setCerts(certs);
		instance.signedData.signerInfoSet.setInfo(certs, keys, digests);
		ASN1StreamedEncoding encoding = ASN1StreamedEncoding.BER;
		ASN1StreamedOutput.encode(outStream, instance, encoding);
	}

	/**
	 * Only streams the content out, with no digest streams attached and no verification; any
	 * signature result is discarded.
	 */
	public static void extractContents(InputStream signedData,
			OutputStream data) throws InvalidKeyException,
			CertificateException, NoSuchProviderException,
			NoSuchAlgorithmException, SignatureException, IOException {
		parseData(signedData, data, false);
	}

	public static ParseResult[] parseResult(InputStream signedData,
			OutputStream data, boolean checkSignature) throws IOException,
			InvalidKeyException, CertificateException, NoSuchProviderException,
			NoSuchAlgorithmException, SignatureException {
		return parseData(signedData, data, checkSignature);
	}

	public static ParseResult[] parse(InputStream signedData, OutputStream data,
			boolean checkSignature) throws IOException, InvalidKeyException,
			CertificateException, NoSuchProviderException,
			NoSuchAlgorithmException, SignatureException {
		return parseData(signedData, data, checkSignature);
	}

	/**
	 * Returns null when checking is off or verification fails. Otherwise it returns one
	 * ParseResult per signer, in signer order.
	 */
	private static ParseResult[] parseData(InputStream signedData,
			OutputStream data, boolean checkSignature) throws IOException,
			InvalidKeyException, CertificateException, NoSuchProviderException,
			NoSuchAlgorithmException, SignatureException {
		ContentInfoSignedDataImpl instance = new ContentInfoSignedDataImpl(
				checkSignature);
		// Must be set before parsing, because the content is written to the output while it is
		// read, not afterwards.
		instance.signedData.data.data.setOutputStream(data);
		ASN1StreamedInput input = new ASN1StreamedInput();
		input.parse(signedData, instance);
		if (!checkSignature)
			return null;
		// Runs only after parse has consumed the whole input, since the running digests are
		// complete only then.
		if (!instance.verify())
			return null;
		X509Certificate[] certs = instance.getSignerCertificates();
		Date[] signingDateList;
		if (checkSignature)
			signingDateList = instance.getSigningDate();
		else
			signingDateList = null;
		// One result per signer, with its certificate and signing date.
		SignerInfo[] signers = instance.signedData.signerInfoSet.getItems();
		ParseResult[] res = new ParseResult[signers.length];
		for (int i = 0; i < signers.length; i++) {
			Date signingDate;
			if (checkSignature)
				signingDate = signingDateList[i];
			else
				signingDate = null;
			// verify has already failed for any signer without a matching certificate, so a
			// certificate is found here for each signer.
			res[i] = new ParseResult(signers[i].findCertificate(certs), signingDate);
		}
		return res;
	}

	/**
	 * Digest comparison runs first and is cheaper. Signature checks run only when every signer's
	 * digest matches.
	 */
	public boolean verify() throws IOException, InvalidKeyException,
			CertificateException, NoSuchProviderException,
			NoSuchAlgorithmException, SignatureException {
		if (!verifyDigest())
			return false;
		return signedData.verify();
	}

	public X509Certificate[] getSignerCertificates()
			throws CertificateException, NoSuchProviderException, IOException {
		return signedData.getCertificates();
	}

	/**
	 * Entries line up by index with signerInfoSet.getItems(), which parseData relies on when
	 * pairing dates with signers.
	 */
	private Date[] getSigningDate() throws IOException {
		SignerInfo[] signers = signedData.signerInfoSet.getItems();
		Date[] res = new Date[signers.length];
		for (int i = 0; i < signers.length; i++) {
			Attribute attr = signers[i].authenticatedAttrs
					.getSigningTimeAttribute();
			Time time = Attributes.convertAttr(attr);
			// A signer without a signing time has no signing date.
			res[i] = time == null ? null : time.getDate();
		}
		return res;
	}

	/**
	 * For each signer, looks up the digest computed under the signer's digest algorithm OID and
	 * compares it with the value in its authenticated attributes. If the set holds no such
	 * algorithm, getDigest returns null and the comparison fails unless the written value is also
	 * null. With no signers this returns true, but SignedData.verify then returns false.
	 */
	private boolean verifyDigest() throws IOException {
		for (SignerInfo signerInfo : signedData.signerInfoSet.getItems()) {
			byte[] calculatedDigest = signedData.digestIds.getDigest(signerInfo.digestAlgId
					.getId());
			byte[] writtenDigest = signerInfo.authenticatedAttrs
					.getDigestAttributeValue();
			if (!Arrays.equals(calculatedDigest, writtenDigest))
				return false;
		}
		return true;
	}
}
