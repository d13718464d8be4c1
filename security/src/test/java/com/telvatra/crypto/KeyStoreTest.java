/*
 * Covers KeyStoreUtil and the models it returns. Stores are saved, reloaded, edited and
 * re-passworded as PKCS12 and JKS files, and entries are looked up by alias, algorithm, subject
 * and root. Stores are also loaded from a path, Base64 bytes and a URL. Trust certificates are
 * imported, temporary client and trust keystores are created and deleted, and keys and PKCS#10
 * requests are generated. A loaded key counts as good only if signs confirms it against its
 * certificate's public key. The @BeforeAll init starts both providers with empty configs, which
 * every test needs before it touches CryptoFactory.
 */
package com.telvatra.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import kz.gov.pki.kalkan.asn1.ASN1Sequence;
import kz.gov.pki.kalkan.jce.PKCS10CertificationRequest;

import com.telvatra.crypto.TestPki.Issued;
import com.telvatra.crypto.TestPki.Kind;
import com.telvatra.crypto.asn1.cms.X509NameEnum;
import com.telvatra.crypto.config.VerifyXmlConfig;
import com.telvatra.crypto.model.KeyStoreDTO;
import com.telvatra.crypto.model.KeyStoreEntry;
import com.telvatra.crypto.model.PKCS10RequestDto;
import com.telvatra.crypto.util.CertUtil;
import com.telvatra.crypto.util.KeyStoreUtil;
import com.telvatra.crypto.util.SecurityConstants;
import com.telvatra.utils.exception.CryptoException;
import com.telvatra.utils.exception.CryptoExceptionKeyHolder;

class KeyStoreTest {

    /**
     * The test only shows that changing to "n3w" succeeds and changing to "longerthan7" throws.
     */
    private static final String PASSWORD = "secret";

    /**
     * An instance field, so each test gets a new, empty folder. addEntry can then create store.p12
     * from nothing in every test.
     */
    @TempDir
    Path folder;

    @BeforeAll
    static void init() throws Exception {
        TestPki.init(new VerifyXmlConfig(), new VerifyXmlConfig(), null);
    }

    /**
     * Maps the Kind to what checkKeyPair needs: RSA keys use CertificateType.RSA and all others
     * use GOST, and GOST94 keys run under GAMMA94 while all others run under KALKAN.
     */
    private static boolean signs(KeyStoreEntry entry, Kind kind) throws Exception {
        CertificateType type = kind == Kind.RSA ? CertificateType.RSA : CertificateType.GOST;
        CryptoProvider provider = kind == Kind.GOST94 ? CryptoProvider.GAMMA94 : CryptoProvider.KALKAN;
        return KeyStoreUtil.checkKeyPair(type, entry.getCertificate().getPublicKey(), entry.getPrivateKey(), provider);
    }

    @ParameterizedTest
    @EnumSource(Kind.class)
    void savesLoadsAndSignsWithEachKeyType(Kind kind) throws Exception {
        Issued user = TestPki.user(kind, null);
        String file = folder.resolve("store.p12").toString();
        KeyStoreDTO dto = new KeyStoreDTO();
        dto.addEntry(new KeyStoreEntry("user", user.certificate, user.key()));
        // Each Kind names the provider that writes its store. The load below passes no provider,
        // yet must read every key type back.
        KeyStoreUtil.saveKeyStore(dto, file, PASSWORD, "PKCS12", kind.provider);

        KeyStoreDTO loaded = KeyStoreUtil.loadPKCS12KeyStore(file, PASSWORD);
        KeyStoreEntry entry = loaded.findEntryByAlias("user");
        assertEquals(user.certificate, entry.getCertificate());
        assertTrue(signs(entry, kind));
        // With a single entry, the RSA or GOST finder, whichever matches the kind, must return
        // that entry, and so must the list of entries holding a private key.
        assertEquals(entry, kind == Kind.RSA ? loaded.findRsaEntry() : loaded.findGostEntry());
        assertEquals(List.of(entry), loaded.findCertificatesWithPrivateKey());
        // The provider's cert parser must read the same file and find the same alias.
        assertEquals(entry.getAlias(), CryptoFactory.getCryptoService(kind == Kind.GOST94 ? CryptoProvider.GAMMA94 : CryptoProvider.KALKAN)
                .getCertParser().parseKeyStore(file, PASSWORD).findEntryByAlias("user").getAlias());
    }

    @Test
    void addsDeletesAndChangesThePassword() throws Exception {
        Issued first = TestPki.user(Kind.ECGOST, null);
        Issued second = TestPki.user(Kind.ECGOST, null);
        String file = folder.resolve("store.p12").toString();
        // The file does not exist yet, so the first addEntry creates it and the second adds to it.
        KeyStoreUtil.addEntry(file, PASSWORD, "PKCS12", "KALKAN", "first", first.certificate, first.key());
        KeyStoreUtil.addEntry(file, PASSWORD, "PKCS12", "KALKAN", "second", second.certificate, second.key());
        assertEquals(2, KeyStoreUtil.loadKeyStore(file, PASSWORD, "PKCS12", "KALKAN").getEntries().size());

        KeyStoreUtil.deleteEntryByAlias(file, PASSWORD, "PKCS12", "KALKAN", "first");
        // The only entry left is "second". It must still reload and sign under the new password,
        // so its key was re-protected along with the store.
        KeyStoreUtil.changePassword(file, PASSWORD, "n3w", "PKCS12", "KALKAN");
        KeyStoreDTO changed = KeyStoreUtil.loadKeyStore(file, "n3w", "PKCS12", "KALKAN");
        assertEquals(1, changed.getEntries().size());
        assertTrue(signs(changed.findEntryByAlias("second"), Kind.ECGOST));

        KeyStoreUtil.deleteEntryByCert(file, "n3w", "PKCS12", "KALKAN", second.certificate);
        assertTrue(KeyStoreUtil.loadKeyStore(file, "n3w", "PKCS12", "KALKAN").getEntries().isEmpty());

        CryptoException wrong = assertThrows(CryptoException.class, () -> KeyStoreUtil.loadKeyStore(file, PASSWORD, "PKCS12", "KALKAN"));
        // Once the password has changed, the old one is refused with the wrong-password message ID
        // as the message prefix.
        assertTrue(wrong.getMessage().startsWith(CryptoExceptionKeyHolder.MESSAGE_ID_STORE_WRONG_PASSWORD), wrong.getMessage());
        assertThrows(CryptoException.class, () -> KeyStoreUtil.changePassword(file, "n3w", "longerthan7", "PKCS12", "KALKAN"));

        // a JKS store keeps each key under a password of its own
        String jks = folder.resolve("store.jks").toString();
        Issued rsa = TestPki.user(Kind.RSA, null);
        KeyStoreUtil.addEntry(jks, PASSWORD, "JKS", "SUN", "rsa", rsa.certificate, rsa.key());
        // Signing after a reload with "n3w" shows the key's own password changed together with the
        // store password.
        KeyStoreUtil.changePassword(jks, PASSWORD, "n3w", "JKS", "SUN");
        assertTrue(signs(KeyStoreUtil.loadKeyStore(jks, "n3w", "JKS", "SUN").findEntryByAlias("rsa"), Kind.RSA));
    }

    @Test
    void keepsTheChainOfAnEntryWhenTheStoreIsRewritten() throws Exception {
        Issued root = TestPki.root(Kind.ECGOST, TestPki.KALKAN_ROOT);
        Issued user = TestPki.user(root, TestPki.USER, null);
        String file = folder.resolve("chain.p12").toString();
        KeyStoreEntry entry = new KeyStoreEntry("user", user.certificate, user.key());
        entry.setChain(new X509Certificate[] {user.certificate, root.certificate});
        KeyStoreDTO dto = new KeyStoreDTO();
        dto.addEntry(entry);
        KeyStoreUtil.saveKeyStore(dto, file, PASSWORD, "PKCS12", "KALKAN");

        Issued other = TestPki.user(Kind.ECGOST, null);
        // addEntry rewrites the whole file. The "user" entry must come back with its
        // two-certificate chain in the same order: the user certificate, then the root.
        KeyStoreUtil.addEntry(file, PASSWORD, "PKCS12", "KALKAN", "other", other.certificate, other.key());
        KeyStoreEntry reloaded = KeyStoreUtil.loadKeyStore(file, PASSWORD, "PKCS12", "KALKAN").findEntryByAlias("user");
        assertArrayEquals(new X509Certificate[] {user.certificate, root.certificate}, reloaded.getChain());
    }

    @Test
    void findsEntriesByAlgorithmSubjectAndRoot() throws Exception {
        Issued root = TestPki.root(Kind.ECGOST, TestPki.KALKAN_ROOT);
        Issued older = TestPki.user(root, TestPki.USER, null);
        // Both certificates share the subject TestPki.USER. The lookups below expect this one,
        // issued with 900 days of validity, to win over the older one.
        Issued newer = TestPki.user(root, TestPki.USER, null, new Date(), new Date(System.currentTimeMillis() + 900 * TestPki.DAY));
        Issued rsa = TestPki.user(Kind.RSA, null);
        String file = folder.resolve("many.p12").toString();
        KeyStoreDTO dto = new KeyStoreDTO();
        dto.addEntry(new KeyStoreEntry("older", older.certificate, older.key()));
        dto.addEntry(new KeyStoreEntry("newer", newer.certificate, newer.key()));
        dto.addEntry(new KeyStoreEntry("rsa", rsa.certificate, rsa.key()));
        dto.addEntry(new KeyStoreEntry("root", root.certificate));
        KeyStoreUtil.saveKeyStore(dto, file, PASSWORD, "PKCS12", "KALKAN");
        KeyStoreDTO loaded = KeyStoreUtil.loadKeyStore(file, PASSWORD, "PKCS12", "KALKAN");

        String subject = newer.certificate.getSubjectX500Principal().getName();
        assertEquals("newer", KeyStoreUtil.findEntryByAlgorithm(loaded, "ECGOST3410", subject).getAlias());
        // With a null subject the lookup filters only by algorithm, which leaves the single RSA
        // entry.
        assertEquals("rsa", KeyStoreUtil.findEntryByAlgorithm(loaded, "RSA", null).getAlias());
        // When the subject matches no entry, the lookup returns null rather than throwing.
        assertNull(KeyStoreUtil.findEntryByAlgorithm(loaded, "ECGOST3410", "CN=Somebody else"));
        // Matches only on the SERIALNUMBER attribute of the subject, yet still picks "newer" from
        // the two ECGOST entries.
        assertEquals("newer", KeyStoreUtil.findKeyEntryByAlgAndSubjectPart(file, PASSWORD, "PKCS12", "ECGOST3410", CryptoProvider.KALKAN,
                X509NameEnum.SERIALNUMBER, "IIN123456789012").getAlias());
        assertEquals("newer", KeyStoreUtil.findKeyEntryByAlgAndDN(file, PASSWORD, TestPki.USER, DigitalSignatureAlgorithm.ECGOST3410,
                CryptoProvider.KALKAN).getAlias());
        // The certificate-only entry saved under "root" is the one found as the root for
        // ECGOST3410.
        assertEquals("root", KeyStoreUtil.findRootCertificateEntry(file, PASSWORD, "PKCS12", "KALKAN", "ECGOST3410").getAlias());
    }

    @Test
    void loadsByTypeFromAPathBase64AndAUrl() throws Exception {
        Issued user = TestPki.user(Kind.GOST94, null);
        String file = folder.resolve("store.p12").toString();
        KeyStoreUtil.addEntry(file, PASSWORD, "PKCS12", "GAMMA94", "user", user.certificate, user.key());
        byte[] encoded = Files.readAllBytes(Path.of(file));

        // Three source forms are checked: a file path, the Base64 of the file bytes, and an HTTP
        // URL serving the raw bytes.
        assertEquals(user.certificate, KeyStoreUtil.loadKeyStoreByType("PKCS12", file, PASSWORD).findEntryByAlias("user").getCertificate());
        assertEquals(user.certificate, KeyStoreUtil.loadKeyStoreByType("PKCS12", Base64.getEncoder().encode(encoded), PASSWORD)
                .findEntryByAlias("user").getCertificate());
        try (TestHttp http = new TestHttp()) {
            http.content.put("/store.p12", encoded);
            assertEquals(user.certificate, KeyStoreUtil.loadKeyStoreByType("PKCS12", http.url("/store.p12"), PASSWORD)
                    .findEntryByAlias("user").getCertificate());
        }
        assertEquals("PKCS12", KeyStoreUtil.getStoreType(file));
        // The supported storages are set statically. getAvailableStorageTypes keeps the configured
        // order, and only AKKaztokenStore is flagged as a token.
        VerifyXmlConfig.setSupportedStorages(List.of("PKCS12", "AKKaztokenStore", "JKS"));
        List<StorageType> types = KeyStoreUtil.getAvailableStorageTypes();
        assertEquals(List.of("PKCS12", "AKKaztokenStore", "JKS"), List.of(types.get(0).getName(), types.get(1).getName(), types.get(2).getName()));
        assertFalse(types.get(0).isToken());
        assertTrue(types.get(1).isToken());
        assertFalse(types.get(2).isToken());
        assertEquals(Storage.KAZTOKEN, Storage.get("AKKaztokenStore"));
    }

    @Test
    void importsTrustCertificatesAndMakesTemporaryKeyStores() throws Exception {
        // Creates the client root-certs directory. Its parent is where trust.jks and the
        // client_<id>.jks files appear.
        Path cert = Files.createDirectories(Path.of(SecurityConstants.ROOT_CERTS_PATH_ON_CLIENT)).getParent();
        Issued root = TestPki.root(Kind.RSA, TestPki.KALKAN_RSA_ROOT);
        KeyPair sslKeys = Kind.RSA.keys();
        // A server certificate issued by the RSA root, carrying digitalSignature and
        // keyEncipherment key usage.
        X509Certificate ssl = TestPki.certificate(Kind.RSA, "CN=server,C=KZ", sslKeys.getPublic(),
                root, root.keys, false, new Date(System.currentTimeMillis() - TestPki.DAY),
                new Date(System.currentTimeMillis() + 100 * TestPki.DAY), null,
                kz.gov.pki.kalkan.asn1.x509.KeyUsage.digitalSignature | kz.gov.pki.kalkan.asn1.x509.KeyUsage.keyEncipherment);
        Path rootFile = Files.write(folder.resolve("root.cer"), root.certificate.getEncoded());
        Path sslFile = Files.write(folder.resolve("ssl.cer"), ssl.getEncoded());

        // Importing the root returns a map from the file it wrote, NCA_RSA.cer under the client
        // root-certs path, to the provider name.
        assertEquals(Map.of(SecurityConstants.ROOT_CERTS_PATH_ON_CLIENT + File.separator + "NCA_RSA.cer", "KALKAN"),
                KeyStoreUtil.importTrustCert(rootFile.toString(), CryptoProvider.KALKAN, false, DigitalSignatureAlgorithm.RSA));
        // With the flag set to true, a non-root certificate is accepted. With false, it fails with
        // the not-root message below.
        KeyStoreUtil.importTrustCert(sslFile.toString(), CryptoProvider.KALKAN, true, DigitalSignatureAlgorithm.RSA);
        CryptoException notRoot = assertThrows(CryptoException.class,
                () -> KeyStoreUtil.importTrustCert(sslFile.toString(), CryptoProvider.KALKAN, false, DigitalSignatureAlgorithm.RSA));
        assertTrue(notRoot.getMessage().startsWith(CryptoExceptionKeyHolder.MESSAGE_SEC_CERT_IS_NOT_ROOT));

        KeyStoreUtil.createTempNPKeystores(sslKeys.getPrivate(), ssl, "userpw", "trustpw", "u1");
        // A second call with the same user id must not fail on the files the first call left.
        KeyStoreUtil.createTempNPKeystores(sslKeys.getPrivate(), ssl, "userpw", "trustpw", "u1");
        // trust.jks is read as a JCEKS store through SunJCE. It must hold exactly two aliases.
        KeyStore trust = KeyStore.getInstance("JCEKS", "SunJCE");
        try (InputStream in = Files.newInputStream(cert.resolve("trust.jks"))) {
            trust.load(in, "trustpw".toCharArray());
        }
        assertEquals(Set.of("uc-root-rsa", "sono-server-rsa"), Set.copyOf(Collections.list(trust.aliases())));
        assertTrue(Files.exists(cert.resolve("client_u1.jks")));
        // deleteTempKeystores removes the per-user client store but leaves trust.jks in place.
        KeyStoreUtil.deleteTempKeystores();
        assertFalse(Files.exists(cert.resolve("client_u1.jks")));
        assertTrue(Files.exists(cert.resolve("trust.jks")));
    }

    @Test
    void generatesKeysByAlgorithmOnlyForGost3410AndRsa() throws Exception {
        assertEquals("GOST3410", CertUtil.generateKeyPair(DigitalSignatureAlgorithm.GOST3410).getPublic().getAlgorithm());
        // For ECGOST34310 this method returns null, unlike KeyStoreUtil.generateKeyPair below.
        assertNull(CertUtil.generateKeyPair(DigitalSignatureAlgorithm.ECGOST34310));
    }

    @ParameterizedTest
    @EnumSource(CryptoProvider.class)
    void generatesKeysAndCertificateRequests(CryptoProvider provider) throws Exception {
        for (CertificateType type : CertificateType.values()) {
            KeyPair keys = KeyStoreUtil.generateKeyPair(type, provider);
            assertTrue(KeyStoreUtil.checkKeyPair(type, keys.getPublic(), keys.getPrivate(), provider));
            // A public key from a second, independently generated pair must not match the first
            // private key.
            assertFalse(KeyStoreUtil.checkKeyPair(type, KeyStoreUtil.generateKeyPair(type, provider).getPublic(), keys.getPrivate(), provider));

            // With a null signer key and certificate, the request bytes are a plain DER PKCS#10.
            // Its public key must match the generated one and its self-signature must verify under
            // the provider.
            PKCS10RequestDto request = KeyStoreUtil.makeNewCertificateRequest(KeyStoreUtil.keyAlgorithm(keys.getPublic()), keys,
                    "CN=Request,C=KZ", null, null);
            PKCS10CertificationRequest parsed = new PKCS10CertificationRequest(
                    (ASN1Sequence) ASN1Sequence.fromByteArray(request.getPkcs10Request()));
            assertArrayEquals(keys.getPublic().getEncoded(), parsed.getPublicKey(provider.name()).getEncoded());
            assertTrue(parsed.verify(provider.name()));
        }
        Issued signer = TestPki.user(Kind.GOST94, null);
        KeyPair keys = KeyStoreUtil.generateKeyPair(CertificateType.GOST, CryptoProvider.GAMMA94);
        // Passing a signer key and certificate yields a signed request. Its bytes then verify as a
        // PKCS#7 message under GAMMA94.
        PKCS10RequestDto signed = KeyStoreUtil.makeNewCertificateRequest(KeyStoreUtil.keyAlgorithm(keys.getPublic()), keys,
                "CN=Request,C=KZ", signer.key(), signer.certificate);
        assertTrue(signed.isSigned());
        assertTrue(CryptoFactory.getVerifyService().verifyPKCS7Message(signed.getPkcs10Request(), CryptoProvider.GAMMA94));
    }
}
