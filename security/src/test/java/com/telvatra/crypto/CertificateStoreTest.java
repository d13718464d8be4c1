package com.telvatra.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import com.telvatra.crypto.TestPki.Issued;
import com.telvatra.crypto.TestPki.Kind;
import com.telvatra.crypto.config.VerifyXmlConfig;
import com.telvatra.crypto.util.CertManager;
import com.telvatra.crypto.util.CertUtil;

/**
 * Installs, lists and deletes certificates in a store. The Firefox profile is opened with JSS, which
 * puts its own provider first in the JVM, so each store is tested in a JVM of its own (a class each).
 */
abstract class CertificateStoreTest {

    @TempDir
    static Path folder;

    static Issued root;

    @BeforeAll
    static void init() throws Exception {
        // An RSA root, set up as KALKAN's only trusted root.
        root = TestPki.root(Kind.RSA, TestPki.KALKAN_RSA_ROOT);
        Path roots = Files.createDirectories(folder.resolve("roots"));
        Files.write(roots.resolve("root.cer"), root.certificate.getEncoded());
        // Only KALKAN's config has a trusted folder; GAMMA94 gets an empty config.
        TestPki.init(new VerifyXmlConfig().setTrustedCertPath(roots.toString()).setTrustedCertPathLocal(true), new VerifyXmlConfig(), null);
    }

    /** Installs a root, two user certificates and one without BIN, IIN or RNN, lists the two and deletes them by alias and by serial. */
    static void roundTrip(String profile) throws Exception {
        Issued first = TestPki.user(root, TestPki.USER, null);
        Issued second = TestPki.user(root, "CN=ВТОРОЙ,SERIALNUMBER=IIN210987654321,C=KZ", null);
        CertManager.installAllTrustRootCerts(profile);
        CertManager.installUserCert(first.certificate, first.key(), profile);
        CertManager.installUserCert(second.certificate, second.key(), profile);
        // a certificate without BIN, IIN or RNN is installed under its subject
        Issued plain = TestPki.user(root, "CN=БЕЗ ИДЕНТИФИКАТОРА,C=KZ", null);
        CertManager.installUserCert(plain.certificate, plain.key(), profile);

        // The certificate without an identifier must not be listed. The listing order is not
        // relied on. The expected order assumes first's IIN sorts before second's.
        assertEquals(List.of(CertUtil.getCertInfoWithDate(first.certificate), CertUtil.getCertInfoWithDate(second.certificate)),
                sorted(CertManager.getAllCerts(profile)));

        // The alias is the IIN string that getCertInfo(..., false) returns.
        CertManager.deleteCertByAlias(CertUtil.getCertInfo(first.certificate, false), profile);
        assertEquals(List.of(CertUtil.getCertInfoWithDate(second.certificate)), CertManager.getAllCerts(profile));
        CertManager.deleteCertBySerial(second.certificate.getSerialNumber().toString(), profile);
        // Empty after the two deletions, since the certificate without an identifier never
        // appeared in the listing.
        assertTrue(CertManager.getAllCerts(profile).isEmpty());
    }

    /**
     * Sorts in place, so the list passed in must be mutable.
     */
    private static List<String> sorted(List<String> list) {
        Collections.sort(list);
        return list;
    }
}
