/*
 * Requests and checks RFC 3161 time stamps. A request carries the digest of a document under the
 * subclass's digest OID. It is posted to a time stamp server and accepted only if the response
 * validates against the request and holds a token. Stored responses are read back into tokens,
 * either to compare their message imprint with a fresh digest of the signed document, to read the
 * generation time, or to check the token's signature with a given certificate. Every digest and
 * the token signature check use the provider named by this service's CryptoProvider.
 */
package com.telvatra.crypto.impl;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import com.telvatra.crypto.CryptoFactory;
import com.telvatra.crypto.CryptoProvider;
import com.telvatra.crypto.api.TspService;
import com.telvatra.crypto.util.CertUtil;
import com.telvatra.log.Logger;
import com.telvatra.utils.FileUtils;
import com.telvatra.utils.HttpUtils;
import com.telvatra.utils.exception.CryptoException;
import com.telvatra.utils.exception.CryptoExceptionKeyHolder;

import kz.gov.pki.kalkan.tsp.TSPValidationException;
import kz.gov.pki.kalkan.tsp.TimeStampRequest;
import kz.gov.pki.kalkan.tsp.TimeStampRequestGenerator;
import kz.gov.pki.kalkan.tsp.TimeStampResponse;
import kz.gov.pki.kalkan.tsp.TimeStampToken;

/**
 * Метки времени (RFC 3161): запрос по дайджесту документа, отправка на сервер TSP и проверка ответа.
 * Дайджест и проверка подписи считаются криптопровайдером сервиса.
 */
public abstract class AbstractTspService implements TspService {

    private static final Logger LOG = Logger.getLogger(AbstractTspService.class);

    /**
     * Names the JCA provider for every digest and signature check, and selects the crypto service
     * whose config holds the default time stamp server address.
     */
    private final CryptoProvider provider;

    /**
     * Digest algorithm OID written into each request's message imprint; it is also passed to
     * MessageDigest.getInstance as the algorithm name.
     */
    private final String digestOid;

    protected AbstractTspService(CryptoProvider provider, String digestOid) {
        this.provider = provider;
        this.digestOid = digestOid;
    }

    @Override
    public void createAndSendSignedRequest(PrivateKey privateKey, X509Certificate certClient, byte[] xmlFile) throws CryptoException {
        // Sends to the server address from the provider's crypto service configuration; the call
        // returns normally only when a token was granted.
        requestTimeStamp(CryptoFactory.getCryptoService(provider).getConfig().getTspUrl(), xmlFile);
    }

    @Override
    public void createAndSendSignedRequest(String certFileName, String jksName, String jksPsw, String tspServiceUrl,
            String xmlFileName) throws CryptoException {
        // The document is read from the named file first, so a read failure becomes a
        // CryptoException before any request is sent.
        requestTimeStamp(tspServiceUrl, readFile(xmlFileName));
    }

    /** Asks the server at url for a time stamp of the document and checks that it was granted for it. */
    private void requestTimeStamp(String url, byte[] document) throws CryptoException {
        try {
            TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
            // Asks the server to include its signing certificate in the token.
            generator.setCertReq(true);
            // The current nanosecond clock serves as the nonce, so repeated requests for the same
            // document differ.
            TimeStampRequest request = generator.generate(digestOid, digest(digestOid, document), BigInteger.valueOf(System.nanoTime()));
            LOG.debug("Sending time stamp request to {}", url);
            TimeStampResponse response = new TimeStampResponse(HttpUtils.postToURL(url, "application/timestamp-query", request.getEncoded()));
            // validate compares the response with this request and throws when they do not match;
            // the null check below then rejects responses without a token and reports the server
            // status.
            response.validate(request);
            if (response.getTimeStampToken() == null) {
                throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_VERIFICATION_FAILED, "time stamp not granted: "
                        + response.getStatus());
            }
        } catch (CryptoException e) {
            // Rethrown as is so the generic handler below does not wrap it a second time.
            throw e;
        } catch (Exception e) {
            // Any other failure, such as a network or parsing error, becomes a verification
            // failure that keeps the original cause.
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_VERIFICATION_FAILED, e, e.getMessage());
        }
    }

    @Override
    public boolean checkTSPResponce(byte[] tspResponse, byte[] signedDocument) throws CryptoException {
        TimeStampToken token = readToken(tspResponse);
        // Digests with the algorithm the token itself names rather than digestOid, so responses
        // made with another algorithm still compare correctly.
        String algorithm = token.getTimeStampInfo().getMessageImprintAlgOID();
        // Only the imprint is compared here; the token's signature is checked by checkTspData.
        return Arrays.equals(token.getTimeStampInfo().getMessageImprintDigest(), digest(algorithm, signedDocument));
    }

    @Override
    public Date getTspTime(byte[] tspResponse) throws CryptoException {
        return readToken(tspResponse).getTimeStampInfo().getGenTime();
    }

    @Override
    public boolean checkTspData(byte[] signedDocument, String certFileName, String tspResponseFileName) throws CryptoException {
        byte[] tspResponse = readFile(tspResponseFileName);
        try {
            // Checks the token's signature against the certificate read from certFileName, using
            // this service's provider.
            readToken(tspResponse).validate(CertUtil.readCertificate(certFileName, provider.name()), provider.name());
        } catch (TSPValidationException e) {
            LOG.error("Time stamp is not signed by " + certFileName, e);
            // A signature mismatch is a negative result, not an error; other failures still throw.
            return false;
        } catch (Exception e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_VERIFICATION_FAILED, e, e.getMessage());
        }
        // Reached only with a valid signature; the imprint must also match the document.
        return checkTSPResponce(tspResponse, signedDocument);
    }

    private static TimeStampToken readToken(byte[] tspResponse) throws CryptoException {
        try {
            TimeStampToken token = new TimeStampResponse(tspResponse).getTimeStampToken();
            // A response without a token, for example a rejected one, raises a CryptoException
            // instead of returning null.
            if (token == null) {
                throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_VERIFICATION_FAILED, "no time stamp token");
            }
            return token;
        } catch (CryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_VERIFICATION_FAILED, e, e.getMessage());
        }
    }

    private byte[] digest(String algorithm, byte[] data) throws CryptoException {
        try {
            // The OID string itself is the algorithm name, so the provider must map OIDs to
            // digests; any failure is reported as an unknown algorithm.
            return MessageDigest.getInstance(algorithm, provider.name()).digest(data);
        } catch (Exception e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_ALGORITHM, e, algorithm);
        }
    }

    private static byte[] readFile(String fileName) throws CryptoException {
        try {
            return FileUtils.readFile(fileName);
        } catch (IOException e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_X509_CERT_FILE_NOT_FOUND, e, fileName);
        }
    }
}
