/*
 * Implements the RSA with SHA-256 signature method for Apache XML Security by wrapping a JCA
 * Signature for the SHA256WITHRSA constant. That Signature is always obtained from the provider
 * registered under the KALKAN enum name. Each init method creates the Signature and binds the key,
 * and update, sign, verify and setParameter use it afterwards, so an init call has to come first
 * on each instance.
 */
package com.telvatra.crypto.xmldsig;

import com.telvatra.crypto.CryptoProvider;
import com.telvatra.crypto.util.SecurityConstants;
import com.telvatra.log.Logger;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

import org.apache.xml.security.algorithms.SignatureAlgorithmSpi;
import org.apache.xml.security.signature.XMLSignatureException;

public class SignatureRsaSha256 extends  SignatureAlgorithmSpi{
    
    private final static Logger LOG = Logger.getLogger(SignatureRsaSha256.class);
    /**
     * Stays null until engineInitSign or engineInitVerify runs; every init replaces it with a new
     * instance.
     */
    private Signature signature;
    
    @Override
    public String engineGetURI() {
        return SecurityConstants.RSA_SHA256_XMLSIGN_METHOD_URI;
    }

    @Override
    protected String engineGetJCEAlgorithmString() {
        return SecurityConstants.SHA256WITHRSA;
    }

    protected String engineGetJCEProviderName() {
        // The same KALKAN name that getSignature passes to Signature.getInstance.
        return CryptoProvider.KALKAN.name();
    }

    @Override
    protected void engineUpdate(byte[] input) throws XMLSignatureException {
        try {
            signature.update(input);
        } catch (SignatureException ex) {
            throw new XMLSignatureException(ex.getMessage(), ex);
        }
    }

    @Override
    protected void engineUpdate(byte input) throws XMLSignatureException {
        try {
            signature.update(input);
        } catch (SignatureException ex) {
            throw new XMLSignatureException(ex.getMessage(), ex);
        }
    }

    @Override
    protected void engineUpdate(byte[] buf, int offset, int len) throws XMLSignatureException {
        try {
            signature.update(buf, offset, len);
        } catch (SignatureException ex) {
            throw new XMLSignatureException(ex.getMessage(), ex);
        }
    }

    @Override
    protected void engineInitSign(Key signingKey) throws XMLSignatureException {
        try {
            // The Signature is created before the key is bound, so a missing provider or algorithm
            // is reported before the key is checked. A key that is not a PrivateKey fails the cast
            // unwrapped.
            signature = getSignature();
            signature.initSign((PrivateKey) signingKey);
        } catch (InvalidKeyException ex) {
            throw new XMLSignatureException(ex.getMessage(), ex);
        } catch (NoSuchAlgorithmException ex) {
            throw new XMLSignatureException(ex.getMessage(), ex);
        } catch (NoSuchProviderException ex) {
            throw new XMLSignatureException(ex.getMessage(), ex);
        }
    }

    @Override
    protected void engineInitSign(Key signingKey, SecureRandom secureRandom) throws XMLSignatureException {
        try {
            // Same as above, with the caller's SecureRandom.
            signature = getSignature();
            signature.initSign((PrivateKey) signingKey, secureRandom);
        } catch (NoSuchAlgorithmException ex) {
            throw new XMLSignatureException(ex.getMessage(), ex);
        } catch (NoSuchProviderException ex) {
            throw new XMLSignatureException(ex.getMessage(), ex);
        } catch (InvalidKeyException ex) {
            throw new XMLSignatureException(ex.getMessage(), ex);
        }
    }

    @Override
    protected void engineInitSign(Key signingKey, AlgorithmParameterSpec aps) throws XMLSignatureException {
        throw new XMLSignatureException("Method not implemented yet.");
    }

    @Override
    protected byte[] engineSign() throws XMLSignatureException {
        try {
            return signature.sign();
        } catch (SignatureException ex) {
            throw new XMLSignatureException(ex.getMessage(), ex);
        }
    }

    @Override
    protected void engineInitVerify(Key verificationKey) throws XMLSignatureException {
        try {
            signature = getSignature();
            signature.initVerify((PublicKey) verificationKey);
        } catch (NoSuchAlgorithmException ex) {
            throw new XMLSignatureException(ex.getMessage(), ex);
        } catch (NoSuchProviderException ex) {
            throw new XMLSignatureException(ex.getMessage(), ex);
        } catch (InvalidKeyException ex) {
            throw new XMLSignatureException(ex.getMessage(), ex);
        }
    }

    @Override
    protected boolean engineVerify(byte[] signature) throws XMLSignatureException {
        try {
            return this.signature.verify(signature);
        } catch (SignatureException ex) {
            throw new XMLSignatureException(ex.getMessage(), ex);
        }
    }

    @Override
    protected void engineSetParameter(AlgorithmParameterSpec params) throws XMLSignatureException {
        try {
            signature.setParameter(params);
        } catch (InvalidAlgorithmParameterException ex) {
            throw new XMLSignatureException(ex.getMessage(), ex);
        }
    }

    @Override
    protected void engineSetHMACOutputLength(int HMACOutputLength) throws XMLSignatureException {
        throw new XMLSignatureException("Method not implemented yet.");
    }

    /**
     * Synchronized on this instance. It throws NoSuchProviderException if nothing is registered
     * under the KALKAN name, and NoSuchAlgorithmException if that provider lacks the algorithm;
     * the init methods wrap both.
     */
    private synchronized Signature getSignature() throws NoSuchAlgorithmException, NoSuchProviderException {
        return Signature.getInstance(SecurityConstants.SHA256WITHRSA, CryptoProvider.KALKAN.name());
    }
    
}
