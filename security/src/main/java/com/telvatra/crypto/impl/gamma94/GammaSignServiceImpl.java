/*
 * Produces GOST 34.11 PKCS#7 (CMS) signed messages from data, a private key and its certificate,
 * and signs PKCS#10 requests for GammaKeyStoreImpl. Each of the two signing methods builds a
 * generator, adds one signer, and attaches the signer's certificate through a one-element
 * Collection CertStore. It then generates and encodes the message with the Gammatech provider. The
 * two methods differ in how they handle exceptions. signRequest runs signPKCS7WithGOST3410Key and
 * checks the result with GammaVerifyServiceImpl before returning it.
 */
package com.telvatra.crypto.impl.gamma94;

import com.telvatra.crypto.CryptoFactory;
import com.telvatra.crypto.CryptoProvider;
import com.telvatra.crypto.util.SecurityConstants;
import com.telvatra.log.Logger;
import com.telvatra.utils.exception.CryptoException;
import com.telvatra.utils.exception.CryptoExceptionKeyHolder;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;

import kz.gamma.gost94.cms.CMSException;
import kz.gamma.gost94.cms.CMSProcessableByteArray;
import kz.gamma.gost94.cms.CMSSignedData;
import kz.gamma.gost94.cms.CMSSignedDataGenerator;
import kz.gamma.gost94.cms.CMSSignedGenerator;

/**
 * Implements operations with user data signing based on Gammatech JCE engine.
 */
public class GammaSignServiceImpl {

    private static final Logger LOG = Logger.getLogger(GammaSignServiceImpl.class);
    /**
     * Provider name passed both to CertStore.getInstance and to generate, so the cert store and
     * the signed message both come from the Gammatech provider.
     */
    private static final String provider = SecurityConstants.GAMMATECH_PROVIDER;

    private static final GammaSignServiceImpl INSTANCE = new GammaSignServiceImpl();

    /**
     * Generic factory.
     * 
     * @return the shared instance of <code>GammaSignServiceImpl</code>.
     */
    public static GammaSignServiceImpl getInstance() throws CryptoException {
        // The returned service is discarded; only a CryptoException it may throw matters, and that
        // reaches the caller instead of the instance.
        CryptoFactory.getCryptoService(CryptoProvider.GAMMA94);
        return INSTANCE;
    }

    /**
     * Signs data with the given private key using GOST 34.11 digest and generates pkcs#7 signature.
     */
    public byte[] signWithPKCS12InPKCS7(byte[] data, PrivateKey privateKey, X509Certificate certificate) throws CryptoException {

        LOG.debugMethodStarts("signWithPKCS12InPKCS7");

        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

        // Called outside the try, so anything it throws escapes without being logged or wrapped.
        gen.addSigner(privateKey, certificate, CMSSignedGenerator.DIGEST_GOST3411);

        try {
            // add a collection with just one certificate
            gen.addCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(Collections
                    .singletonList(certificate)), provider));

            // and generate a signed message

            CMSSignedData cmsSignedData = gen.generate(new CMSProcessableByteArray(data), true, provider);

            return cmsSignedData.getEncoded();

        } catch (Exception ex) {
            LOG.error("Failed to signWithPKCS12InPKCS7", ex);
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE, ex, ex.getMessage());
        } finally {
            LOG.debugMethodEnds("signWithPKCS12InPKCS7");
        }
    }

    /**
     * Signs data with GOST private key and generates pkcs#7 signature.
     */
    public byte[] signPKCS7WithGOST3410Key(byte[] data, PrivateKey privateKey, X509Certificate certificate) throws CryptoException {

        try {

            LOG.debugMethodStarts("signPKCS7WithGOST3410Key");

            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

            // Inside the try here, unlike signWithPKCS12InPKCS7, but only the listed checked
            // exceptions are wrapped as MESSAGE_SEC_SIGN_PKCS7; runtime exceptions pass through
            // unlogged.
            gen.addSigner(privateKey, certificate, CMSSignedGenerator.DIGEST_GOST3411);

            gen.addCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(Collections
                    .singletonList(certificate)), provider));

            // Same generation call, flag and provider as in signWithPKCS12InPKCS7, so the two
            // methods differ only in error handling.
            CMSSignedData cmsSignedData = gen.generate(new CMSProcessableByteArray(data), true, provider);
            LOG.debug(" signing the data...Ok");
            return cmsSignedData.getEncoded();
        } catch (CertStoreException e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_SEC_SIGN_PKCS7, e, e.getMessage());
        } catch (CMSException e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_SEC_SIGN_PKCS7, e, e.getMessage());
        } catch (InvalidAlgorithmParameterException e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_SEC_SIGN_PKCS7, e, e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_SEC_SIGN_PKCS7, e, e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_SEC_SIGN_PKCS7, e, e.getMessage());
        } catch (IOException e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_SEC_SIGN_PKCS7, e, e.getMessage());
        } finally {
            LOG.debugMethodEnds("signPKCS7WithGOST3410Key");
        }

    }

    /**
     * Used for signing pkcs10 request after its creation; the result is verified before returning.
     * 
     * @throws CryptoException
     */
    public byte[] signRequest(byte[] request,
                              PrivateKey existingPrivateKey,
                              X509Certificate existingCertificate) throws CryptoException {

        try {
            LOG.debug(" signing request...");
            // Wraps the DER-encoded PKCS#10 request from GammaKeyStoreImpl in a PKCS#7 message
            // signed with the existing key and certificate.
            byte[] signedRequest = signPKCS7WithGOST3410Key(request, existingPrivateKey, existingCertificate);
            LOG.debug("  verifying created PKCS#7 message for request...");
            // The new message is verified before it is returned; a false result is thrown as
            // CMSException so the catch below turns it into the same MESSAGE_ID_GENERAL_ERROR as
            // other failures.
            if (!GammaVerifyServiceImpl.getInstance().verifyPKCS7Message(signedRequest)) {
                LOG.error("Generated PKCS#7 message for request is not valid");
                throw new CMSException("Generated PKCS#7 message for request is not valid");
            }
            LOG.debug("  verifying created PKCS#7 message for request...Ok");
            LOG.debug(" signing request...Ok");
            return signedRequest;
        } catch (CryptoException e) {
            // A CryptoException from signing, such as one with MESSAGE_SEC_SIGN_PKCS7, is
            // rewrapped under MESSAGE_ID_GENERAL_ERROR with the original kept as cause.
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_GENERAL_ERROR, e, e.getMessage());
        } catch (CMSException e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_GENERAL_ERROR, e, e.getMessage());
        }

    }

}
