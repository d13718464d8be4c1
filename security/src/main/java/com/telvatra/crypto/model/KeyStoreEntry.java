/*
 * Holds one key store entry in one of three shapes fixed by the public constructors: a certificate
 * alone, a certificate with its private key, or a secret key. The type and algorithm are derived
 * from which of these fields are set. The certificate chain is the only field that can be set
 * after construction.
 */
package com.telvatra.crypto.model;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.crypto.SecretKey;

import com.telvatra.crypto.util.CertUtil;

/**
 * Запись хранилища ключей: сертификат, сертификат с закрытым ключом или секретный ключ.
 */
public class KeyStoreEntry {

    private final String alias;

    private final X509Certificate certificate;

    private final PrivateKey privateKey;

    private final SecretKey secretKey;

    /**
     * Null until setChain is called; the array is kept as given.
     */
    private X509Certificate[] chain;

    public KeyStoreEntry(String alias, X509Certificate certificate) {
        this(alias, certificate, null, null);
    }

    public KeyStoreEntry(String alias, X509Certificate certificate, PrivateKey privateKey) {
        this(alias, certificate, privateKey, null);
    }

    public KeyStoreEntry(String alias, SecretKey secretKey) {
        this(alias, null, null, secretKey);
    }

    /**
     * Only this constructor assigns the fields, and no public constructor pairs a secret key with
     * a certificate or private key.
     */
    private KeyStoreEntry(String alias, X509Certificate certificate, PrivateKey privateKey, SecretKey secretKey) {
        this.alias = alias;
        this.certificate = certificate;
        this.privateKey = privateKey;
        this.secretKey = secretKey;
    }

    public String getAlias() {
        return alias;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public SecretKey getSecretKey() {
        return secretKey;
    }

    /**
     * A secret key decides first, then a private key; for example an entry built from an alias,
     * certificate and private key reports PRIVATE_KEY, while one built from a certificate alone
     * reports TRUST_CERTIFICATE.
     */
    public KeyStoreType getType() {
        if (secretKey != null) {
            return KeyStoreType.SECRET_KEY;
        }
        return privateKey != null ? KeyStoreType.PRIVATE_KEY : KeyStoreType.TRUST_CERTIFICATE;
    }

    public X509Certificate[] getChain() {
        return chain;
    }

    public void setChain(X509Certificate[] chain) {
        this.chain = chain;
    }

    /** The algorithm of the certificate's public key, or of the secret key. */
    public String getAlgorithm() {
        if (certificate != null) {
            return certificate.getPublicKey().getAlgorithm();
        }
        // Null when the entry has neither a certificate nor a secret key.
        return secretKey != null ? secretKey.getAlgorithm() : null;
    }

    /** The object identifier of the certificate's public key algorithm. */
    public String getAlgorithmOID() {
        // Secret key entries have no certificate and so give null.
        return certificate != null ? CertUtil.getAlgorithmOID(certificate) : null;
    }

    public boolean isRootCertificate() {
        // False for entries without a certificate.
        return certificate != null && CertUtil.isRootCertificate(certificate);
    }

    @Override
    public String toString() {
        // The subject is included only for entries that have a certificate.
        return "KeyStoreEntry [alias=" + alias + ", type=" + getType() + ", algorithm=" + getAlgorithm()
                + (certificate != null ? ", subject=" + certificate.getSubjectX500Principal().getName() : "") + "]";
    }
}
