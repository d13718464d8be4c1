/*
 * Tests startup from Properties: CryptoFactory.init reads KALKAN's trusted roots from a local
 * folder and GAMMA94's from a comma-separated list of URLs served by TestHttp. The folder holds
 * two KALKAN roots, a root with an unrecognised subject and a file that is not a certificate. The
 * URL list includes a path the server does not have. The assertions then check that each
 * provider's root map holds exactly its two known roots.
 */
package com.telvatra.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.telvatra.crypto.TestPki.Issued;
import com.telvatra.crypto.TestPki.Kind;
import com.telvatra.crypto.config.VerifyXmlConfig;
import com.telvatra.crypto.util.CertUtil;
import com.telvatra.crypto.util.SecurityConstants;

class StartFromPropertiesTest {

    @Test
    void loadsEachProvidersRootsFromAFolderAndFromUrlsAndSkipsAnUnknownCaAndAMissingUrl(@TempDir Path folder) throws Exception {
        Issued kalkanGost = TestPki.root(Kind.ECGOST, TestPki.KALKAN_ROOT);
        Issued kalkanRsa = TestPki.root(Kind.RSA, TestPki.KALKAN_RSA_ROOT);
        Issued unknown = TestPki.root(Kind.ECGOST, "CN=Unknown CA,C=KZ");
        Issued gammaGost = TestPki.root(Kind.GOST94, TestPki.GAMMA_ROOT);
        // The GAMMA94 RSA root takes its subject from SecurityConstants' test tax committee name.
        Issued gammaRsa = TestPki.root(Kind.RSA, SecurityConstants.TAX_COMMITEE_CA_TEST_2015_SUBJECT_RFC2253);
        Files.write(folder.resolve("gost.cer"), kalkanGost.certificate.getEncoded());
        Files.write(folder.resolve("rsa.cer"), kalkanRsa.certificate.getEncoded());
        Files.write(folder.resolve("unknown.cer"), unknown.certificate.getEncoded());
        // A one-byte file that is not a certificate, and it must not end up in any root map.
        Files.write(folder.resolve("readme.txt"), new byte[] {1});

        try (TestHttp http = new TestHttp()) {
            http.content.put("/gost.cer", gammaGost.certificate.getEncoded());
            http.content.put("/rsa.cer", gammaRsa.certificate.getEncoded());
            Properties properties = new Properties();
            properties.setProperty(VerifyXmlConfig.PROPERTY_CRYPTO_PROVIDER, "KALKAN,GAMMA94");
            // The folder path ends in a separator.
            properties.setProperty(VerifyXmlConfig.KALKAN_PREFIX + VerifyXmlConfig.PROPERTY_TRUST_CERT_PATH,
                    folder.toString() + File.separator);
            // Marks the KALKAN path as a local folder.
            properties.setProperty(VerifyXmlConfig.KALKAN_PREFIX + VerifyXmlConfig.PROPERTY_TRUST_CERT_LOCAL, "true");
            properties.setProperty(VerifyXmlConfig.GAMMA_PREFIX + VerifyXmlConfig.PROPERTY_TRUST_CERT_PATH,
                    http.url("/gost.cer") + "," + http.url("/missing.cer") + "," + http.url("/rsa.cer"));
            properties.setProperty(VerifyXmlConfig.PROPERTY_LDAP_DELEGATE_CLASS, TestLdapDelegate.class.getName());

            // init runs inside the try block so the HTTP server is still up while the roots are
            // fetched; once it is closed, the loaded roots must remain.
            CryptoFactory.init(properties);
        }

        assertEquals(Set.of("KALKAN", "GAMMA94"), CryptoFactory.getRegisteredCryptoProviders());
        // Looking up the service by its lowercase name must return the same instance as looking it
        // up by the enum value.
        assertSame(CryptoFactory.getCryptoService(CryptoProvider.KALKAN), CryptoFactory.getCryptoService("kalkan"));
        assertTrue(CryptoFactory.getLdapDelegate() instanceof TestLdapDelegate);
        assertEquals(Set.of(kalkanGost.certificate, kalkanRsa.certificate),
                new HashSet<X509Certificate>(CertUtil.getCertRootMap(CryptoProvider.KALKAN).values()));
        assertEquals(Set.of(gammaGost.certificate, gammaRsa.certificate),
                new HashSet<X509Certificate>(CertUtil.getCertRootMap(CryptoProvider.GAMMA94).values()));
        // Four means KALKAN's two roots plus GAMMA94's two; neither the unknown CA nor the text
        // file is counted.
        assertEquals(4, CertUtil.getAllCertsRootMap().size());
    }
}
