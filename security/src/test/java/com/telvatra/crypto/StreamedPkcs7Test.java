package com.telvatra.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import com.telvatra.crypto.TestPki.Issued;
import com.telvatra.crypto.TestPki.Kind;
import com.telvatra.crypto.asn1.cms.ContentInfoSignedData;
import com.telvatra.crypto.asn1.cms.ContentInfoSignedData.ParseResult;
import com.telvatra.crypto.config.VerifyXmlConfig;

class StreamedPkcs7Test {

    private static final byte[] DATA = new byte[3 * 1024 * 1024 + 17];

    @BeforeAll
    static void init() throws Exception {
        new Random(7).nextBytes(DATA);
        TestPki.init(new VerifyXmlConfig(), new VerifyXmlConfig(), null);
    }

    private static Issued signer(CryptoProvider provider) throws Exception {
        return provider == CryptoProvider.KALKAN
                ? TestPki.user(TestPki.root(Kind.ECGOST, TestPki.KALKAN_ROOT), TestPki.USER, null)
                : TestPki.user(TestPki.root(Kind.GOST94, TestPki.GAMMA_ROOT), TestPki.USER, null);
    }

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

    @ParameterizedTest
    @EnumSource(CryptoProvider.class)
    void buildsAndParsesLargeDataWithOneAndTwoSigners(CryptoProvider provider) throws Exception {
        Issued first = signer(provider);
        Issued second = signer(provider);
        for (Issued[] signers : new Issued[][] {{first}, {first, second}}) {
            byte[] message = build(provider, signers);

            ByteArrayOutputStream content = new ByteArrayOutputStream();
            ParseResult[] parsed = ContentInfoSignedData.parse(new ByteArrayInputStream(message), content, provider, true);
            assertArrayEquals(DATA, content.toByteArray());
            assertEquals(signers.length, parsed.length);
            for (int i = 0; i < signers.length; i++) {
                assertEquals(signers[i].certificate, parsed[i].cert);
                assertTrue(Math.abs(parsed[i].signingDate.getTime() - System.currentTimeMillis()) < 60_000);
            }
            assertTrue(CryptoFactory.getVerifyService().verifyPKCS7Message(message, provider));
        }
    }

    @ParameterizedTest
    @EnumSource(CryptoProvider.class)
    void readsWhatTheSignServiceMade(CryptoProvider provider) throws Exception {
        Issued user = signer(provider);
        byte[] data = "small".getBytes(StandardCharsets.UTF_8);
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
