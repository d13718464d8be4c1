package com.telvatra.crypto;

/**
 * Перечисление с типами сертификатов формирования ЭЦП.
 *
 */
public enum CertificateType {
    /**
     * Certificate kind for signing; it is separate from CryptoProvider and
     * DigitalSignatureAlgorithm.
     */
    RSA,
    GOST
}
