/*
 * Tests the verify service's certificate checks and the CertUtil getters for KALKAN (ECGOST) and
 * GAMMA94 (GOST94) certificates. Before any test runs, init builds one root per kind and a good
 * user and a revoked user under each. It writes each root into its own trusted folder, writes a
 * CRL listing the revoked user, and passes both configs to TestPki.init. The first test expects
 * every check to pass and the getters to read the test subject. The second expects each refusal to
 * be a CryptoException whose message starts with the stated key.
 */
package com.telvatra.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import com.telvatra.crypto.TestPki.Issued;
import com.telvatra.crypto.TestPki.Kind;
import com.telvatra.crypto.api.VerifyService;
import com.telvatra.crypto.config.VerifyXmlConfig;
import com.telvatra.crypto.impl.AbstractCryptoService;
import com.telvatra.crypto.util.CertUtil;
import com.telvatra.utils.exception.CryptoException;
import com.telvatra.utils.exception.CryptoExceptionKeyHolder;

class CertificateCheckTest {

    /**
     * Users issued with this OID pass verifyCertificatePolicies for KALKAN in the test below.
     */
    private static final String SIGN_POLICY = CertificatePolicy.NATURAL_PERSON_SIGN.getOid();

    @TempDir
    static Path folder;

    private static Issued kalkanRoot;
    private static Issued gammaRoot;
    private static Issued kalkanUser;
    private static Issued gammaUser;
    private static Issued kalkanRevoked;
    private static Issued gammaRevoked;

    @BeforeAll
    static void init() throws Exception {
        kalkanRoot = TestPki.root(Kind.ECGOST, TestPki.KALKAN_ROOT);
        gammaRoot = TestPki.root(Kind.GOST94, TestPki.GAMMA_ROOT);
        kalkanUser = TestPki.user(kalkanRoot, TestPki.USER, SIGN_POLICY);
        gammaUser = TestPki.user(gammaRoot, TestPki.USER, SIGN_POLICY);
        // These differ from the good users by serial number, which the CRL lists.
        kalkanRevoked = TestPki.user(kalkanRoot, TestPki.USER, SIGN_POLICY);
        gammaRevoked = TestPki.user(gammaRoot, TestPki.USER, SIGN_POLICY);
        // No directory delegate is given, so trust and revocation come from the folders and CRL
        // files configured below.
        TestPki.init(config(kalkanRoot, kalkanRevoked, "kalkan"), config(gammaRoot, gammaRevoked, "gamma"), null);
    }

    private static VerifyXmlConfig config(Issued root, Issued revoked, String name) throws Exception {
        Path roots = Files.createDirectories(folder.resolve(name));
        Files.write(roots.resolve("root.cer"), root.certificate.getEncoded());
        // The CRL is made from the root and lists the revoked user's serial number.
        Path crl = Files.write(folder.resolve(name + ".crl"), TestPki.crl(root, 1, revoked.certificate.getSerialNumber()).getEncoded());
        // Both CRL path settings point at the same file, so whichever one the service reads
        // contains the revoked serial number.
        return new VerifyXmlConfig().setTrustedCertPath(roots.toString()).setTrustedCertPathLocal(true).setUseCrl(true)
                .setGostCrlFilePath(crl.toString()).setGostCrlFilePath2(crl.toString());
    }

    @Test
    void aGoodCertificateOfEachProviderPasses() throws Exception {
        VerifyService verify = CryptoFactory.getVerifyService();
        verify.verifyCertificate(kalkanUser.certificate);
        verify.verifyCertificate(gammaUser.certificate.getEncoded(), CryptoProvider.GAMMA94);
        // verifyCertificateTrusted returns the anchoring root, here the KALKAN root written to its
        // folder.
        assertEquals(kalkanRoot.certificate, verify.verifyCertificateTrusted(kalkanUser.certificate));
        verify.verifyCertificatePolicies(kalkanUser.certificate);
        verify.checkCertificateForSignature(gammaUser.certificate);
        assertTrue(verify.checkCertificateSignature(gammaUser.certificate, gammaRoot.certificate, "GAMMA94"));
        // A fresh root with the same GAMMA_ROOT subject but new keys does not verify the user, so
        // the check depends on keys, not on names.
        assertFalse(verify.checkCertificateSignature(gammaUser.certificate, TestPki.root(Kind.GOST94, TestPki.GAMMA_ROOT).certificate, "GAMMA94"));

        assertEquals(CryptoProvider.KALKAN, CertUtil.getCryptoProvider(kalkanUser.certificate));
        assertEquals(CryptoProvider.GAMMA94, CertUtil.getCryptoProvider(gammaUser.certificate));
        // getIin reads 123456789012 from the USER subject, getBin finds none, and getCertInfo with
        // false returns the same number.
        assertEquals("123456789012", CertUtil.getIin(kalkanUser.certificate));
        assertNull(CertUtil.getBin(kalkanUser.certificate));
        assertEquals("123456789012", CertUtil.getCertInfo(kalkanUser.certificate, false));
        assertEquals("ТЕСТОВ ТЕСТ", CertUtil.getCN(kalkanUser.certificate));
        // The root passes isRootCertificate and the user it issued does not.
        assertTrue(CertUtil.isRootCertificate(gammaRoot.certificate));
        assertFalse(CertUtil.isRootCertificate(gammaUser.certificate));
        assertTrue(CertUtil.isKeyUsageForGost(gammaUser.certificate));
        assertFalse(CertUtil.isKeyUsageForSSL(gammaUser.certificate));
    }

    @Test
    void badCertificatesAreRefusedWithTheCodesOwnKeys() throws Exception {
        VerifyService verify = CryptoFactory.getVerifyService();
        // This root has the KALKAN subject but new keys and is not in the trusted folder, so its
        // user is refused as untrusted.
        Issued foreign = TestPki.user(TestPki.root(Kind.ECGOST, TestPki.KALKAN_ROOT), TestPki.USER, SIGN_POLICY);
        // Validity ended a day ago, and verifyCertificate refuses it under the expires-soon-3D key
        // rather than the plain validity key.
        Issued expired = TestPki.user(gammaRoot, TestPki.USER, SIGN_POLICY, new Date(System.currentTimeMillis() - 30 * TestPki.DAY),
                new Date(System.currentTimeMillis() - TestPki.DAY));
        // With two days left and the certificate still valid, verifyCertificateExpiration refuses
        // it under the same expires-soon key.
        Issued expiresSoon = TestPki.user(kalkanRoot, TestPki.USER, SIGN_POLICY, new Date(System.currentTimeMillis() - TestPki.DAY),
                new Date(System.currentTimeMillis() + 2 * TestPki.DAY));
        Issued unknownPolicy = TestPki.user(kalkanRoot, TestPki.USER, "1.2.3.4.5");

        refused(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE_UNTRUSTED_ROOT, () -> verify.verifyCertificate(foreign.certificate));
        refused(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE_CHECKING_VALIDITY_EXPIRES_SOON_3D,
                () -> verify.verifyCertificate(expired.certificate));
        refused(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE_CHECKING_VALIDITY_EXPIRES_SOON_3D,
                () -> verify.verifyCertificateExpiration(expiresSoon.certificate));
        // A check date 400 days ahead must fall outside the good user's validity and gives the
        // plain validity key.
        refused(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE_CHECKING_VALIDITY,
                () -> verify.checkCertificateValidity(kalkanUser.certificate, new Date(System.currentTimeMillis() + 400 * TestPki.DAY)));
        // Revocation is found for both providers through the CRL files written in init.
        refused(CryptoExceptionKeyHolder.MESSAGE_ID_CERT_ALREADY_REVOKED, () -> verify.verifyCertificate(kalkanRevoked.certificate));
        refused(CryptoExceptionKeyHolder.MESSAGE_ID_CERT_ALREADY_REVOKED, () -> verify.verifyCertificate(gammaRevoked.certificate));
        // The refused policies are an unknown OID, the GAMMA94 user even though it carries the
        // sign policy, and a KALKAN user with no policy.
        refused(CryptoExceptionKeyHolder.MESSAGE_ID_CERT_POLICY_VERIFY, () -> verify.verifyCertificatePolicies(unknownPolicy.certificate));
        refused(CryptoExceptionKeyHolder.MESSAGE_ID_CERT_POLICY_VERIFY, () -> verify.verifyCertificatePolicies(gammaUser.certificate));
        refused(CryptoExceptionKeyHolder.MESSAGE_ID_CERT_POLICY_VERIFY,
                () -> verify.verifyCertificatePolicies(TestPki.user(kalkanRoot, TestPki.USER, null).certificate));
        // For a certificate without policies, the GAMMA94 service's getPolicyIdentifiers throws
        // the same key rather than returning an empty result.
        refused(CryptoExceptionKeyHolder.MESSAGE_ID_CERT_POLICY_VERIFY, () -> ((AbstractCryptoService) CryptoFactory.getCryptoService(
                CryptoProvider.GAMMA94)).getPolicyIdentifiers(TestPki.user(gammaRoot, TestPki.USER, null).certificate));
        // A certificate whose key usage allows only key agreement is refused for signing.
        refused(CryptoExceptionKeyHolder.MESSAGE_ID_WRONG_KEY_USAGE_SIGNATURE,
                () -> verify.checkCertificateForSignature(keyAgreementOnly(kalkanRoot)));
    }

    /**
     * CryptoException puts the key first and any parameters after a colon, so startsWith
     * identifies the key. The full message is shown if the assertion fails.
     */
    private static void refused(String key, Executable check) {
        CryptoException refused = assertThrows(CryptoException.class, check);
        assertTrue(refused.getMessage().startsWith(key), refused.getMessage());
    }

    /** A certificate of the root whose key usage allows key agreement only. */
    private static java.security.cert.X509Certificate keyAgreementOnly(Issued root) throws Exception {
        // Issued in the root's name and signed with the root's keys, but for a fresh public key of
        // the root's kind, with keyAgreement as the only key usage bit.
        return TestPki.certificate(root.kind, TestPki.USER, root.kind.keys().getPublic(), root.certificate.getSubjectX500Principal().getName(),
                root.keys, false, new Date(System.currentTimeMillis() - TestPki.DAY), new Date(System.currentTimeMillis() + 100 * TestPki.DAY),
                null, kz.gov.pki.kalkan.asn1.x509.KeyUsage.keyAgreement);
    }
}
