/*
 * Models one CMS signer entry as a streamed DER sequence of seven elements, and either signs it or
 * checks it. For signing, setParams fills the identifiers, sizes the attribute and signature
 * fields and registers the object on a DigestOutputStream. When that stream reports the content
 * digest through setDigestValue, the digest is put into the authenticated attributes, their DER
 * encoding is signed with the stored key, and the result becomes the encrypted digest. For
 * reading, findCertificate picks the signer's certificate from a list and
 * verifyAttributesSignature checks the signature over the authenticated attributes. setParams must
 * run before setDigestValue, which relies on the key and Signature that setParams stores.
 */
package com.telvatra.crypto.impl.gamma94.asn1.cms;

import com.telvatra.crypto.CryptoProvider;
import com.telvatra.crypto.asn1.ASN1ParseContext;
import com.telvatra.crypto.asn1.ASN1ParseException;
import com.telvatra.crypto.asn1.ASN1StreamedEncoding;
import com.telvatra.crypto.asn1.ASN1StreamedInput;
import com.telvatra.crypto.asn1.ASN1StreamedSequence;
import com.telvatra.crypto.asn1.ASN1StreamedStruct;
import com.telvatra.crypto.asn1.DigestOutputStream;
import com.telvatra.crypto.asn1.cms.EncryptedDigest;
import com.telvatra.crypto.asn1.cms.SignerInfoVersion;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

import kz.gamma.gost94.asn1.DERObjectIdentifier;

public class SignerInfo extends ASN1StreamedSequence implements DigestOutputStream.DigestCallback {
	
	/**
	 * These fields alias the encodables that fillList places in the element list, so changing one
	 * of them changes what gets encoded.
	 */
	public final SignerInfoVersion version;
	public final SignerIdentifier signerIdentifier;
	public final DigestAlgorithmIdentifier digestAlgId;
	public final Attributes authenticatedAttrs;
	public final DigestEncryptionAlgorithmIdentifier digestEncryptionAlgId;
	public final EncryptedDigest encryptedDigest;
	public final Attributes unauthenticatedAttributes;
			
	public SignerInfo() {
		super(ASN1StreamedEncoding.DER, fillList());
		// The indices follow the order in fillList; reordering either side breaks these casts.
		version = (SignerInfoVersion)list.get(0).encodable;
		signerIdentifier = (SignerIdentifier)list.get(1).encodable;
		digestAlgId = (DigestAlgorithmIdentifier)list.get(2).encodable;
		authenticatedAttrs = (Attributes)list.get(3).encodable;
		digestEncryptionAlgId = (DigestEncryptionAlgorithmIdentifier)list.get(4).encodable;
		encryptedDigest = (EncryptedDigest)list.get(5).encodable;
		unauthenticatedAttributes = (Attributes)list.get(6).encodable;
	}
	
	/**
	 * Element order is the signer sequence order: the authenticated attributes are optional with
	 * implicit tag 0, and the unauthenticated attributes are optional with tag 1.
	 */
	private static ASN1StreamedStruct.StructElement[] fillList() {
		ASN1StreamedStruct.StructElement[] res = {
				ASN1StreamedStruct.StructElement.required(new SignerInfoVersion()),
				ASN1StreamedStruct.StructElement.required(new SignerIdentifier()),
				ASN1StreamedStruct.StructElement.required(new DigestAlgorithmIdentifier()),
				ASN1StreamedStruct.StructElement.optionalContextSpecificImplicitDER(new Attributes(), 0),
				ASN1StreamedStruct.StructElement.required(new DigestEncryptionAlgorithmIdentifier()),
				ASN1StreamedStruct.StructElement.required(new EncryptedDigest()),
				ASN1StreamedStruct.StructElement.optionalContextSpecific(new Attributes(), 1)
		};		
		return res;		
	}
	
	@Override
	protected void headParseFinished() throws IOException {
		super.headParseFinished();
	}


	@Override
	protected void copyChildren(ASN1StreamedStruct ref, ASN1StreamedInput.ASN1Element el, ASN1ParseContext context) throws ASN1ParseException {
	}
	
	/**
	 * Verifies against the DER encoding of the authenticated attributes rather than the content,
	 * using the certificate's public key and the given algorithm alias in the GAMMA94 provider.
	 */
	public boolean verifyAttributesSignature(X509Certificate cert, String algAlias) throws IOException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException {
        byte[] attrBytes = this.authenticatedAttrs.getDEREncoded();
        byte[] signatureBytes = this.encryptedDigest.getOctets();        
        Signature signature = Signature.getInstance(algAlias, CryptoProvider.GAMMA94.name());
        signature.initVerify(cert);
        signature.update(attrBytes);
        return signature.verify(signatureBytes);
    }
	
	public X509Certificate findCertificate(X509Certificate[] certs) throws IOException {
		IssuerAndSerialNumber isn = this.signerIdentifier.getIssuerAndSerialNumber();
		// A signer named by its key identifier has no issuer and serial number to match.
		if (isn == null) {
			return null;
		}
		BigInteger sn = isn.certificateSerialNumber.getBigInteger();
		String issuer = isn.name.getName();
		// Returns the first certificate whose serial number and issuer string both match; issuer
		// names are compared as exact strings, so both sides must yield the same textual form.
		for (X509Certificate cert : certs) {
			boolean snEquals = sn.equals(cert.getSerialNumber());
			String certIssuer = cert.getIssuerX500Principal().getName();
			boolean issuerEquals = issuer.equals(certIssuer);
			if (snEquals && issuerEquals) {				
				return cert;
			}
		}
		return null;
	}
	
	/**
	 * Stored by setParams for later use by setDigestValue; both stay null until setParams runs.
	 */
	private PrivateKey privateKey = null;
	private Signature signature = null;
	
	public void setParams(X509Certificate cert, PrivateKey privateKey, DERObjectIdentifier digestId, DERObjectIdentifier encryptionId, String sigAlgAlias, int digestLength, DigestOutputStream outputStream) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException {
		this.privateKey = privateKey;
		signature = Signature.getInstance(sigAlgAlias, CryptoProvider.GAMMA94.name());
		// The length is needed before any digest exists, because the encrypted digest field is
		// prepared with it below.
		int signatureLength = calcSignatureLength(signature, privateKey);
		this.signerIdentifier.setCertificate(cert);
		this.digestAlgId.setId(digestId);		
		this.authenticatedAttrs.prepare(digestLength);
		this.digestEncryptionAlgId.setId(encryptionId);
		this.encryptedDigest.prepare(signatureLength);
		
		// Registering here makes the stream call setDigestValue once it has the digest.
		outputStream.callback.add(this);
		// Forces the authenticated attributes to be encoded and the unauthenticated ones to be
		// left out.
		list.get(3).present = true;
		list.get(6).present = false;	
	}
	
	// Signs a single dummy byte to learn the signature length for this key
	private int calcSignatureLength(Signature signature, PrivateKey privateKey) throws InvalidKeyException, SignatureException {
		signature.initSign(privateKey);
		signature.update((byte)123);
		byte[] res = signature.sign();
		return res.length;
	}

	@Override
	public void setDigestValue(byte[] bytes) throws IOException {
		try {
			// The signature covers the attributes after the digest is inserted, so their encoding
			// must be taken after this call.
			this.authenticatedAttrs.setDigestAttributeValue(bytes);
			byte[] data = authenticatedAttrs.getDEREncoded();
			signature.initSign(privateKey);
			signature.update(data);
			byte[] signatureBytes = signature.sign();
			encryptedDigest.setConstantValue(signatureBytes);			
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		} catch (SignatureException e) {
			throw new RuntimeException(e);
		}
	}
}
