package com.telvatra.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import kz.gov.pki.kalkan.asn1.ASN1EncodableVector;
import kz.gov.pki.kalkan.asn1.DERInteger;
import kz.gov.pki.kalkan.asn1.DERSequence;
import kz.gov.pki.kalkan.asn1.DERSet;
import kz.gov.pki.kalkan.asn1.cms.CMSAttributes;
import kz.gov.pki.kalkan.jce.provider.cms.CMSProcessableByteArray;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedDataGenerator;
import kz.gov.pki.kalkan.jce.provider.cms.DefaultSignedAttributeTableGenerator;

import com.telvatra.crypto.TestPki.Issued;
import com.telvatra.crypto.TestPki.Kind;
import com.telvatra.crypto.asn1.ASN1StreamedEncoding;
import com.telvatra.crypto.asn1.ASN1StreamedInput;
import com.telvatra.crypto.asn1.ASN1StreamedOutput;
import com.telvatra.crypto.asn1.ASN1StreamedPrimitive;
import com.telvatra.crypto.asn1.ASN1StreamedSequence;
import com.telvatra.crypto.asn1.ASN1StreamedStruct.StructElement;
import com.telvatra.crypto.asn1.ASN1StreamedTag;
import com.telvatra.crypto.asn1.cms.ContentInfoSignedData;
import com.telvatra.crypto.asn1.cms.ContentInfoSignedData.ParseResult;
import com.telvatra.crypto.config.VerifyXmlConfig;
import com.telvatra.crypto.impl.kalkan.asn1.cms.AttributeValues;
import com.telvatra.crypto.model.SignatureInfoDto;
import com.telvatra.crypto.util.SecurityConstants;

class StreamedPkcs7Test {

    /**
     * 3 MiB plus 17 bytes (3,145,745 in all), so the content is large and does not end on a round
     * size.
     */
    private static final byte[] DATA = new byte[3 * 1024 * 1024 + 17];

    @BeforeAll
    static void init() throws Exception {
        // A fixed seed, so every run signs the same content.
        new Random(7).nextBytes(DATA);
        // Both providers start with default configuration and no LDAP delegate.
        TestPki.init(new VerifyXmlConfig(), new VerifyXmlConfig(), null);
    }

    /**
     * Each call makes a new root and key. Two signers of the same provider therefore differ in
     * both key and issuer. KALKAN gets an ECGOST chain and every other provider a GOST94 one.
     */
    private static Issued signer(CryptoProvider provider) throws Exception {
        return provider == CryptoProvider.KALKAN
                ? TestPki.user(TestPki.root(Kind.ECGOST, TestPki.KALKAN_ROOT), TestPki.USER, null)
                : TestPki.user(TestPki.root(Kind.GOST94, TestPki.GAMMA_ROOT), TestPki.USER, null);
    }

    /**
     * Signs DATA once per signer. certs[i] and keys[i] must belong to the same signer.
     */
    private static byte[] build(CryptoProvider provider, Issued... signers) throws Exception {
        X509Certificate[] certs = new X509Certificate[signers.length];
        PrivateKey[] keys = new PrivateKey[signers.length];
        for (int i = 0; i < signers.length; i++) {
            certs[i] = signers[i].certificate;
            keys[i] = signers[i].key();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ContentInfoSignedData.getInstance(provider).build(new ByteArrayInputStream(DATA), out, certs, keys);
        return out.toByteArray();
    }

    /** A message made by KALKAN's own CMS generator, holding the given certificates and CRLs. */
    private static byte[] generated(Issued user, Object... certificatesAndCrls) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSigner(user.key(), user.certificate, CMSSignedDataGenerator.DIGEST_GOST3411);
        return generated(generator, certificatesAndCrls);
    }

    /** As above, with the signers already added to the generator. */
    private static byte[] generated(CMSSignedDataGenerator generator, Object... certificatesAndCrls) throws Exception {
        // The Collection store may mix certificates and CRLs. Whatever it holds goes into the
        // message's certificate and CRL sets.
        generator.addCertificatesAndCRLs(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(List.of(certificatesAndCrls)), "KALKAN"));
        // true keeps DATA inside the message, so parsing can write it back out.
        return generator.generate(new CMSProcessableByteArray(DATA), true, "KALKAN").getContentInfo().getDEREncoded();
    }

    @ParameterizedTest
    @EnumSource(CryptoProvider.class)
    void buildsAndParsesLargeDataWithOneAndTwoSigners(CryptoProvider provider) throws Exception {
        Issued first = signer(provider);
        Issued second = signer(provider);
        // First runs with one signer, then with the same first signer plus a second. Results must
        // come back in the order the signers were given.
        for (Issued[] signers : new Issued[][] {{first}, {first, second}}) {
            byte[] message = build(provider, signers);

            ByteArrayOutputStream content = new ByteArrayOutputStream();
            ParseResult[] parsed = ContentInfoSignedData.parse(new ByteArrayInputStream(message), content, provider, true);
            assertArrayEquals(DATA, content.toByteArray());
            assertEquals(signers.length, parsed.length);
            for (int i = 0; i < signers.length; i++) {
                assertEquals(signers[i].certificate, parsed[i].cert);
                // Each signer has just signed, so its signing time must be within a minute of now.
                assertTrue(Math.abs(parsed[i].signingDate.getTime() - System.currentTimeMillis()) < 60_000);
            }
            assertTrue(CryptoFactory.getVerifyService().verifyPKCS7Message(message, provider));
        }
    }

    @ParameterizedTest
    @EnumSource(CryptoProvider.class)
    void parsesAMessageOfEitherProviderWithoutBeingTold(CryptoProvider provider) throws Exception {
        Issued user = signer(provider);
        byte[] message = build(provider, user);

        ByteArrayOutputStream content = new ByteArrayOutputStream();
        ParseResult[] parsed = ContentInfoSignedData.parseResult(new ByteArrayInputStream(message), content, true);
        assertArrayEquals(DATA, content.toByteArray());
        assertEquals(user.certificate, parsed[0].cert);
    }

    @Test
    void givesOneResultPerSignerWhenTheMessageAlsoHoldsItsCa() throws Exception {
        Issued root = TestPki.root(Kind.ECGOST, TestPki.KALKAN_ROOT);
        Issued user = TestPki.user(root, TestPki.USER, null);
        byte[] message = generated(user, root.certificate, user.certificate);

        ParseResult[] parsed = ContentInfoSignedData.parse(new ByteArrayInputStream(message), new ByteArrayOutputStream(),
                CryptoProvider.KALKAN, true);
        assertEquals(1, parsed.length);
        assertEquals(user.certificate, parsed[0].cert);
        assertTrue(Math.abs(parsed[0].signingDate.getTime() - System.currentTimeMillis()) < 60_000);
    }

    @Test
    void skipsTheCrlsOfAMessageReadInParts() throws Exception {
        Issued root = TestPki.root(Kind.ECGOST, TestPki.KALKAN_ROOT);
        Issued user = TestPki.user(root, TestPki.USER, null);
        // CRL number 1 of the root, listing two serials. It sits in the message's CRL set and must
        // be skipped while the input is read through a 16-byte buffer.
        byte[] message = generated(user, user.certificate, TestPki.crl(root, 1, BigInteger.valueOf(1001), BigInteger.valueOf(1002)));

        ParseResult[] parsed = ContentInfoSignedData.parse(new BufferedInputStream(new ByteArrayInputStream(message), 16),
                new ByteArrayOutputStream(), CryptoProvider.KALKAN, true);
        assertEquals(user.certificate, parsed[0].cert);
    }

    @Test
    void writesACyrillicIssuerAsTheCertificateHasIt() throws Exception {
        // The root name contains Cyrillic text. The message must still verify, so the issuer name
        // written for the signer has to match the one in the certificate.
        Issued user = TestPki.user(TestPki.root(Kind.GOST94, SecurityConstants.TAX_COMMITEE_CA_GOST_2015_SUBJECT_RFC2253), TestPki.USER, null);
        byte[] message = build(CryptoProvider.GAMMA94, user);

        ParseResult[] parsed = ContentInfoSignedData.parse(new ByteArrayInputStream(message), new ByteArrayOutputStream(),
                CryptoProvider.GAMMA94, true);
        assertEquals(user.certificate, parsed[0].cert);
        assertTrue(CryptoFactory.getVerifyService().verifyPKCS7Message(message, CryptoProvider.GAMMA94));
    }

    @Test
    void writesAHighTagNumberAsItIsRead() throws Exception {
        // Tag number 200 of class 0x80. Numbers above 30 use the long form: first 0x80|0x1F =
        // 0x9F, then base-128 digits with the continuation bit on all but the last. 200 = 1·128 +
        // 72 gives 0x81, 0x48.
        ASN1StreamedTag tag = new ASN1StreamedTag(0x80, 200);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        tag.write(written);
        assertArrayEquals(new byte[] {(byte) 0x9F, (byte) 0x81, 0x48}, written.toByteArray());
        ASN1StreamedTag read = new ASN1StreamedTag();
        read.read(new ByteArrayInputStream(written.toByteArray()), false);
        assertEquals(200, read.val);
    }

    @ParameterizedTest
    @EnumSource(CryptoProvider.class)
    void verifiesNoMessageWhoseSignerItCanNotFind(CryptoProvider provider) throws Exception {
        // A new RSA root and user. Its certificate is added to at most one of the two messages
        // below.
        Issued user = TestPki.user(Kind.RSA, null);
        CMSSignedDataGenerator withoutItsCertificate = new CMSSignedDataGenerator();
        withoutItsCertificate.addSigner(user.key(), user.certificate, CMSSignedDataGenerator.DIGEST_SHA1);
        // The first message has a signer but not its certificate; the second has the certificate
        // but no signer. Both must parse to null for every provider.
        for (byte[] message : new byte[][] {generated(withoutItsCertificate), generated(new CMSSignedDataGenerator(), user.certificate)}) {
            assertNull(ContentInfoSignedData.parse(new ByteArrayInputStream(message), new ByteArrayOutputStream(), provider, true));
        }
    }

    @ParameterizedTest
    @EnumSource(CryptoProvider.class)
    void readsASignerWithoutASigningTime(CryptoProvider provider) throws Exception {
        Issued user = TestPki.user(Kind.RSA, null);
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSigner(user.key(), user.certificate, CMSSignedDataGenerator.DIGEST_SHA1,
                parameters -> new DefaultSignedAttributeTableGenerator().getAttributes(parameters).remove(CMSAttributes.signingTime), null);
        byte[] message = generated(generator, user.certificate);

        ParseResult[] parsed = ContentInfoSignedData.parse(new ByteArrayInputStream(message), new ByteArrayOutputStream(), provider, true);
        assertEquals(user.certificate, parsed[0].cert);
        assertNull(parsed[0].signingDate);
        SignatureInfoDto[] signers = CryptoFactory.getCryptoService(provider).getCertificatesFromPKCS7(message);
        assertEquals(user.certificate, signers[0].getCertificate());
        assertNull(signers[0].getSignDate());
    }

    @Test
    void parsesBoundedInputAbsentOptionalsExtraChildrenAndPartialReads() throws Exception {
        // A SET of INTEGER 1 and INTEGER 300, read with its length as the bound. The second item
        // keeps the whole encoding of 300 (0x012C): 02 02 01 2C.
        ASN1EncodableVector integers = new ASN1EncodableVector();
        integers.add(new DERInteger(1));
        integers.add(new DERInteger(300));
        byte[] set = new DERSet(integers).getDEREncoded();
        AttributeValues values = new AttributeValues();
        new ASN1StreamedInput().parse(new ByteArrayInputStream(set), set.length, values, true);
        assertArrayEquals(new DERInteger(300).getDEREncoded(), values.getItems()[1].getData());

        // The sequence describes one INTEGER but the input holds two. skipChildren lets the extra
        // child pass without an error.
        ASN1StreamedSequence first = new ASN1StreamedSequence(ASN1StreamedEncoding.DER,
                new StructElement[] {StructElement.required(new ASN1StreamedPrimitive(ASN1StreamedTag.INTEGER))});
        first.skipChildren = true;
        new ASN1StreamedInput().parse(new ByteArrayInputStream(new DERSequence(integers).getDEREncoded()), first);

        // The OCTET STRING is optional and absent here. Encoding the parsed sequence again must
        // give the input bytes (30 03 02 01 01), with nothing for the absent element.
        ASN1StreamedSequence optionalFirst = new ASN1StreamedSequence(ASN1StreamedEncoding.DER, new StructElement[] {
            StructElement.optional(new ASN1StreamedPrimitive(ASN1StreamedTag.OCTET_STRING)),
            StructElement.required(new ASN1StreamedPrimitive(ASN1StreamedTag.INTEGER))});
        byte[] one = new DERSequence(new DERInteger(1)).getDEREncoded();
        new ASN1StreamedInput().parse(new ByteArrayInputStream(one), optionalFirst);
        assertArrayEquals(one, ASN1StreamedOutput.getDEREncoded(optionalFirst));

        // SequenceInputStream returns at most what its current stream has, so the first read gives
        // two bytes. readBytes must keep reading until it has all three.
        InputStream inParts = new SequenceInputStream(new ByteArrayInputStream(new byte[] {1, 2}), new ByteArrayInputStream(new byte[] {3}));
        assertArrayEquals(new byte[] {1, 2, 3}, ASN1StreamedPrimitive.readBytes(inParts, 3));
    }

    @Test
    void parsesOnSeveralThreadsAtOnce() throws Exception {
        Issued user = signer(CryptoProvider.KALKAN);
        byte[] message = build(CryptoProvider.KALKAN, user);
        // Eight parses on four threads, so several run at once. Each has its own streams, and only
        // the message array is shared.
        ExecutorService threads = Executors.newFixedThreadPool(4);
        try {
            List<Future<ParseResult[]>> parses = new ArrayList<Future<ParseResult[]>>();
            for (int i = 0; i < 8; i++) {
                parses.add(threads.submit(() -> ContentInfoSignedData.parse(new ByteArrayInputStream(message),
                        new ByteArrayOutputStream(), CryptoProvider.KALKAN, true)));
            }
            for (Future<ParseResult[]> parse : parses) {
                assertEquals(user.certificate, parse.get()[0].cert);
            }
        } finally {
            // Runs even when an assertion fails, so the pool's threads are always stopped.
            threads.shutdown();
        }
    }

    @ParameterizedTest
    @EnumSource(CryptoProvider.class)
    void readsWhatTheSignServiceMade(CryptoProvider provider) throws Exception {
        Issued user = signer(provider);
        byte[] data = "small".getBytes(StandardCharsets.UTF_8);
        // A message made by the sign service. It must be readable both by parse and by
        // extractContents.
        byte[] message = CryptoFactory.getSignService().signWithPKCS12InPKCS7(data, user.key(), user.certificate);

        ByteArrayOutputStream content = new ByteArrayOutputStream();
        ParseResult[] parsed = ContentInfoSignedData.parse(new ByteArrayInputStream(message), content, provider, true);
        assertArrayEquals(data, content.toByteArray());
        assertEquals(user.certificate, parsed[0].cert);

        ByteArrayOutputStream extracted = new ByteArrayOutputStream();
        ContentInfoSignedData.extractContents(new ByteArrayInputStream(message), extracted, provider);
        assertArrayEquals(data, extracted.toByteArray());
    }
}
