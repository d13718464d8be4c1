/*
 * Immutable holder for a private key, a public key, a user certificate and a CA certificate; the
 * constructor stores all four as given, without checks, so any of them may be null.
 */
package com.telvatra.crypto.model;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

/**
 * Ключи и сертификаты, прочитанные из бинарного хранилища GAMMA94.
 */
public class MGDKeyStoreEntry {

    private final PrivateKey privateKey;

    private final PublicKey publicKey;

    private final X509Certificate userCertificate;

    private final X509Certificate caCertificate;

    /**
     * Argument order is private key, public key, user certificate, CA certificate; swapping the
     * two certificates still compiles.
     */
    public MGDKeyStoreEntry(PrivateKey privateKey, PublicKey publicKey, X509Certificate userCertificate,
            X509Certificate caCertificate) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.userCertificate = userCertificate;
        this.caCertificate = caCertificate;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public X509Certificate getUserCertificate() {
        return userCertificate;
    }

    public X509Certificate getCaCertificate() {
        return caCertificate;
    }
}
