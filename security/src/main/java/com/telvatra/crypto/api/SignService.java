package com.telvatra.crypto.api;

import com.telvatra.crypto.CryptoProvider;
import com.telvatra.utils.exception.CryptoException;

import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * XML and PKCS#7 signing. Implementations are obtained through CryptoFactory.getSignService, which
 * requires init first.
 */
public interface SignService {

    /**
     * Подпись данных ГОСТ ключом
     *
     * @param xml        данные
     * @param cert       сертификат
     * @param privateKey приватный ключ
     * @param uri        тип алгоритма согласования
     * @return подпись
     * @throws CryptoException
     */
    public byte[] signXml(byte[] xml, X509Certificate cert, PrivateKey privateKey, String uri) throws CryptoException;

    /**
     * Like signXml, but the signed reference is chosen by an XPath expression instead of a URI.
     */
    public byte[] signXmlWithXPath(byte[] xml, X509Certificate cert, PrivateKey privateKey, String referenceXPath) throws CryptoException;

    /**
     * Подпись данных ГОСТ ключом
     *
     * @param xml        данные
     * @param cert       сертификат
     * @param privateKey приватный ключ
     * @param uri        тип алгоритма согласования
     * @return подпись
     * @throws CryptoException
     */
    public byte[] signXmlWithAgreement(byte[] xml, X509Certificate cert, PrivateKey privateKey, String uri, String agreement) throws CryptoException;

    /**
     * Подпись данных ключом из хранилища (для использования нужно дополнительно настроить хранилище)
     *
     * @param xml   данные
     * @param alias алиас хранилища
     * @return подпись
     * @throws CryptoException
     */
    public byte[] signXml(byte[] xml, String alias) throws CryptoException;

    /**
     * Подпись данных ключом по умолчанию
     *
     * @param data данные
     * @return
     * @throws CryptoException
     */
    public byte[] signXml(byte[] data) throws CryptoException;

    /**
     * Подпись данных обьектом PKCS7 единым сообщением ГОСТ ключом
     *
     * @param data       данные
     * @param cert       сертификат
     * @param privateKey приватный ключ
     * @return подпись
     * @throws CryptoException
     */
    public byte[] signWithPKCS12InPKCS7(byte[] data, PrivateKey privateKey, X509Certificate cert) throws CryptoException;

    /**
     * Sets the certificate used by the one-argument signXml.
     */
    void setDefaultCertificate(X509Certificate certificate);

    /**
     * Sets the private key used by the one-argument signXml.
     */
    void setDefaultPrivateKey(PrivateKey defaultPrivateKey);

    /**
     * Signs into PKCS#7 with a GOST 34.10 key.
     */
    byte[] signPKCS7WithGOST3410Key(byte[] data, PrivateKey privateKey, X509Certificate cert) throws CryptoException;

    /**
     * Signs request data with the given key and certificate.
     */
    byte[] signRequest(byte[] data, PrivateKey privateKey, X509Certificate certificate) throws CryptoException;

    /**
     * The digest algorithm follows from the certificate.
     */
    byte[] calculateDataDigest(InputStream dataStream, X509Certificate certificate) throws Exception;
    /**
     * Here the digest algorithm is given explicitly by OID, together with the provider.
     */
    byte[] calculateDataDigest(InputStream dataStream, String oidDigest, CryptoProvider provider) throws Exception;

    /**
     * Returns the document content without its signature.
     */
    public byte[] getContentFromSignedXml(byte[] message) throws CryptoException;

    /**
     * Extracts the signer certificate embedded in the XML.
     */
    public X509Certificate getCertificateFromXml(byte[] message) throws CryptoException;
}
