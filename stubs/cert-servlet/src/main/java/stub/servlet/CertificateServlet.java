/*
 * Stand-in for the certificate authority's certificate servlet, which can not be had here. On
 * 127.0.0.1 it answers, from the certificates it is given:
 * requestType=GET_CERTS with DN and root (1: the root store, 0: the others) with a DER SEQUENCE
 * of OCTET STRING certificates of that subject; requestType=GET_CERT_DATA with parentDN and
 * rparentSerialNumber with that certificate; and a POSTed revocation form (revdate, revreason,
 * revcomm, certificate) by recording it and answering OK.
 */
package stub.servlet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.security.auth.x500.X500Principal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kz.gov.pki.kalkan.asn1.ASN1EncodableVector;
import kz.gov.pki.kalkan.asn1.DEROctetString;
import kz.gov.pki.kalkan.asn1.DERSequence;

public class CertificateServlet implements AutoCloseable {

    private final List<X509Certificate> roots = new CopyOnWriteArrayList<X509Certificate>();
    private final List<X509Certificate> others = new CopyOnWriteArrayList<X509Certificate>();
    /** The serial numbers of the revoked certificates, each with the form it was revoked with. */
    public final Map<BigInteger, Map<String, String>> revoked = new ConcurrentHashMap<BigInteger, Map<String, String>>();
    private final HttpServer server;

    public CertificateServlet() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange);
            } catch (Exception e) {
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public void add(X509Certificate cert, boolean root) {
        (root ? roots : others).add(cert);
    }

    /** The address of the servlet's context; any servlet name under it answers. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ca/";
    }

    private void answer(HttpExchange exchange) throws Exception {
        boolean post = "POST".equals(exchange.getRequestMethod());
        Map<String, String> params = parse(post ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery());
        byte[] body;
        if ("GET_CERTS".equals(params.get("requestType"))) {
            ASN1EncodableVector certs = new ASN1EncodableVector();
            for (X509Certificate cert : "1".equals(params.get("root")) ? roots : others) {
                if (cert.getSubjectX500Principal().equals(new X500Principal(params.get("DN")))) {
                    certs.add(new DEROctetString(cert.getEncoded()));
                }
            }
            body = new DERSequence(certs).getDEREncoded();
        } else if ("GET_CERT_DATA".equals(params.get("requestType"))) {
            body = find(new X500Principal(params.get("parentDN")), new BigInteger(params.get("rparentSerialNumber")));
        } else if (post && params.containsKey("certificate")) {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(Base64.getMimeDecoder().decode(params.get("certificate"))));
            revoked.put(cert.getSerialNumber(), params);
            body = "OK".getBytes(StandardCharsets.UTF_8);
        } else {
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private byte[] find(X500Principal subject, BigInteger serial) throws CertificateEncodingException {
        for (List<X509Certificate> store : List.of(roots, others)) {
            for (X509Certificate cert : store) {
                if (cert.getSubjectX500Principal().equals(subject) && cert.getSerialNumber().equals(serial)) {
                    return cert.getEncoded();
                }
            }
        }
        return null;
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : form == null ? new String[0] : form.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                params.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
