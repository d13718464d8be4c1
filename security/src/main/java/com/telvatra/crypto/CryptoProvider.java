/*
 * Lists the supported crypto providers, each paired with a certificate authority code returned by
 * getCertificateAuthority.
 */
package com.telvatra.crypto;

public enum CryptoProvider {
    KALKAN("NCA"),
    GAMMA94("TCCA");

    CryptoProvider(String certificateAuthority) {
        this.certificateAuthority = certificateAuthority;
    }

    private String certificateAuthority;

    public String getCertificateAuthority() {
        return certificateAuthority;
    }
}
