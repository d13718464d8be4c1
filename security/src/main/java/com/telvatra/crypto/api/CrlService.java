package com.telvatra.crypto.api;

import com.telvatra.crypto.model.CRLWrapper;
import com.telvatra.utils.exception.CryptoException;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Сервис взаимодействия с CRL.
 *
 */
public interface CrlService {

    /**
     * Обновление CRL согласно конфигурации
     * @return массив оберток, содержащих обновленные CRL безотносительно даты публикации, следующей публикации и проверочной подписи + возможные проблемы, возникшие во время обновлений
     * @throws CryptoException
     */
    List<CRLWrapper> updateAllCRLs() throws CryptoException;


    /**
     * Проверка подписи СОЗ
     *
     * @param crl          - crl
     * @param certificates - массив сертификатов - кандидатов на публикацию данного СОЗ
     * @return результат проверки подписи данного СОЗ, true - корректно
     */
    boolean isCRLSigned(X509CRL crl, Collection<X509Certificate> certificates);

    /**
     * Парсинг CDP расширения сертификата(byte[]) и получение списка URL для скачивания CRL, если расширение присутствует
     *
     * @param certificateBytes - сертификат
     * @return список URLs
     */
    List<String> parseCRLUrlsExtension(byte[] certificateBytes);

    /**
     * Проверка актуальности CRL
     *
     * @param crl
     * @param date - опорная дата для проверки
     * @return результат проверки
     */
    boolean isCRLActual(X509CRL crl, Date date);

    /**
     * Проверка подписи всех дополнительных областей с последующей проверкой их актуальности
     *
     * @param crlWrappers - список оберток CRL
     */
    void checkCRLSignatureAndValidity(List<CRLWrapper> crlWrappers);


    /**
     * Проверка подписи
     */
    void verifyCRLSignature(X509CRL crl, PublicKey pk) throws CryptoException;

    /**
     * Revocation check without an explicit CRL; the source of revocation data is left to the
     * implementation.
     */
    boolean isCertificateRevoked(X509Certificate cert) throws CryptoException;

    /**
     * Checks the certificate against the given CRL only.
     */
    boolean isCertificateRevoked(X509Certificate cert, X509CRL crl);

    /**
     * Looks up a serial number alone in the given CRL, with no certificate needed.
     */
    boolean isCertificateRevoked(BigInteger serialNumber, X509CRL crl) ;

    /**
     * Downloads and parses a CRL from the given URL.
     */
    X509CRL getCRLFromURL(String crlUrlStr) throws CryptoException;

    /**
     * Parses raw CRL bytes into an X509CRL.
     */
    X509CRL readCRL(byte[] bytes) throws CryptoException;

    /**
     * Returns a CRL that includes the certificate. updateNextUpdate moves the next update to
     * tomorrow instead of keeping the given CRL's.
     */
    X509CRL addCertificateToCRL(X509Certificate cert, X509CRL crl, boolean updateNextUpdate) throws CryptoException;

}
