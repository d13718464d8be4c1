/*
 * Stand-in for an OCSP responder, which can not be had here: it answers OCSP requests, POSTed over
 * HTTP on 127.0.0.1 or handed to answer(), with the status it was given for each serial number
 * (good, revoked, else unknown), in a basic response signed with the key and certificate it is
 * given. The certificate identifiers of the request are echoed whatever their hash algorithm.
 */
package stub.ocsp;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpServer;

import kz.gov.pki.kalkan.asn1.ASN1EncodableVector;
import kz.gov.pki.kalkan.asn1.ASN1Object;
import kz.gov.pki.kalkan.asn1.DERBitString;
import kz.gov.pki.kalkan.asn1.DEREnumerated;
import kz.gov.pki.kalkan.asn1.DERGeneralizedTime;
import kz.gov.pki.kalkan.asn1.DERNull;
import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;
import kz.gov.pki.kalkan.asn1.DEROctetString;
import kz.gov.pki.kalkan.asn1.DERSequence;
import kz.gov.pki.kalkan.asn1.ocsp.BasicOCSPResponse;
import kz.gov.pki.kalkan.asn1.ocsp.CertID;
import kz.gov.pki.kalkan.asn1.ocsp.CertStatus;
import kz.gov.pki.kalkan.asn1.ocsp.OCSPObjectIdentifiers;
import kz.gov.pki.kalkan.asn1.ocsp.OCSPRequest;
import kz.gov.pki.kalkan.asn1.ocsp.OCSPResponse;
import kz.gov.pki.kalkan.asn1.ocsp.OCSPResponseStatus;
import kz.gov.pki.kalkan.asn1.ocsp.Request;
import kz.gov.pki.kalkan.asn1.ocsp.ResponderID;
import kz.gov.pki.kalkan.asn1.ocsp.ResponseBytes;
import kz.gov.pki.kalkan.asn1.ocsp.ResponseData;
import kz.gov.pki.kalkan.asn1.ocsp.RevokedInfo;
import kz.gov.pki.kalkan.asn1.ocsp.SingleResponse;
import kz.gov.pki.kalkan.asn1.x500.X500Name;
import kz.gov.pki.kalkan.asn1.x509.AlgorithmIdentifier;
import kz.gov.pki.kalkan.asn1.x509.CRLReason;
import kz.gov.pki.kalkan.asn1.x509.X509CertificateStructure;

public class OcspResponder implements AutoCloseable {

    private final PrivateKey key;
    private final X509Certificate cert;
    private final String signatureOid;
    private final String signatureAlgorithm;
    private final String provider;
    private final Set<BigInteger> good = ConcurrentHashMap.newKeySet();
    private final Map<BigInteger, RevokedInfo> revoked = new ConcurrentHashMap<BigInteger, RevokedInfo>();
    private final HttpServer server;

    /**
     * @param key the key that signs the responses
     * @param cert the responder's certificate, sent in the responses
     * @param signatureOid the signature algorithm identifier written in the responses
     * @param signatureAlgorithm its name at the provider
     * @param provider the provider that signs
     */
    public OcspResponder(PrivateKey key, X509Certificate cert, String signatureOid, String signatureAlgorithm, String provider)
            throws IOException {
        this.key = key;
        this.cert = cert;
        this.signatureOid = signatureOid;
        this.signatureAlgorithm = signatureAlgorithm;
        this.provider = provider;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] answer;
            try {
                answer = answer(exchange.getRequestBody().readAllBytes());
            } catch (Exception e) {
                answer = new OCSPResponse(new OCSPResponseStatus(OCSPResponseStatus.MALFORMED_REQUEST), null).getEncoded();
            }
            exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public void good(BigInteger serial) {
        good.add(serial);
    }

    public void revoke(BigInteger serial, Date date, int reason) {
        revoked.put(serial, new RevokedInfo(new DERGeneralizedTime(date), new CRLReason(new DEREnumerated(reason))));
    }

    /** The encoded OCSP response to the encoded OCSP request. */
    public byte[] answer(byte[] encodedRequest) throws Exception {
        OCSPRequest request = OCSPRequest.getInstance(ASN1Object.fromByteArray(encodedRequest));
        ASN1EncodableVector responses = new ASN1EncodableVector();
        for (Enumeration<?> items = request.getTbsRequest().getRequestList().getObjects(); items.hasMoreElements();) {
            CertID id = Request.getInstance(items.nextElement()).getReqCert();
            // Status is looked up by serial number alone, so the issuer name hash and issuer key
            // hash in the CertID are never compared, while an RFC 6960 responder identifies a
            // certificate by those hashes together with the serial; two issuers' certificates with
            // the same serial get the same status here.
            BigInteger serial = id.getSerialNumber().getValue();
            CertStatus status = revoked.containsKey(serial) ? new CertStatus(revoked.get(serial))
                    : good.contains(serial) ? new CertStatus() : new CertStatus(2, DERNull.INSTANCE);
            responses.add(new SingleResponse(id, status, new DERGeneralizedTime(new Date()), null, null));
        }
        ResponseData data = new ResponseData(new ResponderID(X500Name.getInstance(ASN1Object.fromByteArray(
                cert.getSubjectX500Principal().getEncoded()))), new DERGeneralizedTime(new Date()), new DERSequence(responses),
                request.getTbsRequest().getRequestExtensions());
        Signature signature = Signature.getInstance(signatureAlgorithm, provider);
        signature.initSign(key);
        signature.update(data.getDEREncoded());
        BasicOCSPResponse basic = new BasicOCSPResponse(data, new AlgorithmIdentifier(new DERObjectIdentifier(signatureOid)),
                new DERBitString(signature.sign()),
                new DERSequence(X509CertificateStructure.getInstance(ASN1Object.fromByteArray(cert.getEncoded()))));
        return new OCSPResponse(new OCSPResponseStatus(OCSPResponseStatus.SUCCESSFUL),
                new ResponseBytes(OCSPObjectIdentifiers.id_pkix_ocsp_basic, new DEROctetString(basic))).getEncoded();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ocsp";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
