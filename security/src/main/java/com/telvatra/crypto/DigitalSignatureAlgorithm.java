package com.telvatra.crypto;

/**
 * Перечисление с алгоритмами формирования ЭЦП.
 *
 */
public enum DigitalSignatureAlgorithm {
    /**
     * Names of signature algorithms; this enum carries no OIDs or other data.
     */
    GOST3410,
    ECGOST3410,
    ECGOST34310,
    RSA
}
