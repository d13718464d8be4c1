/*
 * Implements the GOST signature method for Apache XML Security by delegating to a JCA Signature
 * whose algorithm and provider are chosen from the key at init time. Each engineInitSign or
 * engineInitVerify call classifies the key through KeyStoreUtil and stores the resulting
 * CryptoProvider name in providerName. It then builds a fresh Signature through getSignature,
 * which reads providerName via engineGetJCEAlgorithmString. The update, sign, verify and
 * setParameter methods all use that Signature, so one of the init methods must run first on each
 * instance.
 */
package com.telvatra.crypto.xmldsig;

import com.telvatra.crypto.CryptoProvider;
import com.telvatra.crypto.util.KeyStoreUtil;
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

public class SignatureGost34310 extends SignatureAlgorithmSpi {

    private final static Logger LOG = Logger.getLogger(SignatureGost34310.class);
    /**
     * Replaced on every init call, which discards any data fed in before; stays null until the
     * first init.
     */
    private Signature signature;
    /**
     * Set by the init methods and read by engineGetJCEAlgorithmString, engineGetJCEProviderName
     * and getSignature; the enum constant's name also serves as the JCA provider name.
     */
    private String providerName = null;

    @Override
    public String engineGetURI() {
        return SecurityConstants.GOST_XMLSIGN_METHOD_URI;
    }

    @Override
    protected String engineGetJCEAlgorithmString() {
        // KALKAN maps to the ECGOST34310 constant and GAMMA94 to the GOST3410 constant. Before any
        // init, or for any other provider, the result is null.
        if (CryptoProvider.KALKAN.name().equals(providerName)) {
            return SecurityConstants.ECGOST34310;
        } else if (CryptoProvider.GAMMA94.name().equals(providerName)) {
            return SecurityConstants.GOST3410;
        }

        return null;
    }

    protected String engineGetJCEProviderName() {
        return providerName;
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
            // Order matters here: providerName must be set before getSignature, which derives both
            // the algorithm and the provider from it. A key that is not a PrivateKey fails the
            // cast with an unwrapped ClassCastException.
            providerName = getProvider(signingKey).name();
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
            providerName = getProvider(signingKey).name();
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
            // Verification picks the provider from the public key in the same way, so a key whose
            // algorithm passes the EC GOST check is verified through the KALKAN path.
            providerName = getProvider(verificationKey).name();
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
     * The EC GOST test runs first, so a key algorithm name matching both checks is routed to
     * KALKAN; a name matching neither gives null.
     */
    private CryptoProvider getProvider(Key key) {
        String keyAlgorithmName = key.getAlgorithm();

        if (KeyStoreUtil.isECGOSTKeyAlgorithm(keyAlgorithmName)) {
            return CryptoProvider.KALKAN;
        } else if (KeyStoreUtil.isGOSTKeyAlgorithm(keyAlgorithmName)) {
            return CryptoProvider.GAMMA94;
        }
        return null;
    }

    /**
     * Synchronized on this instance, and each call returns a new Signature.
     * Signature.getInstance(alg, providerName) throws NoSuchProviderException when no provider is
     * registered under the enum name, and NoSuchAlgorithmException when that provider lacks the
     * algorithm.
     */
    private synchronized Signature getSignature() throws NoSuchAlgorithmException, NoSuchProviderException {
        String methodName = "getSignature";
        Signature signature = null;
        String alg = engineGetJCEAlgorithmString();
        if (null != alg) {
            LOG.debugDuringMethodFlow(methodName, "Using algorithm: {}.", alg);
            LOG.debugDuringMethodFlow(methodName, "Using provider: {}.", providerName);
            signature = Signature.getInstance(alg, providerName);
        } else {
            LOG.warn("Provider will not specified for getting signature instance for algorithm {}.", alg);
            signature = Signature.getInstance(alg);
        }

        return signature;
    }

}
