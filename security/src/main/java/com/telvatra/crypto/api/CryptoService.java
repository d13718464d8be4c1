package com.telvatra.crypto.api;

import com.telvatra.crypto.CryptoProvider;
import com.telvatra.crypto.config.VerifyXmlConfig;
import com.telvatra.crypto.model.SignatureInfoDto;
import com.telvatra.utils.exception.CryptoException;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.cert.X509Extension;
import java.util.List;

/**
 * Сервис для операции с ключами, сертификатами
 *
 */
public interface CryptoService {

    /**
     * Получить провайдера
     *
     * @return
     */
    CryptoProvider getProvider();

    /**
     * Получить конфигурацию
     *
     * @return
     */
    VerifyXmlConfig getConfig();

    /**
     * Получить провайдера сертификатов
     */
    CertificateFactory getCertificateFactory();

    /**
     * Получить обьект CrlServis для работы с CRL
     *
     * @return
     */
    CrlService getCrlService();

    /**
     * Получить обьект OcspService для работы с OCSP
     *
     * @return
     */
    OcspService getOcspService();

    /**
     * Получить обьект TspService для работы с TSP
     *
     * @return
     */
    TspService getTspService();

    /**
     * Получить обьект PKCS12CertParser для работы PKCS12 сертификатами
     * @return
     */
    PKCS12CertParser getCertParser();

    /**
     * Получить OID алгоритма шифрования сертификата
     * @param cert сертификат
     * @return OID алгоритма в виде строки
     */
    String getAlgorithmOID(X509Certificate cert);

    /**
     * Получить значение authorityKeyIdentifier
     */
    BigInteger getAuthorityKeyId(X509Extension certificate) throws IOException;

    /**
     * Returns the raw authorityKeyIdentifier bytes, unlike getAuthorityKeyId, which returns them
     * as a number.
     */
    byte[] getAuthorityKeyIdData(X509Extension extension) throws IOException;

    /**
     * Получение значение subjectKeyIdentifier
     *
     */
    BigInteger getSubjectKeyId(X509Extension certificate) throws IOException;

    /**
     * Получение массив сертификатов из данных
     * @param derData - данные сертификата в формате DER
     *
     * @return массив сертификатов
     * @throws CryptoException
     */
    List<byte[]> getCerts(byte[] derData) throws CryptoException;

    /**
     * Получить информацию о подписях из PKCS7
     * @param data данные в формате PKCS#7
     * @return информация о подписях
     */
    SignatureInfoDto[] getCertificatesFromPKCS7(byte[] data) throws CryptoException;

    /**
     * Получить из данных в формате PKCS#7 исходное содержимое документа
     * @param data данные в формате PKCS#7
     * @return исходное содержимое документа
     */
    byte[] getContentFromPKCS7Message(byte[] data) throws CryptoException;

    /**
     * Writes the object in PEM form and returns the stream holding the output.
     */
    OutputStream printPEMObject(Object pemObject) throws CryptoException;

}
