/*
 * Tests OCSP status lookups for each CryptoProvider against stub responders. init creates one root
 * per provider and starts a responder certified by it. It writes that root into a folder of
 * trusted roots and configures CryptoFactory with CRL off, OCSP on and the responder's URL.
 * GAMMA94 queries also reach a responder through the static TestLdapDelegate.ocsp, so use changes
 * the URL and that field together when a test swaps responders. The responders are shared by every
 * test and closed once at the end.
 */
package com.telvatra.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Date;
import java.util.EnumMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import kz.gov.pki.kalkan.asn1.x509.KeyPurposeId;
import kz.gov.pki.kalkan.asn1.x509.KeyUsage;

import com.telvatra.crypto.TestPki.Issued;
import com.telvatra.crypto.TestPki.Kind;
import com.telvatra.crypto.api.OcspService;
import com.telvatra.crypto.config.VerifyXmlConfig;
import com.telvatra.crypto.impl.gamma94.OcspServiceImpl;
import com.telvatra.crypto.model.CertificateStatus;
import com.telvatra.utils.exception.CryptoException;
import com.telvatra.utils.exception.CryptoExceptionKeyHolder;

import stub.ocsp.OcspResponder;

class OcspTest {

    @TempDir
    static Path folder;

    /**
     * Filled once in init, keyed by provider, and read by every test.
     */
    private static final EnumMap<CryptoProvider, Issued> ROOTS = new EnumMap<CryptoProvider, Issued>(CryptoProvider.class);
    private static final EnumMap<CryptoProvider, OcspResponder> RESPONDERS = new EnumMap<CryptoProvider, OcspResponder>(CryptoProvider.class);

    @BeforeAll
    static void init() throws Exception {
        ROOTS.put(CryptoProvider.KALKAN, TestPki.root(Kind.ECGOST, TestPki.KALKAN_ROOT));
        ROOTS.put(CryptoProvider.GAMMA94, TestPki.root(Kind.GOST94, TestPki.GAMMA_ROOT));
        EnumMap<CryptoProvider, VerifyXmlConfig> config = new EnumMap<CryptoProvider, VerifyXmlConfig>(CryptoProvider.class);
        for (CryptoProvider provider : CryptoProvider.values()) {
            // The loop expects ROOTS to already hold a root for the provider being set up.
            Issued root = ROOTS.get(provider);
            RESPONDERS.put(provider, responder(root, true));
            // Each provider gets its own folder, named after the provider, containing only its own
            // root.
            Path roots = Files.createDirectories(folder.resolve(provider.name()));
            Files.write(roots.resolve("root.cer"), root.certificate.getEncoded());
            // CRL is off and OCSP is on, so revocation answers come only from the stub responder
            // at this URL.
            config.put(provider, new VerifyXmlConfig().setTrustedCertPath(roots.toString()).setTrustedCertPathLocal(true)
                    .setUseCrl(false).setUseOcsp(true).setOcspUrl(RESPONDERS.get(provider).url()));
        }
        // The GAMMA94 responder is also given to the LDAP delegate, whose queryOcsp and
        // extendedOperation answer from TestLdapDelegate.ocsp.
        TestLdapDelegate.ocsp = RESPONDERS.get(CryptoProvider.GAMMA94);
        CryptoFactory.init(config, new TestLdapDelegate());
    }

    /** A responder certified by the root; it signs with its certificate's key or with another one. */
    private static OcspResponder responder(Issued root, boolean ownKey) throws Exception {
        // The certificate always carries keys' public key; with ownKey false the responder signs
        // with the private key of a second, new pair, so its signature does not match its own
        // certificate.
        KeyPair keys = root.kind.keys();
        return new OcspResponder(ownKey ? keys.getPrivate() : root.kind.keys().getPrivate(), TestPki.certificate(root.kind, "CN=OCSP,C=KZ", keys.getPublic(),
                root, root.keys, false, new Date(System.currentTimeMillis() - TestPki.DAY),
                new Date(System.currentTimeMillis() + 100 * TestPki.DAY), null, KeyUsage.digitalSignature, KeyPurposeId.id_kp_OCSPSigning),
                root.kind.signatureOid, root.kind.signatureAlgorithm, root.kind.provider);
    }

    /**
     * Points the provider's config at the given responder; for GAMMA94 it also replaces the
     * delegate's responder, while other providers leave the delegate untouched.
     */
    private static void use(CryptoProvider provider, OcspResponder responder) throws Exception {
        CryptoFactory.getCryptoService(provider).getConfig().setOcspUrl(responder.url());
        TestLdapDelegate.ocsp = provider == CryptoProvider.GAMMA94 ? responder : TestLdapDelegate.ocsp;
    }

    @AfterAll
    static void stop() {
        // Closes the shared responders; the forged one in the parameterized test is closed by its
        // own try block.
        RESPONDERS.values().forEach(OcspResponder::close);
    }

    @Test
    void gamma94GivesNoStatusForACertificateTheAnswerDoesNotName() throws Exception {
        Issued root = ROOTS.get(CryptoProvider.GAMMA94);
        Issued asked = TestPki.user(root, TestPki.USER, null);
        RESPONDERS.get(CryptoProvider.GAMMA94).good(asked.certificate.getSerialNumber());
        OcspServiceImpl ocsp = (OcspServiceImpl) CryptoFactory.getCryptoService(CryptoProvider.GAMMA94).getOcspService();
        // The request is encoded and handed straight to answer, so no network call takes place.
        byte[] answer = RESPONDERS.get(CryptoProvider.GAMMA94).answer(ocsp.generateRequest(asked.certificate, "test").getEncoded());

        // The answer covers only asked's serial, so asking it for a second certificate's serial
        // must throw instead of returning a status.
        assertThrows(CryptoException.class, () -> OcspServiceImpl.getCertificateStatus(OcspServiceImpl.getOCSPResponseFromByteArray(answer),
                TestPki.user(root, TestPki.USER, null).certificate.getSerialNumber()));
    }

    @ParameterizedTest
    @EnumSource(CryptoProvider.class)
    void answersGoodRevokedAndUnknownAndRefusesAForeignSignature(CryptoProvider provider) throws Exception {
        Issued root = ROOTS.get(provider);
        OcspResponder responder = RESPONDERS.get(provider);
        OcspService ocsp = CryptoFactory.getCryptoService(provider).getOcspService();
        Issued good = TestPki.user(root, TestPki.USER, null);
        Issued revoked = TestPki.user(root, TestPki.USER, null);
        Issued unknown = TestPki.user(root, TestPki.USER, null);
        responder.good(good.certificate.getSerialNumber());
        // The time is cut to whole seconds and then moved back one minute, so it still equals the
        // decoded revocation date at second precision; for example 1_000_123_456 ms becomes
        // 1_000_123_000, then 1_000_063_000.
        Date revokedAt = new Date(System.currentTimeMillis() / 1000 * 1000 - 60_000);
        responder.revoke(revoked.certificate.getSerialNumber(), revokedAt, 1);

        assertEquals("Good", ocsp.requestOCSP(good.certificate, null).getStatus());
        CertificateStatus status = ocsp.requestOCSP(revoked.certificate, null);
        assertEquals("Revoked", status.getStatus());
        assertEquals(revokedAt, status.getRevokedDate());
        assertEquals(revoked.certificate.getSerialNumber(), status.getSerialNumber());
        // This serial was never given to the responder, so its answer is "Unknown".
        assertEquals("Unknown", ocsp.requestOCSP(unknown.certificate, null).getStatus());

        assertTrue(ocsp.checkRevocation(good.certificate).length > 0);
        CryptoFactory.getVerifyService().verifyCertificate(good.certificate);
        // The revoked certificate must fail full verification, with the revoked message id in the
        // exception text.
        CryptoException refused = assertThrows(CryptoException.class, () -> CryptoFactory.getVerifyService().verifyCertificate(revoked.certificate));
        assertTrue(refused.getMessage().contains(CryptoExceptionKeyHolder.MESSAGE_ID_CERT_ALREADY_REVOKED), refused.getMessage());

        // The forged responder's signature does not match its certificate, so even a "good" answer
        // must be refused as a failed verification.
        try (OcspResponder forged = responder(root, false)) {
            forged.good(good.certificate.getSerialNumber());
            use(provider, forged);
            CryptoException notResponders = assertThrows(CryptoException.class, () -> ocsp.requestOCSP(good.certificate, null));
            assertTrue(notResponders.getMessage().contains(CryptoExceptionKeyHolder.MESSAGE_ID_VERIFICATION_FAILED), notResponders.getMessage());
        } finally {
            // Restores the shared responder even when an assertion fails, so later runs and tests
            // still reach the real one.
            use(provider, responder);
        }
    }
}
