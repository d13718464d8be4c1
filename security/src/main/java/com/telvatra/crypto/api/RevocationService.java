package com.telvatra.crypto.api;

import java.security.cert.X509Certificate;

/**
 * Сервис проверки на отозванность входящего сертификата открытого ключа.
 *
 */
public interface RevocationService {

    /**
     * Проверка входящего сертификата на отозванность
     *
     * @param cert проверяемый сертификат
     * @return true сертификат отозван, иначе false
     * @throws Exception
     */
    boolean isCertificateRevoked(X509Certificate cert) throws Exception;

}
