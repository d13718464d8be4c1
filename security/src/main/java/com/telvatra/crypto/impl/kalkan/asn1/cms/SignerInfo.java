/*
 * Models one CMS signer entry as a streamed DER sequence of seven elements and exposes each
 * decoded element as a final field. For signing, setParams picks the signature algorithm and sizes
 * the authenticated attributes and encrypted digest. It then registers this object on a
 * DigestOutputStream. When that stream delivers the digest through setDigestValue, the digest goes
 * into the authenticated attributes, their DER encoding is signed with the stored key, and the
 * result becomes the encrypted digest. For reading, findCertificate picks the signer's certificate
 * and verifyAttributesSignature checks the signature over the authenticated attributes. setParams
 * must run before setDigestValue, because it supplies the key and Signature object that method
 * uses.
 */
package com.telvatra.crypto.impl.kalkan.asn1.cms;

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

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;

/**
 * Implements the digest callback so a digest stream can hand over the finished content digest once
 * all data has passed through it.
 */
public class SignerInfo extends ASN1StreamedSequence
        implements DigestOutputStream.DigestCallback{
    public final SignerInfoVersion version;
    public final SignerIdentifier signerIdentifier;
    public final DigestAlgorithmIdentifier digestAlgId;
    public final Attributes authenticatedAttrs;
    public final DigestEncryptionAlgorithmIdentifier digestEncryptionAlgId;
    public final EncryptedDigest encryptedDigest;
    public final Attributes unauthenticatedAttributes;

    /**
     * Both stay null until setParams runs, and setDigestValue depends on them; calling it first
     * fails with a NullPointerException.
     */
    private PrivateKey privateKey = null;
    private java.security.Signature signature = null;

    public SignerInfo(){
        super(ASN1StreamedEncoding.DER, fillList());

        // Indexes follow the order built in fillList: 3 is the optional [0] authenticated
        // attributes and 6 the optional [1] unauthenticated attributes. Reordering fillList means
        // changing these indexes and the ones setParams uses.
        this.version = (SignerInfoVersion) list.get(0).encodable;
        this.signerIdentifier = (SignerIdentifier) list.get(1).encodable;
        this.digestAlgId = (DigestAlgorithmIdentifier) list.get(2).encodable;
        this.authenticatedAttrs = (Attributes) list.get(3).encodable;
        this.digestEncryptionAlgId = (DigestEncryptionAlgorithmIdentifier) list.get(4).encodable;
        this.encryptedDigest = (EncryptedDigest) list.get(5).encodable;
        this.unauthenticatedAttributes = (Attributes) list.get(6).encodable;
    }

    private static StructElement[] fillList(){
        // Element order fixes the encoding: version, signer identifier, digest algorithm, optional
        // [0] IMPLICIT attributes, signature algorithm, encrypted digest, optional [1] attributes.
        StructElement[] res = new StructElement[]{
                StructElement.required(new SignerInfoVersion()),
                StructElement.required(new SignerIdentifier()),
                StructElement.required(new DigestAlgorithmIdentifier()),
                StructElement.optionalContextSpecificImplicitDER(new Attributes(), 0),
                StructElement.required(new DigestEncryptionAlgorithmIdentifier()),
                StructElement.required(new EncryptedDigest()),
                StructElement.optionalContextSpecific(new Attributes(), 1)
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
     * Verifies the encrypted digest octets against the DER encoding of the authenticated
     * attributes, using the certificate's public key and algAlias from the KALKAN provider.
     * Returns false when the signature does not match. It checks only that signature and does not
     * compare the message-digest attribute with any content.
     */
    public boolean verifyAttributesSignature(X509Certificate cert, String algAlias)
            throws IOException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException {
        byte[] attrBytes = authenticatedAttrs.getDEREncoded();
        byte[] signatureBytes = encryptedDigest.getOctets();

        Signature signature = Signature.getInstance(algAlias, CryptoProvider.KALKAN.name());
        signature.initVerify(cert);
        signature.update(attrBytes);
        return signature.verify(signatureBytes);
    }

    /**
     * Matches on serial number and on the RFC 2253 issuer string, compared as exact text. A
     * certificate whose issuer name is encoded differently gives null even for the right signer.
     * Returns null when nothing matches or the array is empty, and for a signer named by its key
     * identifier.
     */
    public X509Certificate findCertificate(X509Certificate[] certs)
            throws IOException {
        IssuerAndSerialNumber isn = signerIdentifier.getIssuerAndSerialNumber();
        if (isn == null) {
            return null;
        }
        BigInteger sn = isn.certificateSerialNumber.getBigInteger();
        String issuer = isn.name.getName();
        for (X509Certificate cert: certs){
            boolean snEquals = sn.equals(cert.getSerialNumber());
            String certIssuer = cert.getIssuerX500Principal().getName("RFC2253");
            boolean issuerEquals = issuer.equals(certIssuer);
            if (snEquals && issuerEquals){
                return cert;
            }
        }
        return null;
    }

    /**
     * Creates the Signature and takes its length before touching any ASN.1 child, so an unknown
     * algorithm, a missing provider or a rejected key throws first. The children are then filled
     * in. The [0] attributes are marked present and the [1] attributes absent, so the encoding
     * carries authenticated attributes only.
     */
    public void setParams(X509Certificate cert, PrivateKey privateKey, DERObjectIdentifier digestId, DERObjectIdentifier encryptionId, String sigAlgAlias, int digestLength,
                          DigestOutputStream outputStream)
                          throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException {
        this.privateKey = privateKey;
        this.signature = java.security.Signature.getInstance(sigAlgAlias, CryptoProvider.KALKAN.name());
        // The encrypted digest is sized before the real digest exists. With an RSA 2048-bit key,
        // for example, the length is 256 bytes, the modulus size.
        int signatureLength = calcSignatureLength(signature, privateKey);

        signerIdentifier.setCertificate(cert);
        digestAlgId.setId(digestId);
        authenticatedAttrs.prepare(digestLength);
        digestEncryptionAlgId.setId(encryptionId);
        encryptedDigest.prepare(signatureLength);
        outputStream.callback.add(this);
        list.get(3).present = true;
        list.get(6).present = false;
    }

    /**
     * Signs a single throwaway byte and returns only the length of the result; the byte's value
     * does not matter.
     */
    private int calcSignatureLength(java.security.Signature signature, PrivateKey privateKey)
            throws InvalidKeyException, SignatureException {
        signature.initSign(privateKey);
        signature.update((byte) '{');
        byte[] res= signature.sign();
        return res.length;
    }


    /**
     * Runs once the digest stream finishes. The digest is written into the attributes, the
     * attributes are re-encoded, and the signature over them is stored as the encrypted digest.
     * Key and signature failures surface as unchecked RuntimeException, because this method can
     * only throw IOException.
     */
    @Override
    public void setDigestValue(byte[] bytes) throws IOException {
        try{
            authenticatedAttrs.setDigestAttributeValue(bytes);
            byte[] data = authenticatedAttrs.getDEREncoded();
            // Starts a new signing pass with the stored key, so nothing from the trial signature
            // in calcSignatureLength carries over.
            signature.initSign(privateKey);
            signature.update(data);
            byte[] signatureBytes = signature.sign();
            encryptedDigest.setConstantValue(signatureBytes);
        }catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }catch (SignatureException e){
            throw new RuntimeException(e);
        }
    }
}
