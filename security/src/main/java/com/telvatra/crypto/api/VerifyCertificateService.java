/*
 * Declares one operation that checks an X509 certificate and reports failure by throwing
 * CryptoException.
 */
package com.telvatra.crypto.api;

import com.telvatra.utils.exception.CryptoException;

import java.security.cert.X509Certificate;

/**
 * Интерфейс для работы с сертификатами.
 *
 */
public interface VerifyCertificateService {

    void verifyX509Certificate(X509Certificate cert) throws CryptoException;
}
