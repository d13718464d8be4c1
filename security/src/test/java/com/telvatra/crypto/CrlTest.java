/*
 * Checks the CRL service of each crypto provider against CRLs it fetches for itself. A local HTTP
 * server serves the KALKAN base and delta CRLs, a directory keyed by CRL_DN holds the GAMMA94 CRL,
 * and the two VerifyXmlConfig objects passed to TestPki.init point each provider at those sources,
 * at its own trusted-root folder and at a dump-file pattern under the temp folder. The tests share
 * static state: the served HTTP content, TestLdapDelegate.CRLS, CRLCache and the provider configs.
 * Any test that rewrites the directory entry or a config path puts it back in a finally block, so
 * later tests see the entry as init left it.
 */
package com.telvatra.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import kz.gov.pki.kalkan.asn1.DERIA5String;
import kz.gov.pki.kalkan.asn1.DEROctetString;
import kz.gov.pki.kalkan.asn1.x509.CRLDistPoint;
import kz.gov.pki.kalkan.asn1.x509.DistributionPoint;
import kz.gov.pki.kalkan.asn1.x509.DistributionPointName;
import kz.gov.pki.kalkan.asn1.x509.GeneralName;
import kz.gov.pki.kalkan.asn1.x509.GeneralNames;
import kz.gov.pki.kalkan.x509.extension.X509ExtensionUtil;

import com.telvatra.crypto.TestPki.Issued;
import com.telvatra.crypto.TestPki.Kind;
import com.telvatra.crypto.api.CrlService;
import com.telvatra.crypto.config.VerifyXmlConfig;
import com.telvatra.crypto.impl.CRLCache;
import com.telvatra.crypto.model.CRLWrapper;
import com.telvatra.crypto.util.SecurityConstants;
import com.telvatra.utils.exception.CryptoException;

class CrlTest {

    /**
     * The key of the directory entry in TestLdapDelegate.CRLS. The GAMMA94 config names the same
     * DN through setCrlLdapDn, so an update of that provider reads whatever byte arrays are stored
     * under it.
     */
    private static final String CRL_DN = "CN=CRL,O=Nalog,C=KZ";

    @TempDir
    static Path folder;

    private static TestHttp http;
    private static Issued kalkanRoot;
    private static Issued gammaRoot;
    private static Issued gammaRsaRoot;
    private static Issued kalkanUser;
    private static Issued gammaUser;
    private static X509CRL kalkanCrl;
    private static X509CRL gammaCrl;

    @BeforeAll
    static void init() throws Exception {
        http = new TestHttp();
        kalkanRoot = TestPki.root(Kind.ECGOST, TestPki.KALKAN_ROOT);
        gammaRoot = TestPki.root(Kind.GOST94, TestPki.GAMMA_ROOT);
        gammaRsaRoot = TestPki.root(Kind.RSA, SecurityConstants.TAX_COMMITEE_CA_TEST_2015_SUBJECT_RFC2253);
        kalkanUser = TestPki.user(kalkanRoot, TestPki.USER, null);
        gammaUser = TestPki.user(gammaRoot, TestPki.USER, null);
        // The arguments are the issuer, the CRL number and the revoked serials. This base CRL is
        // number 5 and lists only serial 1001, not kalkanUser.
        kalkanCrl = TestPki.crl(kalkanRoot, 5, BigInteger.valueOf(1001));
        gammaCrl = TestPki.crl(gammaRoot, 5, gammaUser.certificate.getSerialNumber());
        http.content.put("/nca_gost.crl", kalkanCrl.getEncoded());
        // The delta CRL, number 6, is the only CRL that revokes kalkanUser, so any check that
        // finds kalkanUser revoked proves the delta was taken into account.
        http.content.put("/nca_d_gost.crl", TestPki.crl(kalkanRoot, 6, kalkanUser.certificate.getSerialNumber()).getEncoded());
        TestLdapDelegate.CRLS.put(CRL_DN, new byte[][] {gammaCrl.getEncoded()});

        Path kalkanRoots = Files.createDirectories(folder.resolve("kalkan"));
        Files.write(kalkanRoots.resolve("root.cer"), kalkanRoot.certificate.getEncoded());
        Path gammaRoots = Files.createDirectories(folder.resolve("gamma"));
        Files.write(gammaRoots.resolve("root.cer"), gammaRoot.certificate.getEncoded());
        Files.write(gammaRoots.resolve("rsa.cer"), gammaRsaRoot.certificate.getEncoded());
        // The first config sets the KALKAN HTTP URLs with a $ placeholder. Because the server
        // content sits at /nca_gost.crl and /nca_d_gost.crl, the test relies on $ being filled
        // with gost.
        TestPki.init(new VerifyXmlConfig().setTrustedCertPath(kalkanRoots.toString()).setTrustedCertPathLocal(true)
                .setGostCrlUrl1(http.url("/nca_$.crl")).setGostDeltaCrlUrl1(http.url("/nca_d_$.crl"))
                .setGostCrlFilePath(folder.resolve("kalkan_$.crl").toString()), new VerifyXmlConfig().setTrustedCertPath(gammaRoots.toString()).setTrustedCertPathLocal(true)
                .setCrlLdapDn(CRL_DN).setGostCrlFilePath(folder.resolve("gamma_$.crl").toString()), new TestLdapDelegate());
    }

    @AfterAll
    static void stop() {
        http.close();
    }

    private static CrlService crls(CryptoProvider provider) throws CryptoException {
        return CryptoFactory.getCryptoService(provider).getCrlService();
    }

    @Test
    void updatesEachProvidersCrlsFindsRevokedCertificatesAndDumpsThem() throws Exception {
        List<CRLWrapper> kalkan = crls(CryptoProvider.KALKAN).updateAllCRLs();
        // The test expects the base CRL from nca_gost.crl to be the first entry of the wrapper at
        // index 1 of the returned list.
        assertEquals(kalkanCrl, kalkan.get(1).getEntries().get(0).getCrl());
        assertTrue(crls(CryptoProvider.KALKAN).isCertificateRevoked(kalkanUser.certificate));
        // A new user from the same root gets a new serial, and neither CRL lists that serial.
        assertFalse(crls(CryptoProvider.KALKAN).isCertificateRevoked(TestPki.user(kalkanRoot, TestPki.USER, null).certificate));
        // The dump written during the update lists both kalkanUser, from the delta, and serial
        // 1001, from the base, so the base and delta entries end up together in the file.
        X509CRL kalkanDumped = crls(CryptoProvider.KALKAN).readCRL(Files.readAllBytes(folder.resolve("kalkan_gost.crl")));
        assertTrue(kalkanDumped.isRevoked(kalkanUser.certificate));
        assertNotNull(kalkanDumped.getRevokedCertificate(BigInteger.valueOf(1001)));

        List<CRLWrapper> gamma = crls(CryptoProvider.GAMMA94).updateAllCRLs();
        assertEquals(gammaCrl, gamma.get(0).getEntries().get(0).getCrl());
        assertTrue(crls(CryptoProvider.GAMMA94).isCertificateRevoked(gammaUser.certificate));
        X509CRL dumped = crls(CryptoProvider.GAMMA94).readCRL(Files.readAllBytes(folder.resolve("gamma_gost.crl")));
        assertEquals(gammaCrl, dumped);

        CryptoFactory.getCryptoService(CryptoProvider.GAMMA94).getConfig().setLdapCertex(true);
        // an empty value in the directory entry reads as no CRL
        TestLdapDelegate.CRLS.put(CRL_DN, new byte[][] {new byte[0], gammaCrl.getEncoded()});
        try {
            assertEquals(gammaCrl, crls(CryptoProvider.GAMMA94).updateAllCRLs().get(0).getEntries().get(0).getCrl());
        } finally {
            TestLdapDelegate.CRLS.put(CRL_DN, new byte[][] {gammaCrl.getEncoded()});
        }
    }

    @Test
    void readsChecksAndLooksUpCrls() throws Exception {
        CrlService service = crls(CryptoProvider.KALKAN);
        // The same CRL, served as MIME Base64 text, must parse the same as the DER body at
        // /nca_gost.crl.
        http.content.put("/pem.crl", Base64.getMimeEncoder().encode(kalkanCrl.getEncoded()));
        assertEquals(kalkanCrl, service.getCRLFromURL(http.url("/nca_gost.crl")));
        assertEquals(kalkanCrl, service.getCRLFromURL(http.url("/pem.crl")));
        assertTrue(service.isCertificateRevoked(BigInteger.valueOf(1001), kalkanCrl));
        // kalkanUser is listed only in the delta CRL, so checking it against the base CRL alone
        // gives false.
        assertFalse(service.isCertificateRevoked(kalkanUser.certificate, kalkanCrl));
        assertTrue(service.isCRLActual(kalkanCrl, new Date()));
        // The CRL counts as actual now but not two days ahead. The default nextUpdate from
        // TestPki.crl therefore lies between now and two days from now.
        assertFalse(service.isCRLActual(kalkanCrl, new Date(System.currentTimeMillis() + 2 * TestPki.DAY)));
        assertTrue(service.isCRLSigned(kalkanCrl, List.of(kalkanRoot.certificate)));
        service.verifyCRLSignature(kalkanCrl, kalkanRoot.certificate.getPublicKey());

        // The issuer name is kalkanRoot's, but the signature comes from freshly generated ECGOST
        // keys, so the signature fails against the root's public key.
        X509CRL forged = TestPki.crl(kalkanRoot, Kind.ECGOST.keys(), 7);
        assertFalse(service.isCRLSigned(forged, List.of(kalkanRoot.certificate)));
        assertThrows(CryptoException.class, () -> service.verifyCRLSignature(forged, kalkanRoot.certificate.getPublicKey()));
        CRLWrapper wrapper = CRLWrapper.getInstance(List.of(kalkanCrl, forged));
        // The check removes the forged CRL from the wrapper in place and keeps the genuinely
        // signed CRL, which leaves a single entry.
        service.checkCRLSignatureAndValidity(List.of(wrapper));
        assertEquals(1, wrapper.getEntries().size());
        assertEquals(kalkanCrl, wrapper.getEntries().get(0).getCrl());

        GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, new DERIA5String("http://127.0.0.1/a.crl")));
        // The distribution-point structure is wrapped in an OCTET STRING, the form that
        // getExtensionValue returns. Both providers must parse it to the same one-URI list.
        byte[] cdp = new DEROctetString(new CRLDistPoint(new DistributionPoint[] {
            new DistributionPoint(new DistributionPointName(names), null, null)}).getDEREncoded()).getEncoded();
        assertEquals(List.of("http://127.0.0.1/a.crl"), service.parseCRLUrlsExtension(cdp));
        assertEquals(List.of("http://127.0.0.1/a.crl"), crls(CryptoProvider.GAMMA94).parseCRLUrlsExtension(cdp));
    }

    @Test
    void anRsaLookupOfGamma94NeverTakesTheGostCrlFiles() throws Exception {
        Issued rsaUser = TestPki.user(gammaRsaRoot, TestPki.USER, null);
        Date nextUpdate = new Date(System.currentTimeMillis() + TestPki.DAY);
        // This GOST file is the only configured source for GAMMA94's second GOST file path. It is
        // a CRL numbered 5 that revokes nothing, so it could never report rsaUser as revoked.
        Files.write(folder.resolve("gamma_gost.crl"), TestPki.crl(gammaRoot, gammaRoot.keys, nextUpdate, 5).getEncoded());
        // Only this RSA CRL, numbered 1, lists rsaUser. A true result below therefore proves the
        // lookup skipped the stale cache entry and the GOST file and read the directory.
        TestLdapDelegate.CRLS.put(CRL_DN, new byte[][] {
            TestPki.crl(gammaRsaRoot, gammaRsaRoot.keys, nextUpdate, 1, rsaUser.certificate.getSerialNumber()).getEncoded()});
        VerifyXmlConfig config = CryptoFactory.getCryptoService(CryptoProvider.GAMMA94).getConfig();
        config.setGostCrlFilePath2(folder.resolve("gamma_gost.crl").toString());
        // The RSA CRLs cached under GAMMA94's RSA key are stale, and no RSA CRL file is configured.
        CRLCache.getInstance().put("TCCA_RSA", CRLWrapper.getInstance(
                TestPki.crl(gammaRsaRoot, gammaRsaRoot.keys, new Date(System.currentTimeMillis() - 60_000), 4)));
        try {
            assertTrue(crls(CryptoProvider.GAMMA94).isCertificateRevoked(rsaUser.certificate));
        } finally {
            config.setGostCrlFilePath2(null);
            TestLdapDelegate.CRLS.put(CRL_DN, new byte[][] {gammaCrl.getEncoded()});
        }
    }

    @Test
    void aGostLookupOfGamma94PassesOverAnRsaCrl() throws Exception {
        Date nextUpdate = new Date(System.currentTimeMillis() + TestPki.DAY);
        TestLdapDelegate.CRLS.put(CRL_DN, new byte[][] {TestPki.crl(gammaRsaRoot, gammaRsaRoot.keys, nextUpdate, 1).getEncoded(),
            gammaCrl.getEncoded()});
        // Removes any dump left by an earlier test, so the directory is the only source that can
        // report gammaUser as revoked.
        Files.deleteIfExists(folder.resolve("gamma_gost.crl"));
        // The GOST CRL cached under GAMMA94's GOST key is stale.
        CRLCache.getInstance().put("TCCA_GOST", CRLWrapper.getInstance(
                TestPki.crl(gammaRoot, gammaRoot.keys, new Date(System.currentTimeMillis() - 60_000), 4)));
        try {
            // The directory lists an RSA CRL ahead of gammaCrl. A true result means the GOST
            // lookup passed over the first value and used gammaCrl.
            assertTrue(crls(CryptoProvider.GAMMA94).isCertificateRevoked(gammaUser.certificate));
        } finally {
            TestLdapDelegate.CRLS.put(CRL_DN, new byte[][] {gammaCrl.getEncoded()});
        }
    }

    @ParameterizedTest
    @EnumSource(CryptoProvider.class)
    void addsACertificateWithTheNextCrlNumber(CryptoProvider provider) throws Exception {
        // Both CRLs carry number 5, so the expected number after adding an entry is 6. Every
        // provider other than KALKAN is given gammaCrl.
        X509CRL crl = provider == CryptoProvider.KALKAN ? kalkanCrl : gammaCrl;
        X509CRL added = crls(provider).addCertificateToCRL(kalkanUser.certificate, crl, false);
        assertTrue(added.isRevoked(kalkanUser.certificate));
        for (X509CRLEntry entry : crl.getRevokedCertificates()) {
            assertNotNull(added.getRevokedCertificate(entry.getSerialNumber()));
        }
        assertEquals(BigInteger.valueOf(6), ((kz.gov.pki.kalkan.asn1.DERInteger) X509ExtensionUtil.fromExtensionValue(
                added.getExtensionValue("2.5.29.20"))).getValue());
        // A CRL number of -1 leaves out the cRLNumber extension. The extended CRL must then have
        // no number either, not a number of 0 or 1.
        X509CRL unnumbered = TestPki.crl(provider == CryptoProvider.KALKAN ? kalkanRoot : gammaRoot, -1);
        assertNull(crls(provider).addCertificateToCRL(kalkanUser.certificate, unnumbered, false).getExtensionValue("2.5.29.20"));
    }
}
