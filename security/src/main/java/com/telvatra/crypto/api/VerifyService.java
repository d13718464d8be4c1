package com.telvatra.crypto.api;

import com.telvatra.crypto.CryptoProvider;
import com.telvatra.crypto.model.SignatureInfoDto;
import com.telvatra.utils.exception.CryptoException;

import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Интерфейс для проверки сертификатов.
 *
 */
public interface VerifyService {

    /**
     * Парсинг данных и получение сертификата ключа проверки ЭЦП
     *
     * @param inDocument данные
     * @return сертификат ключа проверки ЭЦП
     * @throws CryptoException
     */
    X509Certificate parseSignedXml(byte[] inDocument) throws CryptoException;

    /**
     * Парсинг данных и получение сертификата ключа проверки ЭЦП
     *
     * @param inDocument данные
     * @return сертификат ключа проверки ЭЦП
     * @throws CryptoException
     */
    X509Certificate parseCertificateFromSignedXml(byte[] inDocument) throws CryptoException;

    /**
     * Парсинг данных и получение сертификата ключа проверки ЭЦП и считывание соглашения
     *
     * @param inDocument
     * @return
     * @throws CryptoException
     */
    SignatureInfoDto parseSignedXmlWithUserAgreement(byte[] inDocument) throws CryptoException;

    /**
     * Парсинг данных и получение сертификата ключа проверки ЭЦП
     *
     * @param document данные
     * @return сертификат ключа проверки ЭЦП
     * @throws CryptoException
     */
    X509Certificate parseXmlSignature(Document document) throws CryptoException;

    /**
     * Полная проверка подписи.
     *
     * @param cert сертификат ключа проверки ЭЦП
     * @return сертификат ключа проверки ЭЦП, при позитивной проверке. В ином случает null.
     * @throws CryptoException
     */
    byte[] verifyCertificate(X509Certificate cert) throws CryptoException;

    /**
     * Полная проверка сертификата ключа проверки ЭЦП
     *
     * @param certOrChain Сертификат ключа проверки ЭЦП конечного или промежуточного центра сертификации
     * @param provider    криптопровайдер
     */
    byte[] verifyCertificate(byte[] certOrChain, CryptoProvider provider) throws CryptoException;

    /**
     * Takes the provider explicitly, because PKCS#7 verification depends on it.
     */
    boolean verifyPKCS7Message(byte[] inFile, CryptoProvider provider) throws CryptoException;

    /**
     * Fails by throwing when the certificate is outside its validity period.
     */
    void verifyCertificateExpiration(X509Certificate cert) throws CryptoException;

    /**
     * Проверяет, является ли сертификат действительным
     * @param cert Сертификат для проверки
     * @return Сертификат, готовый для проверки подписи
     * @throws CryptoException
     */
    X509Certificate verifyCertificateTrusted(X509Certificate cert) throws CryptoException;

    /**
     * Fails by throwing CryptoException when the certificate's policies are rejected.
     */
    public void verifyCertificatePolicies(X509Certificate cert) throws CryptoException;

    /**
     * Полная проверка подписи.
     *
     * @param is поток данных для проверки документа
     * @return true если сертификат находится в списке отозванных, иначе false
     * @throws CryptoException
     */
    boolean verifyXmlStream(InputStream is, byte[] usersCert) throws CryptoException;

    /**
     * Проверяет подпись корневого сертификата пользователем. Если сертификат - корневой, то проверка будет
     * осуществлена по умолчанию.
     *
     * @param userCert Пользовательский сертификат
     * @param certRoot Корневой сертификат, проверяемый корневым сертификатом пользователя
     * @throws CryptoException
     */
    boolean checkUserAndRootCertsCompliance(String pathToPem, String userCert, String certRoot) throws CryptoException;

    /**
     * Осуществляем проверку заданного сертификата заданным ключом, тем самым проверяя с помощью алгоритма
     * сертификата подпись(сигнатуру), срок действия и т.д.
     *
     * @param trustedCa             Если значение null, то проверка входящего сертификата выполнится сверху вниз
     *                              Если значение not null, то проверка входящего сертификата будет проверяться
     *                              сертификатом trustedCa
     * @param cert
     * @param trustedSignCertBase64 Строка с открытым ключом проверки ЭП в Base64
     * @return
     */
    boolean checkCertificateSignature(X509Certificate cert, X509Certificate trustedCa,
                                      String trustedSignCertBase64);

    /**
     * Получает структуру корневых сертификатов для заданного
     *
     * @param pathToPem
     * @param cert
     * @return
     * @throws CryptoException
     */
    List getRootCertificateStructures(String pathToPem, List cert) throws CryptoException;

    /**
     * Fails by throwing when the certificate is not acceptable for signing.
     */
    void checkCertificateForSignature(X509Certificate signCertificate) throws CryptoException;

    /**
     * Checks validity at checkTime instead of the current time.
     */
    void checkCertificateValidity(X509Certificate cert, Date checkTime) throws CryptoException;

    /**
     * Only detects whether a signature is present; it does not verify it.
     */
    boolean isXmlSigned(byte[] documentBytes) throws CryptoException;

    /**
     * Verifies the signature value itself; a false result means the check failed without an
     * exception.
     */
    public boolean verifyXmlSignatureValue(byte[] message) throws CryptoException;

    /**
     * Получить сертификаты подписей XML документа
     * @param xmlData XML документ
     * @return массив содержащий сертификаты и даты подписей
     */
    SignatureInfoDto[] getCertificatesFromXml(byte[] xmlData) throws CryptoException;
}
