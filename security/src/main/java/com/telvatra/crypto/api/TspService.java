package com.telvatra.crypto.api;

import com.telvatra.utils.exception.CryptoException;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Сервис для работы с TSP.
 *
 */
public interface TspService {

    /**
     * Создание и отправка запроса TSP для метки времени
     *
     * @param privateKey приватный ключ, муниципальный ЭП.
     * @param certClient клиентский сертификат.
     * @param xmlFile    XML документ для добавления в запрос.
     * @throws CryptoException
     */
    void createAndSendSignedRequest(PrivateKey privateKey, X509Certificate certClient, byte[] xmlFile) throws CryptoException;

    /**
     * Создание и отправка запроса TSP для метки времени
     *
     * @param certFileName  сертификат в виде файла.
     * @param jksName       сертификат в виде JKS файла.
     * @param jksPsw        пароль на JKS файл.
     * @param tspServiceUrl URL для запроса TSP.
     * @param xmlFileName   XML документ для добавления в запрос.
     * @throws CryptoException
     */
    public void createAndSendSignedRequest(String certFileName, String jksName, String jksPsw, String tspServiceUrl, String xmlFileName) throws CryptoException;

    /**
     * Сравнение хэша в ответе с тем что расчитали согласно алгоритму полученному в ответе
     *
     * @param tspResponse    ответ сервера от TSP.
     * @param signedDocument подписанный XML документ.
     * @return true совпали, иначе false.
     * @throws CryptoException
     */
    boolean checkTSPResponce(byte[] tspResponse, byte[] signedDocument) throws CryptoException;

    /**
     * Reads the timestamp time from a TSP response.
     */
    Date getTspTime(byte[] tspResponse) throws CryptoException;

    /**
     * Checks a timestamp against a document, using a certificate and a response read from files.
     */
    boolean checkTspData(byte[] signedDocument, String certFileName, String tspResponseFileName) throws CryptoException;

}
