/*
 * Tests PKCS7 signing and verification across every key kind, along with the helpers that read
 * signers, key identifiers, certificate lists and digests back out. Each test issues certificates
 * through TestPki, signs DATA through CryptoFactory's sign service and checks the result with the
 * verify service or a CryptoService. The provider is derived from the certificate by CertUtil. A
 * modified message or an expired signer must be refused, each with its own message id. indexOf
 * finds DATA inside an encoded message so that one byte of the signed content can be changed.
 */
package com.telvatra.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import kz.gov.pki.kalkan.asn1.DEROctetString;
import kz.gov.pki.kalkan.asn1.DERSequence;
import kz.gov.pki.kalkan.asn1.ASN1EncodableVector;
import kz.gov.pki.kalkan.crypto.digests.GOST3411Digest;

import com.telvatra.crypto.TestPki.Issued;
import com.telvatra.crypto.TestPki.Kind;
import com.telvatra.crypto.api.CryptoService;
import com.telvatra.crypto.config.VerifyXmlConfig;
import com.telvatra.crypto.model.SignatureInfoDto;
import com.telvatra.crypto.util.CertUtil;
import com.telvatra.utils.exception.CryptoException;
import com.telvatra.utils.exception.CryptoExceptionKeyHolder;

class Pkcs7Test {

    /**
     * Non-ASCII UTF-8 text; the same bytes must appear unchanged inside the attached message for
     * indexOf to find them.
     */
    private static final byte[] DATA = "платёж 100 KZT".getBytes(StandardCharsets.UTF_8);

    @BeforeAll
    static void init() throws Exception {
        TestPki.init(new VerifyXmlConfig(), new VerifyXmlConfig(), null);
    }

    @ParameterizedTest
    @EnumSource(Kind.class)
    void signsVerifiesAndReadsBack(Kind kind) throws Exception {
        // GOST94 roots use the GAMMA root name, RSA roots use the KALKAN RSA root name, and any
        // other kind uses the KALKAN root name.
        String rootName = kind == Kind.GOST94 ? TestPki.GAMMA_ROOT : kind == Kind.RSA ? TestPki.KALKAN_RSA_ROOT : TestPki.KALKAN_ROOT;
        Issued root = TestPki.root(kind, rootName);
        Issued user = TestPki.user(root, TestPki.USER, CertificatePolicy.NATURAL_PERSON_SIGN.getOid());
        // The provider comes from the user certificate, so each kind is checked against the
        // provider that CertUtil assigns to it.
        CryptoProvider provider = CertUtil.getCryptoProvider(user.certificate);
        CryptoService service = CryptoFactory.getCryptoService(provider);

        byte[] message = CryptoFactory.getSignService().signWithPKCS12InPKCS7(DATA, user.key(), user.certificate);

        assertTrue(CryptoFactory.getVerifyService().verifyPKCS7Message(message, provider));
        assertArrayEquals(DATA, service.getContentFromPKCS7Message(message));
        assertEquals(provider, CertUtil.getProviderFromPKCS7(message));
        SignatureInfoDto[] signers = service.getCertificatesFromPKCS7(message);
        assertEquals(1, signers.length);
        assertEquals(user.certificate, signers[0].getCertificate());
        // The signing time recorded in the message must fall within 60 seconds of the present.
        assertTrue(Math.abs(signers[0].getSignDate().getTime() - System.currentTimeMillis()) < 60_000);
        // new BigInteger reads the identifier bytes as a signed big-endian number, so the expected
        // value and the service's value follow the same sign rule.
        assertEquals(new BigInteger(TestPki.keyId(user.certificate.getPublicKey())), service.getSubjectKeyId(user.certificate));
        assertEquals(new BigInteger(TestPki.keyId(root.keys.getPublic())), service.getAuthorityKeyId(user.certificate));
        assertArrayEquals(TestPki.keyId(root.keys.getPublic()), service.getAuthorityKeyIdData(user.certificate));

        byte[] changed = message.clone();
        int at = indexOf(changed, DATA);
        // Flips the lowest bit of the first content byte, for example 0x30 to 0x31, so the
        // signature no longer matches.
        changed[at] ^= 1;
        CryptoException refused = assertThrows(CryptoException.class,
                () -> CryptoFactory.getVerifyService().verifyPKCS7Message(changed, provider));
        // A changed content byte must be reported with the cert-store message id as the prefix.
        assertTrue(refused.getMessage().startsWith(CryptoExceptionKeyHolder.MESSAGE_ID_SIG_VERIFY_PKCS_CERT_STORE));
    }

    @Test
    void gammaSignsGostKeysAndRequests() throws Exception {
        Issued user = TestPki.user(Kind.GOST94, CertificatePolicy.NATURAL_PERSON_SIGN.getOid());
        byte[] message = CryptoFactory.getSignService().signPKCS7WithGOST3410Key(DATA, user.key(), user.certificate);
        assertTrue(CryptoFactory.getVerifyService().verifyPKCS7Message(message, CryptoProvider.GAMMA94));
        // The request signed here must still contain DATA unchanged, readable as PKCS7 content
        // under GAMMA94.
        byte[] request = CryptoFactory.getSignService().signRequest(DATA, user.key(), user.certificate);
        assertArrayEquals(DATA, CryptoFactory.getCryptoService(CryptoProvider.GAMMA94).getContentFromPKCS7Message(request));
    }

    @Test
    void anExpiredSignerIsRefusedWithItsOwnKey() throws Exception {
        Issued root = TestPki.root(Kind.ECGOST, TestPki.KALKAN_ROOT);
        // The validity runs from thirty days ago to one day ago; signing with the key still
        // succeeds, but verification must refuse it as expired.
        Issued expired = TestPki.user(root, TestPki.USER, null, new Date(System.currentTimeMillis() - 30 * TestPki.DAY),
                new Date(System.currentTimeMillis() - TestPki.DAY));
        byte[] message = CryptoFactory.getSignService().signWithPKCS12InPKCS7(DATA, expired.key(), expired.certificate);

        CryptoException refused = assertThrows(CryptoException.class,
                () -> CryptoFactory.getVerifyService().verifyPKCS7Message(message, CryptoProvider.KALKAN));
        assertTrue(refused.getMessage().startsWith(CryptoExceptionKeyHolder.MESSAGE_ID_SIG_VERIFY_PKCS_CERT_EXPIRED));
    }

    @Test
    void readsCertificateSequencesAndAuthorityKeyIds() throws Exception {
        Issued user = TestPki.user(Kind.ECGOST, CertificatePolicy.NATURAL_PERSON_SIGN.getOid());
        Issued other = TestPki.user(Kind.GOST94, CertificatePolicy.NATURAL_PERSON_SIGN.getOid());
        // Builds a DER SEQUENCE of OCTET STRINGs, each holding one certificate's encoding, in the
        // order the reader must return them.
        ASN1EncodableVector certificates = new ASN1EncodableVector();
        certificates.add(new DEROctetString(user.certificate.getEncoded()));
        certificates.add(new DEROctetString(other.certificate.getEncoded()));
        for (CryptoProvider provider : CryptoProvider.values()) {
            CryptoService service = CryptoFactory.getCryptoService(provider);
            List<byte[]> read = service.getCerts(new DERSequence(certificates).getDEREncoded());
            assertEquals(2, read.size());
            // Every provider must return the GOST94 certificate second and byte for byte.
            assertArrayEquals(other.certificate.getEncoded(), read.get(1));
            // printPEMObject returns an OutputStream; the test expects it to be a
            // ByteArrayOutputStream holding PEM text.
            assertTrue(new String(((java.io.ByteArrayOutputStream) service.printPEMObject(user.certificate)).toByteArray(),
                    StandardCharsets.US_ASCII).startsWith("-----BEGIN CERTIFICATE-----"));
        }
    }

    @Test
    void digestsDataWithEachAlgorithm() throws Exception {
        GOST3411Digest gost = new GOST3411Digest();
        gost.update(DATA, 0, DATA.length);
        // The reference digest is 32 bytes, computed directly with GOST3411Digest.
        byte[] expectedGost = new byte[32];
        gost.doFinal(expectedGost, 0);

        // Both GOST OIDs must give the same reference digest, one under GAMMA94 and one under
        // KALKAN.
        assertArrayEquals(expectedGost, digest("1.3.6.1.4.1.6801.1.2.1", CryptoProvider.GAMMA94));
        assertArrayEquals(expectedGost, digest("1.2.643.2.2.9", CryptoProvider.KALKAN));
        assertArrayEquals(MessageDigest.getInstance("SHA-1", "SUN").digest(DATA), digest("1.3.14.3.2.26", CryptoProvider.KALKAN));
        assertArrayEquals(MessageDigest.getInstance("SHA-256", "SUN").digest(DATA), digest("2.16.840.1.101.3.4.2.1", CryptoProvider.GAMMA94));
        // This overload takes the algorithm from the certificate, so a GOST94 certificate must
        // yield the GOST digest.
        assertArrayEquals(expectedGost, CryptoFactory.getSignService().calculateDataDigest(new ByteArrayInputStream(DATA),
                TestPki.user(Kind.GOST94, CertificatePolicy.NATURAL_PERSON_SIGN.getOid()).certificate));
    }

    private static byte[] digest(String oid, CryptoProvider provider) throws Exception {
        return CryptoFactory.getSignService().calculateDataDigest(new ByteArrayInputStream(DATA), oid, provider);
    }

    /**
     * A plain forward search that returns the first index where what begins, for example 1 for
     * {2,3} in {1,2,3,2,3}; an empty what gives 0.
     */
    static int indexOf(byte[] where, byte[] what) {
        outer:
        for (int i = 0; i <= where.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (where[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        // Also reached when what is longer than where, because the outer loop then runs zero
        // times.
        throw new IllegalArgumentException("not found");
    }
}
