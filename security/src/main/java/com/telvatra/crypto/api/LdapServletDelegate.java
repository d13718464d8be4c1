package com.telvatra.crypto.api;

import com.telvatra.utils.ldap.LdapCertex;

import java.math.BigInteger;
import java.net.MalformedURLException;

/**
 * Обеспечивает доступ к функциям сервлета для получения LDAP.
 *
 */

public interface LdapServletDelegate extends LdapCertex {

    /**
     * Получени экземпляра делегата из спичка серверов
     * @param servers список серверов (через запятую, соединять с портом ":", напр. ldap1.example:22,ldap2.example:22)
     * @return экземпляр делегата
     * @throws MalformedURLException
     */
    public LdapServletDelegate getInstance(String servers, String entry, int timeOut, int attemptsMax) throws MalformedURLException;

    /**
     * Same as the overload above, with isTLS choosing a TLS connection.
     */
    public LdapServletDelegate getInstance(String servers, String entry, int timeout, int attemptsMax, boolean isTLS) throws MalformedURLException;

    /**
     * Получени экземпляра делегата из спичка серверов
     * @param servers список серверов (через запятую, соединять с портом ":", напр. ldap1.example:22,ldap2.example:22)
     * @return экземпляр делегата
     * @throws MalformedURLException
     */
    public LdapServletDelegate getInstance(String servers, int timeout, int attemptsMax) throws MalformedURLException;

    /**
     * Server-list overload without an entry, with isTLS choosing a TLS connection.
     */
    public LdapServletDelegate getInstance(String servers, int timeout, int attemptsMax, boolean isTLS) throws MalformedURLException;

    /**
     * Запрос на отпрвку данных в OCSP
     * @param request - данные
     * @return - возвращает ответ в виде массива байт
     * @throws Exception
     */
    byte[] queryOcsp(byte[] request) throws Exception;

    /**
     * Запрос на отпрвку данных в Certbox
     * @param request - данные
     * @return - возвращает ответ в виде массива байт
     * @throws Exception
     */
    byte[] queryPkcs10(byte[] request) throws Exception;

    /**
     * Запрос сертификата
     */
    byte[] queryCert(String dn, BigInteger serialNumber, boolean isDelta) throws Exception;

    /**
     * Запрос нескольких сертификатов
     * <p/>
     * searchKey - DN, value - BIN
     * @param isDelta - полная/дельта
     * @return
     */
    byte[][] queryCerts(String subjectDN, boolean isDelta) throws Exception;


    /**
     * Запрос на скачивание CRL
     * @param crlUrlStr
     * @return
     * @throws Exception
     */
    byte[][] queryCRL(String crlUrlStr) throws Exception;
}
