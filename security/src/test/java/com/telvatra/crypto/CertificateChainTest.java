/*
 * Tests certificate chain building, certificate lookup through a servlet and through the
 * directory, revocation requests, and issuing a new certificate through the CA. TestPki mints the
 * certificates, and TestLdapDelegate answers directory and CA calls from its static CERTS map and
 * its issuer function. Those static values are shared by all tests and are not reset here. One
 * CertificateServlet is started before all tests and closed after them.
 */
package com.telvatra.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import kz.gov.pki.kalkan.asn1.ASN1Sequence;
import kz.gov.pki.kalkan.jce.PKCS10CertificationRequest;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;

import com.telvatra.crypto.TestPki.Issued;
import com.telvatra.crypto.TestPki.Kind;
import com.telvatra.crypto.config.VerifyXmlConfig;
import com.telvatra.crypto.impl.AbstractCryptoService;
import com.telvatra.crypto.model.KeyStoreDTO;
import com.telvatra.crypto.model.KeyStoreEntry;
import com.telvatra.crypto.util.CertManager;
import com.telvatra.crypto.util.CertUtil;
import com.telvatra.crypto.util.KeyStoreUtil;
import com.telvatra.utils.exception.CryptoException;

import stub.servlet.CertificateServlet;

class CertificateChainTest {

    private static CertificateServlet servlet;

    @TempDir
    Path folder;

    @BeforeAll
    static void init() throws Exception {
        servlet = new CertificateServlet();
        // CertificateCheckTest passes null as the third argument. This class passes a
        // TestLdapDelegate so chain building can fetch issuers from it.
        TestPki.init(new VerifyXmlConfig(), new VerifyXmlConfig(), new TestLdapDelegate());
    }

    @AfterAll
    static void stop() {
        servlet.close();
    }

    private static Issued[] chainOfThree(Kind kind) throws Exception {
        // GOST94 roots take the GAMMA_ROOT name, and every other kind takes KALKAN_ROOT.
        Issued root = TestPki.root(kind, kind == Kind.GOST94 ? TestPki.GAMMA_ROOT : TestPki.KALKAN_ROOT);
        Issued ca = TestPki.ca(root, "CN=Intermediate CA,C=KZ");
        for (Issued issued : new Issued[] {root, ca}) {
            // Only the root and the intermediate are published, keyed by serial number, so chain
            // building can fetch issuers. The user certificate is handed over directly.
            TestLdapDelegate.CERTS.put(issued.certificate.getSerialNumber(), issued.certificate.getEncoded());
        }
        // The order is leaf first (0 user, 1 intermediate, 2 root), the same order buildChain must
        // return.
        return new Issued[] {TestPki.user(ca, TestPki.USER, null), ca, root};
    }

    private static List<X509Certificate> buildChain(CryptoProvider provider, X509Certificate cert) throws Exception {
        // buildCertChain fills this list in place, so it is returned after the call. Every test
        // here passes the same remaining arguments.
        List<X509Certificate> chain = new ArrayList<X509Certificate>();
        ((AbstractCryptoService) CryptoFactory.getCryptoService(provider)).buildCertChain(null, "certs", cert,
                CertUtil.createCertificateFactory(provider.name()), chain, 1000, 1);
        return chain;
    }

    @ParameterizedTest
    @EnumSource(CryptoProvider.class)
    void buildsChainsOfThreeAndTwoThroughTheDelegate(CryptoProvider provider) throws Exception {
        // KALKAN gets ECGOST certificates and every other provider gets GOST94 ones.
        Issued[] chain = chainOfThree(provider == CryptoProvider.KALKAN ? Kind.ECGOST : Kind.GOST94);
        // Starting from the user gives all three certificates. Starting from the intermediate
        // gives two, ending at the root.
        assertEquals(List.of(chain[0].certificate, chain[1].certificate, chain[2].certificate), buildChain(provider, chain[0].certificate));
        assertEquals(List.of(chain[1].certificate, chain[2].certificate), buildChain(provider, chain[1].certificate));

        // This is a lookup by the intermediate's subject DN with the root flag false. The test
        // only requires the intermediate's encoding to be among the results.
        List<byte[]> fromLdap = CertUtil.getCertificatesFromLdap(chain[1].certificate.getSubjectX500Principal().getName(), false, null);
        byte[] intermediate = chain[1].certificate.getEncoded();
        assertTrue(fromLdap.stream().anyMatch(cert -> Arrays.equals(intermediate, cert)));

        // rootByKeyId is given the existing root's kind and subject. The root it returns issues a
        // user directly, and that user's chain must be exactly user then root.
        Issued root = TestPki.rootByKeyId(chain[2].kind, chain[2].certificate.getSubjectX500Principal().getName());
        Issued user = TestPki.user(root, TestPki.USER, null);
        // Published by serial number like the other issuers, so the chain builder can reach it.
        TestLdapDelegate.CERTS.put(root.certificate.getSerialNumber(), root.certificate.getEncoded());
        assertEquals(List.of(user.certificate, root.certificate), buildChain(provider, user.certificate));
    }

    @Test
    void asksTheCertificateServlet() throws Exception {
        Issued[] chain = chainOfThree(Kind.GOST94);
        // true is passed only for the root, matching the root flag of the getCertsFromURL queries
        // below.
        servlet.add(chain[2].certificate, true);
        servlet.add(chain[1].certificate, false);
        servlet.add(chain[0].certificate, false);
        URL context = new URL(servlet.url());

        // Asking for the root's subject with the root flag true returns exactly one encoding, the
        // root's own.
        List<byte[]> roots = CertUtil.getCertsFromURL(context, "certs", chain[2].certificate.getSubjectX500Principal().getName(), true);
        assertEquals(1, roots.size());
        assertArrayEquals(chain[2].certificate.getEncoded(), roots.get(0));
        // The same subject with the flag false under KALKAN returns nothing, since the servlet
        // received that certificate only as a root.
        assertEquals(0, CertUtil.getCertsFromURL(context, "certs", chain[2].certificate.getSubjectX500Principal().getName(), false,
                CryptoProvider.KALKAN).size());
        // Selecting by subject and serial number must return the intermediate byte for byte.
        assertArrayEquals(chain[1].certificate.getEncoded(), CertUtil.getCertData(context, "certs",
                chain[1].certificate.getSubjectX500Principal().getName(), chain[1].certificate.getSerialNumber()));

        TimeZone local = TimeZone.getDefault();
        // The default zone is switched and restored in finally. Formatting revdate in the local
        // zone would shift it by hours, well past the one-minute check below.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Almaty"));
        try {
            // The reason code, the comment and the user certificate go to the revoke path. The
            // servlet answers OK and stores the fields under the certificate's serial number.
            assertEquals("OK", CertUtil.generateRevokeCertificateRequest(servlet.url() + "revoke", "1", "ключ утерян",
                    chain[0].certificate.getEncoded()));
        } finally {
            TimeZone.setDefault(local);
        }
        // revdate is parsed as UTC with a literal Z and must lie within 60000 ms of the current
        // clock.
        Instant sent = LocalDateTime.parse(servlet.revoked.get(chain[0].certificate.getSerialNumber()).get("revdate"),
                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss'Z'")).toInstant(ZoneOffset.UTC);
        assertTrue(Math.abs(sent.toEpochMilli() - System.currentTimeMillis()) < 60_000);
        // The Cyrillic comment must come back unchanged, so non-ASCII text survives the request.
        assertEquals("ключ утерян", servlet.revoked.get(chain[0].certificate.getSerialNumber()).get("revcomm"));
        assertEquals("1", servlet.revoked.get(chain[0].certificate.getSerialNumber()).get("revreason"));
    }

    @ParameterizedTest
    @EnumSource(CryptoProvider.class)
    void makesANewCertificateThroughTheCaAndSavesItsChain(CryptoProvider provider) throws Exception {
        Issued[] chain = chainOfThree(provider == CryptoProvider.KALKAN ? Kind.ECGOST : Kind.GOST94);
        // The hook acts as the CA. It unwraps the CMS-signed request, reads the PKCS#10 inside,
        // and issues a certificate for that subject and public key, signed with the intermediate's
        // keys and valid from one day ago to 300 days ahead.
        TestLdapDelegate.issuer = request -> {
            try {
                byte[] pkcs10 = (byte[]) new CMSSignedData(request).getSignedContent().getContent();
                PKCS10CertificationRequest csr = new PKCS10CertificationRequest((ASN1Sequence) ASN1Sequence.fromByteArray(pkcs10));
                return TestPki.certificate(chain[1].kind, csr.getCertificationRequestInfo().getSubject().toString(),
                        csr.getPublicKey(provider.name()), chain[1], chain[1].keys, false,
                        new Date(System.currentTimeMillis() - TestPki.DAY),
                        new Date(System.currentTimeMillis() + 300 * TestPki.DAY), null).getEncoded();
            } catch (Exception e) {
                // Failures are wrapped unchecked so the lambda can throw them.
                throw new IllegalStateException(e);
            }
        };
        // The temporary folder is per test, so each provider run starts without this store.
        File store = folder.resolve("new.p12").toFile();

        // Checked below: the store opened with the password secret must hold a key entry with the
        // user's subject, and three entries in all.
        CertManager.generateCertChain(CertificateType.GOST, provider, store, "secret", null, "pkcs10", 1000, 1,
                chain[0].key(), chain[0].certificate, false, false, null);

        KeyStoreDTO saved = KeyStoreUtil.loadKeyStore(store.getPath(), "secret", "PKCS12", provider.name());
        KeyStoreEntry key = saved.findCertificatesWithPrivateKey().get(0);
        assertEquals(chain[0].certificate.getSubjectX500Principal(), key.getCertificate().getSubjectX500Principal());
        // Entries 1 and 2 of the rebuilt chain must be the intermediate and the root. Entry 0 is
        // the newly issued certificate, not the original one.
        assertEquals(List.of(chain[1].certificate, chain[2].certificate), buildChain(provider, key.getCertificate()).subList(1, 3));
        assertEquals(3, saved.getEntries().size());

        // With a hook that throws, the same call must fail with CryptoException, not with the
        // hook's IllegalStateException.
        TestLdapDelegate.issuer = request -> {
            throw new IllegalStateException("the CA does not answer");
        };
        assertThrows(CryptoException.class, () -> CertManager.generateCertChain(CertificateType.GOST, provider, store, "secret", null,
                "pkcs10", 1000, 1, chain[0].key(), chain[0].certificate, false, false, null));
    }
}
