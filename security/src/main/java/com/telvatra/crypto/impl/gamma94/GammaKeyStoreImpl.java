/*
 * Builds PKCS#10 certificate requests, reads keys and certificates from an MGD key store
 * directory, and fetches certificates from LDAP, all through the Gammatech GOST 94 classes. A
 * request can be handed to GammaSignServiceImpl.signRequest, which wraps it in a verified PKCS#7
 * message. Both key store readers point the ConvertToJava converter at a directory first and only
 * then read keys and certificates from it. LDAP data arrives as raw byte arrays. packCerts packs
 * them into one DER sequence, which is then parsed back into a list. Checked JCE and ASN.1
 * failures are rethrown as CryptoException with a message id from CryptoExceptionKeyHolder.
 */
package com.telvatra.crypto.impl.gamma94;

import com.telvatra.crypto.CryptoFactory;
import com.telvatra.crypto.CryptoProvider;
import com.telvatra.crypto.DigitalSignatureAlgorithm;
import com.telvatra.crypto.model.KeyStoreEntry;
import com.telvatra.crypto.model.MGDKeyStoreEntry;
import com.telvatra.crypto.model.PKCS10RequestDto;
import com.telvatra.crypto.util.CertUtil;
import com.telvatra.log.Logger;
import com.telvatra.utils.exception.CryptoException;
import com.telvatra.utils.exception.CryptoExceptionKeyHolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import kz.gamma.gost94.asn1.ASN1Encodable;
import kz.gamma.gost94.asn1.ASN1InputStream;
import kz.gamma.gost94.asn1.ASN1OctetString;
import kz.gamma.gost94.asn1.ASN1Sequence;
import kz.gamma.gost94.asn1.DEROctetString;
import kz.gamma.gost94.asn1.DERSequence;
import kz.gamma.gost94.asn1.x509.X509Name;
import kz.gamma.gost94.core.ConvertToJava;
import kz.gamma.gost94.jce.PKCS10CertificationRequest;

/**
 * Implements operations with user's key store based on Gammatech JCE engine.
 */
public class GammaKeyStoreImpl {

    private static final Logger LOG = Logger.getLogger(GammaKeyStoreImpl.class);

    private static final GammaKeyStoreImpl INSTANCE = new GammaKeyStoreImpl();

    /**
     * Generic factory.
     * 
     * @return the shared instance of <code>GammaKeyStoreImpl</code>.
     */
    public static GammaKeyStoreImpl getInstance() throws CryptoException {
        // The returned service is discarded; the call is kept for its effect, and any
        // CryptoException it throws reaches the caller instead of the instance.
        CryptoFactory.getCryptoService(CryptoProvider.GAMMA94);
        return INSTANCE;
    }

    /**
     * Used for creating pkcs10 request, optionally signed with the given key and certificate.
     * 
     * @return the encoded request and whether it was signed
     */
    public PKCS10RequestDto makeNewCertificateRequest(DigitalSignatureAlgorithm keyAlgorithm,
            KeyPair keyPair, String subjectString, PrivateKey privateKeyForSign, X509Certificate certificateForSign) throws CryptoException {

        // Stays false unless the branch below hands the request to signRequest, so the DTO tells
        // callers whether they got a bare PKCS#10 or a PKCS#7 wrapper.
        boolean isSigned = false;

        byte[] signedRequest;
        try {
            String digitalSignatureAlgorithm = CertUtil.getSignatureAlgorithm(keyAlgorithm);

            // A key algorithm with no matching signature algorithm is raised as
            // NoSuchAlgorithmException so that the catch below maps it to
            // MESSAGE_ID_NO_SUCH_ALGORITHM.
            if (digitalSignatureAlgorithm == null) {
                throw new NoSuchAlgorithmException("Specified key algorithm parameter not supported");
            }

            PrivateKey privateKey = keyPair.getPrivate();

            PublicKey pubKey = keyPair.getPublic();

            LOG.debug(" creating pkcs10 request...");

            X509Name subject = new X509Name(subjectString);

            // No attributes are passed, and the request is signed with the private key of the same
            // pair whose public key it carries.
            PKCS10CertificationRequest pkcs10Request = new PKCS10CertificationRequest(digitalSignatureAlgorithm,
                    subject,
                    pubKey,
                    null,
                    privateKey);

            // Checks the request signature against its embedded public key; a failure is only
            // logged, and the request is still encoded and returned.
            if (!pkcs10Request.verify()) {
                LOG.error("Failed to verifySignature certifcate request");
            }

            // Both the signing key and its certificate are needed for the PKCS#7 wrapper; if
            // either is null the plain DER request is returned, so a key with a null certificate
            // gives isSigned false.
            if (privateKeyForSign != null && certificateForSign != null) {
                signedRequest = GammaSignServiceImpl.getInstance().signRequest(pkcs10Request.getEncoded(), privateKeyForSign, certificateForSign);
                isSigned = true;
            } else {
                signedRequest = pkcs10Request.getEncoded();
            }

        } catch (NoSuchAlgorithmException e) {
            // The original exception is kept as cause and its message as argument; invalid keys
            // and signature failures share MESSAGE_ID_GENERAL_ERROR.
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_ALGORITHM, e, e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_PROVIDER, e, e.getMessage());
        } catch (InvalidKeyException e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_GENERAL_ERROR, e, e.getMessage());
        } catch (SignatureException e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_GENERAL_ERROR, e, e.getMessage());
        }

        return new PKCS10RequestDto(signedRequest, isSigned);

    }

    /**
     * Reads MGD key store data from the directory containing the specified file.
     * 
     * @throws CryptoException
     */
    public KeyStoreEntry readMGDKeyStore(String filePath) throws CryptoException {

        // Only the parent directory of the path is used, so any file inside the key store folder
        // selects it; a bare file name with no parent yields null as the directory.
        File keyFile = new File(filePath);
        ConvertToJava cnv = ConvertToJava.getInstance();
        cnv.setMGDKeyStore(keyFile.getParent());
        X509Certificate cert;
        try {
            cert = cnv.getCertificate();
        } catch (CertificateException ex) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE, ex, ex.getMessage());
        } catch (NoSuchProviderException ex) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_PROVIDER, ex, ex.getMessage());
        }
        PrivateKey priv = cnv.getPrivateKey();
        // The first constructor argument is left null; the entry carries just the certificate and
        // the private key.
        return new KeyStoreEntry(null, cert, priv);
    }

    /**
     * Loads private key, public key, user certificate and CA certificate from the MGD key store.
     * 
     * @throws com.telvatra.utils.exception.CryptoException
     */
    public MGDKeyStoreEntry loadKeysFromMGDKeyStore(String pathToKeyStore) throws CryptoException {
        // Unlike readMGDKeyStore, the given path is used as the key store directory itself, and
        // the public key and CA certificate are read as well.
        try {
            ConvertToJava cnv = ConvertToJava.getInstance();
            LOG.debug("Reading MGD key store directories...");
            // Comes first so that all four getters below read from the store selected here.
            cnv.setMGDKeyStore(pathToKeyStore);

            LOG.debug("Reading MGD key store directories...Ok");
            LOG.debug("Getting private key from MGD key store");
            PrivateKey privateKey = cnv.getPrivateKey();
            LOG.debug("Getting private key from MGD key store...OK");

            LOG.debug("Getting public key from MGD key store...");
            PublicKey publicKey = cnv.getPublicKey();
            LOG.debug("Getting public key from MGD key store...Ok");

            LOG.debug("Getting user's public key's certificate for digital signature...");

            X509Certificate userCertificate = cnv.getCertificate();
            LOG.debug("Getting user's public key's certificate for digital signature...Ok");

            LOG.debug("Getting CA certificate...");
            X509Certificate caCertificate = cnv.getCACertificate();
            LOG.debug("Getting CA certificate...Ok");

            return new MGDKeyStoreEntry(privateKey, publicKey, userCertificate, caCertificate);

        } catch (CertificateException e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE, e, e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_PROVIDER, e, e.getMessage());
        }

    }

    /**
     * Returns each certificate's bytes from the LDAP delegate in the order received, after a DER
     * round trip: they are packed into a SEQUENCE of OCTET STRINGs, then parsed back and
     * unwrapped, so two entries come back as a list of two arrays and an empty result as an empty
     * list.
     */
    public List<byte[]> getCertificatesFromLdap(String dn, boolean isRoot, String certexLdapUrl) throws CryptoException {

        try {

            byte[][] certsData = CryptoFactory.getLdapDelegate().getCertData(dn, isRoot, certexLdapUrl);

            // create ASN1Sequence of ASN1OctetString(byte[] certData) and encode it

            byte[] sequenceEncoded = packCerts(certsData);

            ByteArrayInputStream bis = new ByteArrayInputStream(sequenceEncoded);
            ASN1InputStream ais = new ASN1InputStream(bis);
            ASN1Sequence certsSequence;
            try {
                // A parse failure becomes a CryptoException, which the outer catch logs a second
                // time and rethrows unchanged.
                certsSequence = (ASN1Sequence) ais.readObject();
            } catch (IOException e) {
                LOG.error("Failed to create ASN1Sequence from data from LDAP", e);
                throw new CryptoException("Failed to create ASN1Sequence from data from LDAP", e);
            }

            List<byte[]> res = new ArrayList<byte[]>();

            Enumeration<?> certsEnum = certsSequence.getObjects();

            while (certsEnum.hasMoreElements()) {

                // packCerts builds only OCTET STRING elements, so this cast matches what was
                // encoded; any other element type would end in the generic catch below.
                ASN1OctetString certOctetString = (ASN1OctetString) certsEnum.nextElement();
                byte[] data = certOctetString.getOctets();
                res.add(data);

            }

            return res;
        } catch (CryptoException e) {
            LOG.error("Failed to get ceritificates from LDAP", e);
            throw e;
        } catch (Exception e) {
            // Any other failure, including a null array from the delegate reaching packCerts, is
            // wrapped with MESSAGE_ID_LDAP_REQUEST.
            LOG.error("Failed to pack certificates", e);
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_LDAP_REQUEST, e, "Failed to pack certificates: " + e.getMessage());
        }

    }

    /**
     * Wraps each byte array in a DEROctetString, in index order, and DER-encodes them as one
     * SEQUENCE; an empty input gives an empty sequence, and a null input throws
     * NullPointerException.
     */
    private static byte[] packCerts(byte[][] certs) {

        LOG.debug("packing certificates...");

        ASN1Encodable[] certsOctetString = new ASN1Encodable[certs.length];

        for (int i = 0; i < certs.length; i++) {
            certsOctetString[i] = new DEROctetString(certs[i]);
        }

        ASN1Encodable certSequence = new DERSequence(certsOctetString);
        byte[] certData = certSequence.getDEREncoded();

        LOG.debug("packing certificates...Ok, len = " + certData.length);

        return certData;
    }

}
