/*
 * Runs a time-stamp round trip for each CryptoProvider against a local TimeStampServer. init gives
 * every provider its own root, TSA certificate and server, then passes the KALKAN and GAMMA94
 * server URLs into the library as their TSP addresses. The parameterized test sends requests
 * through the TspService and posts a hand-built request straight to the server. It then checks the
 * reply against the document, its time and the TSA certificate. The servers live for the whole
 * class and are closed once, after all runs.
 */
package com.telvatra.crypto;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import kz.gov.pki.kalkan.asn1.x509.KeyPurposeId;
import kz.gov.pki.kalkan.asn1.x509.KeyUsage;
import kz.gov.pki.kalkan.tsp.TimeStampRequestGenerator;

import com.telvatra.crypto.TestPki.Issued;
import com.telvatra.crypto.TestPki.Kind;
import com.telvatra.crypto.api.TspService;
import com.telvatra.crypto.config.VerifyXmlConfig;
import com.telvatra.utils.HttpUtils;
import com.telvatra.utils.exception.CryptoException;

import stub.tsp.TimeStampServer;

class TimeStampTest {

    /**
     * The Cyrillic text makes these multibyte UTF-8 bytes. The same array is sent, hashed and
     * compared, so any other encoding of the text would fail the checks.
     */
    private static final byte[] DOCUMENT = "<doc>время</doc>".getBytes(StandardCharsets.UTF_8);

    /**
     * Shared by both parameter runs. Files named after the provider keep their documents apart,
     * while tsa.cer and other.cer are rewritten on each run.
     */
    @TempDir
    static Path folder;

    /**
     * Filled once by init and read by each run, keyed by provider.
     */
    private static final Map<CryptoProvider, TimeStampServer> SERVERS = new EnumMap<CryptoProvider, TimeStampServer>(CryptoProvider.class);
    /**
     * Keeps each TSA certificate so the test can later hand it to checkTspData as a file.
     */
    private static final Map<CryptoProvider, X509Certificate> TSA_CERTIFICATES = new EnumMap<CryptoProvider, X509Certificate>(CryptoProvider.class);

    /** KALKAN's time stamps are asked of a server with an ECGOST key, GAMMA94's of one with an RSA key. */
    @BeforeAll
    static void init() throws Exception {
        for (CryptoProvider provider : CryptoProvider.values()) {
            // KALKAN gets an ECGOST chain and any other provider an RSA one, so GAMMA94's server
            // signs with SHA1WITHRSA under the KALKAN provider.
            Kind kind = provider == CryptoProvider.KALKAN ? Kind.ECGOST : Kind.RSA;
            Issued root = TestPki.root(kind, TestPki.rootName(kind));
            KeyPair tsaKeys = kind.keys();
            // The TSA certificate allows digital signature only and carries the timeStamping
            // purpose, which TestPki adds as a critical extended key usage. It is valid from a day
            // ago for 100 days.
            X509Certificate tsaCertificate = TestPki.certificate(kind, "CN=TSA,C=KZ", tsaKeys.getPublic(), root, root.keys, false,
                    new Date(System.currentTimeMillis() - TestPki.DAY), new Date(System.currentTimeMillis() + 100 * TestPki.DAY), null,
                    KeyUsage.digitalSignature, KeyPurposeId.id_kp_timeStamping);
            TSA_CERTIFICATES.put(provider, tsaCertificate);
            SERVERS.put(provider, new TimeStampServer(tsaKeys.getPrivate(), tsaCertificate,
                    kind == Kind.ECGOST ? "GOST3411WITHECGOST3410" : "SHA1WITHRSA", "KALKAN"));
        }
        // Must follow the loop, since both URLs come from the servers it started. No LDAP delegate
        // is given.
        TestPki.init(new VerifyXmlConfig().setTspUrl(SERVERS.get(CryptoProvider.KALKAN).url()),
                new VerifyXmlConfig().setTspUrl(SERVERS.get(CryptoProvider.GAMMA94).url()), null);
    }

    @AfterAll
    static void stop() {
        // Closes every server that init started, once all parameter runs are done.
        SERVERS.values().forEach(TimeStampServer::close);
    }

    @ParameterizedTest
    @EnumSource(CryptoProvider.class)
    void requestsChecksAndDatesATimeStamp(CryptoProvider provider) throws Exception {
        TspService tsp = CryptoFactory.getCryptoService(provider).getTspService();
        TimeStampServer server = SERVERS.get(provider);
        // No result of either send is checked; each passes if it throws nothing. The first takes
        // only the document bytes, the second the server URL and a path to the same bytes written
        // to disk.
        tsp.createAndSendSignedRequest(null, null, DOCUMENT);
        Path document = Files.write(folder.resolve(provider + ".xml"), DOCUMENT);
        tsp.createAndSendSignedRequest(null, null, null, server.url(), document.toString());

        // A digest OID is chosen per provider. The digest is computed by the JCA provider
        // registered under the enum name, and the request carries nonce 1.
        String digestOid = provider == CryptoProvider.KALKAN ? "1.2.643.2.2.9" : "1.3.6.1.4.1.6801.1.2.1";
        byte[] request = new TimeStampRequestGenerator().generate(digestOid,
                MessageDigest.getInstance(digestOid, provider.name()).digest(DOCUMENT), BigInteger.ONE).getEncoded();
        byte[] response = HttpUtils.postToURL(server.url(), "application/timestamp-query", request);

        // The reply must match the original bytes and fail for other text. Its time must lie
        // within a minute of now.
        assertTrue(tsp.checkTSPResponce(response, DOCUMENT));
        assertFalse(tsp.checkTSPResponce(response, "<doc>другой</doc>".getBytes(StandardCharsets.UTF_8)));
        assertTrue(Math.abs(tsp.getTspTime(response).getTime() - System.currentTimeMillis()) < 60_000);
        Path certFile = Files.write(folder.resolve("tsa.cer"), TSA_CERTIFICATES.get(provider).getEncoded());
        Path responseFile = Files.write(folder.resolve(provider + ".tsr"), response);
        // Checked against the file of the TSA certificate that signed it, the reply must pass;
        // against an unrelated new RSA root it must fail.
        assertTrue(tsp.checkTspData(DOCUMENT, certFile.toString(), responseFile.toString()));
        Path otherCert = Files.write(folder.resolve("other.cer"), TestPki.root(Kind.RSA, TestPki.KALKAN_RSA_ROOT).certificate.getEncoded());
        assertFalse(tsp.checkTspData(DOCUMENT, otherCert.toString(), responseFile.toString()));

        // Both the altered URL and the absent file are bad inputs here, so only the exception type
        // is asserted, not which input caused it.
        assertThrows(CryptoException.class, () -> tsp.createAndSendSignedRequest(null, null, null, server.url() + "x",
                folder.resolve("missing.xml").toString()));
    }
}
