/*
 * Models a CMS ContentInfo whose type is the signedData OID and whose [0] content is a SignedData.
 * build streams data from an input stream into a fresh structure with certificates, digest
 * algorithms and signer infos, and writes it out in BER. Parsing streams the embedded content into
 * an output stream while reading. When asked, it then checks each signer's message digest and
 * signature and returns that signer's certificate and signing time.
 */
package com.telvatra.crypto.impl.gamma94.asn1.cms;

import com.telvatra.crypto.asn1.ASN1StreamedEncoding;
import com.telvatra.crypto.asn1.ASN1StreamedInput;
import com.telvatra.crypto.asn1.ASN1StreamedOutput;
import com.telvatra.crypto.asn1.cms.ContentInfoSignedData;
import com.telvatra.crypto.impl.gamma94.asn1.DERStreamedObjectIdentifier;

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

import kz.gamma.gost94.asn1.cms.Time;
import kz.gamma.gost94.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * ContentInfo carrying SignedData.
 * Builds and parses signed data in a streamed way.
 */
public class ContentInfoSignedDataImpl extends ContentInfoSignedData {
	
	// shortcuts
	public final DERStreamedObjectIdentifier id;
	/**
	 * Shortcuts to list elements 0 and 1, cast once in the constructor; their types must match the
	 * order in fillList.
	 */
	public final SignedData signedData;
	
	public ContentInfoSignedDataImpl() {
		this(true);
	}
	
	/**
	 * checkSignature is handed to the inner SignedData, which passes it on to its digest algorithm
	 * identifiers.
	 */
	public ContentInfoSignedDataImpl(boolean checkSignature) {
		super(fillList(checkSignature));
		
		// init shortcuts
		id = (DERStreamedObjectIdentifier)list.get(0).encodable;
		signedData = (SignedData)list.get(1).encodable;
	}
	
	/**
	 * Element order fixes the indices the constructor casts by: 0 is the content type OID, 1 is
	 * the SignedData under tag [0].
	 */
	private static StructElement[] fillList(boolean checkSignature) {
		StructElement[] res = {
				StructElement.required(new DERStreamedObjectIdentifier(PKCSObjectIdentifiers.signedData)),
				StructElement.contextSpecific(new SignedData(checkSignature), 0)
		};
		return res;
	}
	
	@Override
	public void build(InputStream data, OutputStream outStream, X509Certificate[] certs, PrivateKey[] keys)
			throws CertificateEncodingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, IOException {
		build(data, -1, outStream, certs, keys);
	}
	
	@Override
	public void build(InputStream data, long dataLen, OutputStream outStream, X509Certificate[] certs, PrivateKey[] keys)
			throws CertificateEncodingException, IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
		// A fresh instance is built on every call, so the receiver's own fields are neither used
		// nor changed.
		ContentInfoSignedDataImpl instance = new ContentInfoSignedDataImpl();
		// Marks the certificate set to be written and the revocation lists to be left out.
		instance.signedData.prepare();
		
		instance.signedData.data.data.setInputStream(data, dataLen);
		
		instance.signedData.certSet.setCerts(certs);
		
		// Must run before the signer infos are set, because it returns the digest infos, keyed by
		// string, that setInfo receives.
		Map<String, DigestAlgorithmIdentifiers.DigestInfo> digests = instance.signedData.digestIds.setCerts(certs);
		
		instance.signedData.signerInfoSet.setInfo(certs, keys, digests);
		
		ASN1StreamedEncoding encoding = ASN1StreamedEncoding.BER;
		ASN1StreamedOutput.encode(outStream, instance, encoding);
	}
	
	public static void extractContents(InputStream signedData, OutputStream data)
			throws InvalidKeyException, CertificateException, NoSuchProviderException, NoSuchAlgorithmException, SignatureException, IOException {
		// Streams the content out without verification; the parse result is discarded.
		parseData(signedData, data, false);
	}
	
	/**
	 * Identical to parse; both delegate to parseData.
	 */
	public static ParseResult[] parseResult(InputStream signedData, OutputStream data, boolean checkSignature)
			throws IOException, InvalidKeyException, CertificateException, NoSuchProviderException, NoSuchAlgorithmException, SignatureException {
		return parseData(signedData, data, checkSignature);
	}
	
	public static ParseResult[] parse(InputStream signedData, OutputStream data, boolean checkSignature)
			throws IOException, InvalidKeyException, CertificateException, NoSuchProviderException, NoSuchAlgorithmException, SignatureException {
		return parseData(signedData, data, checkSignature);
	}
	
	private static ParseResult[] parseData(InputStream signedData, OutputStream data, boolean checkSignature)
			throws IOException, InvalidKeyException, CertificateException, NoSuchProviderException, NoSuchAlgorithmException, SignatureException {
		ContentInfoSignedDataImpl instance = new ContentInfoSignedDataImpl(checkSignature);
		// The output stream is set before parsing so the content is written out as it is read.
		instance.signedData.data.data.setOutputStream(data);
		
		ASN1StreamedInput input = new ASN1StreamedInput();
		input.parse(signedData, instance);
		
		// null is returned both when checking is off and when verification fails; in either case
		// the content has already been written.
		if (!checkSignature) {
			return null;
		}
		
		if (!instance.verify()) {
			return null;
		}
		
		X509Certificate[] certs = instance.getSignerCertificates();
		
		Date[] signingDateList;
		if( checkSignature ) {
			signingDateList = instance.getSigningDate();
		} else {
			signingDateList = null;
		}
		
		// One result per signer, with its certificate and signing date.
		SignerInfo[] signers = instance.signedData.signerInfoSet.getItems();
		ParseResult[] res = new ParseResult[signers.length];
		for (int i = 0; i < signers.length; i++) {
			Date signingDate;
			if( checkSignature ) {
				signingDate = signingDateList[i];
			} else {
				signingDate = null;
			}

			// Entry i belongs to signer i. Its certificate is looked up among those carried in the
			// message, and its date is null when the signer has no signing time attribute.
			res[i] = new ParseResult(signers[i].findCertificate(certs), signingDate);
		}
		
		return res;
	}
	
	/**
	 * Content digests are compared first; signatures are checked only if every signer's digest
	 * matches.
	 */
	public boolean verify()
			throws IOException, InvalidKeyException, CertificateException, NoSuchProviderException, NoSuchAlgorithmException, SignatureException {
		if (!verifyDigest()) {
			return false;
		}
		return signedData.verify();
	}
	
	/**
	 * Returns the array cached by SignedData, so repeated calls share it.
	 */
	public X509Certificate[] getSignerCertificates() throws CertificateException, NoSuchProviderException, IOException {
		return signedData.getCertificates();
	}
	
	/**
	 * Throws if conversion fails; a signer without a signing time attribute gets a null date.
	 */
	private Date[] getSigningDate() throws IOException {
		SignerInfo[] signers = signedData.signerInfoSet.getItems();
		Date[] res = new Date[signers.length];

		for (int i = 0; i < signers.length; i++) {
			Attribute attr = signers[i].authenticatedAttrs.getSigningTimeAttribute();
			Time time = Attributes.convertAttr(attr);

			res[i] = time == null ? null : time.getDate();
		}
		
		return res;
	}

	private boolean verifyDigest() throws IOException {
		for (SignerInfo signerInfo : signedData.signerInfoSet.getItems()) {
			// The digest computed while parsing for this signer's digest algorithm is compared
			// with the message digest attribute that the signer signed.
			byte[] calculatedDigest = signedData.digestIds.getDigest(signerInfo.digestAlgId.getId());
			byte[] writtenDigest = signerInfo.authenticatedAttrs.getDigestAttributeValue();
			if (!Arrays.equals(calculatedDigest, writtenDigest)) {
				// One mismatch fails the whole message; with no signers the loop passes, and
				// SignedData.verify then rejects the message.
				return false;
			}
		}
		return true;
	}
}
