package com.telvatra.crypto.api;

import com.telvatra.crypto.model.CertificateStatus;
import com.telvatra.utils.exception.CryptoException;

import java.security.cert.X509Certificate;

/**
 * Сервис для работы с OCSP.
 *
 */
public interface OcspService {

    /**
     * Создание запроса OCSP.
     *
     * @param cert        проверяемый сертификат
     * @param caCertFiles CA сертификат в файле формате X509
     * @return массив байт запроса.
     * @throws CryptoException
     */
    byte[] createOcspRequest(X509Certificate cert, String caCertFiles) throws CryptoException;

    /**
     * Получение ответа OCSP.
     *
     * @param resp массив байт от ответа сервера OCSP
     * @return сертификат из ответа
     * @throws CryptoException
     */
    X509Certificate parseResponse(byte[] resp) throws CryptoException;

    /**
     * Checks the key usage of the certificate; the accepted usages are up to the implementation.
     */
    boolean hasKeyUsage(X509Certificate cert) throws CryptoException;

    /**
     * Returns raw response bytes, not a parsed status.
     */
    byte[] checkRevocation(X509Certificate cert) throws CryptoException;

    /**
     * Builds the request, sends it and returns a parsed status, unlike checkRevocation.
     */
    CertificateStatus requestOCSP(X509Certificate cert, String caCertFiles) throws CryptoException;
}
