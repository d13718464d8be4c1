/*
 * Stand-in for a time-stamp server, which can not be had here: it answers RFC 3161 time-stamp
 * requests, POSTed over HTTP on 127.0.0.1, with time-stamp tokens signed by the key and
 * certificate it is given.
 */
package stub.tsp;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpServer;

import kz.gov.pki.kalkan.asn1.ASN1ObjectIdentifier;
import kz.gov.pki.kalkan.asn1.cmp.PKIStatus;
import kz.gov.pki.kalkan.asn1.cmp.PKIStatusInfo;
import kz.gov.pki.kalkan.asn1.tsp.TimeStampResp;
import kz.gov.pki.kalkan.cert.jcajce.JcaCertStore;
import kz.gov.pki.kalkan.jce.provider.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import kz.gov.pki.kalkan.operator.jcajce.JcaContentSignerBuilder;
import kz.gov.pki.kalkan.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import kz.gov.pki.kalkan.tsp.TimeStampRequest;
import kz.gov.pki.kalkan.tsp.TimeStampTokenGenerator;

public class TimeStampServer implements AutoCloseable {

    private final HttpServer server;

    private final AtomicLong serial = new AtomicLong();

    /**
     * @param key the time-stamp authority's key
     * @param cert its certificate, sent in the tokens
     * @param signatureAlgorithm the signature the tokens are signed with, such as SHA1WITHRSA or
     *        GOST3411WITHECGOST3410
     * @param provider the provider that signs
     */
    public TimeStampServer(PrivateKey key, X509Certificate cert, String signatureAlgorithm, String provider) throws Exception {
        TimeStampTokenGenerator generator = new TimeStampTokenGenerator(new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().setProvider(provider).build())
                .build(new JcaContentSignerBuilder(signatureAlgorithm).setProvider(provider).build(key), cert),
                new ASN1ObjectIdentifier("1.2.3.4.1"));
        generator.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] answer;
            try {
                TimeStampRequest request = new TimeStampRequest(exchange.getRequestBody().readAllBytes());
                answer = new TimeStampResp(new PKIStatusInfo(PKIStatus.GRANTED), generator.generate(request,
                        BigInteger.valueOf(serial.incrementAndGet()), new Date()).toCMSSignedData().getContentInfo())
                        .getEncoded();
            } catch (Exception e) {
                answer = new TimeStampResp(new PKIStatusInfo(PKIStatus.REJECTION), null).getEncoded();
            }
            exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/tsp";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
