/*
 * Tests round trips between a PKCS12 file and the MGD store, a folder that holds MGD00001.bin and
 * an MY/MY file. Each test builds a fresh root and user through TestPki and writes them to a
 * PKCS12 file with p12. It exports that file into the folder and reads it back through several
 * KeyStoreMGDUtil, BinStorage and VerifyService entry points. signs decides whether a recovered
 * private key still matches its certificate. init has to run first, since every certificate and
 * service call depends on the setup that TestPki.init performs.
 */
package com.telvatra.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.telvatra.crypto.TestPki.Issued;
import com.telvatra.crypto.TestPki.Kind;
import com.telvatra.crypto.config.VerifyXmlConfig;
import com.telvatra.crypto.api.VerifyService;
import com.telvatra.crypto.impl.gamma94.bin.BinStorage;
import com.telvatra.crypto.impl.gamma94.bin.KeyEntry;
import com.telvatra.crypto.model.KeyStoreDTO;
import com.telvatra.crypto.model.KeyStoreEntry;
import com.telvatra.crypto.model.MGDKeyStoreEntry;
import com.telvatra.crypto.util.KeyStoreMGDUtil;
import com.telvatra.crypto.util.KeyStoreUtil;

class MgdStoreTest {

    /**
     * One password serves the PKCS12 file, the key entry inside it and every MGD export and
     * import, so each of these calls must be given the same value.
     */
    private static final String PASSWORD = "secret";

    /**
     * JUnit gives each test method a new empty directory here, so the user.p12 and mgd names can
     * be reused freely from test to test.
     */
    @TempDir
    Path folder;

    @BeforeAll
    static void init() throws Exception {
        // Runs once, before any test builds certificates, with two default configs and no third
        // argument.
        TestPki.init(new VerifyXmlConfig(), new VerifyXmlConfig(), null);
    }

    /**
     * Hands the pair to KeyStoreUtil.checkKeyPair as a GOST pair under GAMMA94; the tests read
     * true as meaning the private key matches the public key.
     */
    private static boolean signs(java.security.PrivateKey key, java.security.PublicKey publicKey) throws Exception {
        return KeyStoreUtil.checkKeyPair(CertificateType.GOST, publicKey, key, CryptoProvider.GAMMA94);
    }

    /** A PKCS12 store holding the user's key under the alias "user", with its chain up to the root. */
    private String p12(Issued user, Issued root) throws Exception {
        // The file name is fixed, so a second call within one test overwrites the earlier file.
        String p12 = folder.resolve("user.p12").toString();
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "GAMMA94");
        // Loading from a null stream gives an empty, usable store, as the KeyStore API defines.
        keyStore.load(null, null);
        // The chain runs from the user up to the root, and the key entry is protected with the
        // same password as the file.
        keyStore.setKeyEntry("user", user.key(), PASSWORD.toCharArray(), new Certificate[] {user.certificate, root.certificate});
        KeyStoreUtil.saveKeyStore(keyStore, p12, PASSWORD);
        return p12;
    }

    @Test
    void exportsASecondKeyIntoTheSameStore() throws Exception {
        Issued root = TestPki.root(Kind.GOST94, TestPki.GAMMA_ROOT);
        Issued first = TestPki.user(root, "CN=TESTOV TEST,SERIALNUMBER=IIN123456789012,C=KZ", null);
        // a second key of the same owner
        Issued second = TestPki.user(root, "CN=TESTOV TEST,SERIALNUMBER=IIN123456789012,C=KZ", null);
        String p12 = p12(first, root);
        Path store = folder.resolve("mgd");
        // The first export creates the folder; the second export below writes into that same
        // folder.
        KeyStoreMGDUtil.exportPKCS12toMGD(p12, store.toString(), PASSWORD);

        KeyStoreDTO dto = KeyStoreUtil.loadKeyStore(p12, PASSWORD, "PKCS12", "GAMMA94");
        // The alias "other" differs from "user", so addEntry keeps both keys rather than replacing
        // one.
        KeyStoreEntry added = new KeyStoreEntry("other", second.certificate, second.key());
        added.setChain(new X509Certificate[] {second.certificate, root.certificate});
        dto.addEntry(added);
        KeyStoreUtil.saveKeyStore(dto, p12, PASSWORD, "PKCS12", "GAMMA94");
        KeyStoreMGDUtil.exportPKCS12toMGD(p12, store.toString(), PASSWORD);

        // Only MGD00001.bin is read, so both keys are expected to land in that one file and not in
        // a second one.
        List<KeyEntry> entries = KeyStoreMGDUtil.importFromMGDStore(store.resolve("MGD00001.bin").toString());
        assertEquals(2, entries.size());
        for (KeyEntry entry : entries) {
            assertTrue(signs(entry.getPrivateKey(), entry.getPersonalCertificate().getPublicKey()));
        }
        MGDKeyStoreEntry loaded = KeyStoreMGDUtil.loadKeysFromMGDKeyStore(store.toString());
        // When the store holds several keys, loadKeysFromMGDKeyStore is expected to return the one
        // listed first by importFromMGDStore.
        assertEquals(entries.get(0).getPersonalCertificate(), loaded.getUserCertificate());
        assertTrue(signs(loaded.getPrivateKey(), loaded.getUserCertificate().getPublicKey()));
    }

    @Test
    void exportsAGostKeyAndReadsItBackBothWays() throws Exception {
        Issued root = TestPki.root(Kind.GOST94, TestPki.GAMMA_ROOT);
        // the store keeps its owner's name in ASCII
        Issued user = TestPki.user(root, "CN=TESTOV TEST,SERIALNUMBER=IIN123456789012,C=KZ", null);
        String p12 = p12(user, root);
        Path store = folder.resolve("mgd");

        KeyStoreMGDUtil.exportPKCS12toMGD(p12, store.toString(), PASSWORD);
        // The export names its binary file MGD00001.bin inside the target folder.
        assertTrue(Files.exists(store.resolve("MGD00001.bin")));

        List<KeyEntry> entries = KeyStoreMGDUtil.importFromMGDStore(store.resolve("MGD00001.bin").toString());
        assertEquals(1, entries.size());
        assertEquals(user.certificate, entries.get(0).getPersonalCertificate());
        assertTrue(signs(entries.get(0).getPrivateKey(), user.certificate.getPublicKey()));

        String imported = folder.resolve("imported.p12").toString();
        // This overload takes the folder rather than the .bin file and writes its result as a
        // PKCS12 file at imported.
        KeyStoreMGDUtil.importFromMGDStore(store.toString(), imported, PASSWORD);
        KeyStoreDTO back = KeyStoreUtil.loadKeyStore(imported, PASSWORD, "PKCS12", "GAMMA94");
        KeyStoreEntry key = back.findGostEntry();
        assertEquals(user.certificate, key.getCertificate());
        assertTrue(signs(key.getPrivateKey(), user.certificate.getPublicKey()));
        // The root comes back under the fixed alias "uc-root-gost", alongside the user's key
        // entry.
        assertEquals(root.certificate, back.findEntryByAlias("uc-root-gost").getCertificate());

        MGDKeyStoreEntry loaded = KeyStoreMGDUtil.loadKeysFromMGDKeyStore(store.toString());
        assertEquals(user.certificate, loaded.getUserCertificate());
        assertEquals(root.certificate, loaded.getCaCertificate());
        assertTrue(signs(loaded.getPrivateKey(), loaded.getPublicKey()));
        assertEquals(user.certificate, KeyStoreMGDUtil.readMGDKeyStore(store.resolve("MGD00001.bin").toString()).getCertificate());

        Path userFile = Files.write(folder.resolve("user.cer"), user.certificate.getEncoded());
        // The foreign certificate is issued by a separate new root, so nothing links it to the
        // store's chain.
        Path foreignFile = Files.write(folder.resolve("foreign.cer"),
                TestPki.user(TestPki.root(Kind.GOST94, TestPki.GAMMA_ROOT), "CN=OTHER,C=KZ", null).certificate.getEncoded());
        VerifyService verify = CryptoFactory.getVerifyService();
        // Passing the user certificate file as both arguments must pass the check; putting the
        // foreign file second must fail it.
        assertTrue(verify.checkUserAndRootCertsCompliance(userFile.toString(), userFile.toString(), store.toString()));
        assertFalse(verify.checkUserAndRootCertsCompliance(userFile.toString(), foreignFile.toString(), store.toString()));
        assertEquals(1, verify.getRootCertificateStructures(store.toString(), List.of(BinStorage.readCertificateStructure(
                user.certificate.getEncoded()))).size());

        String fromFiles = folder.resolve("from-files.p12").toString();
        // The user certificate file is passed as both certificate arguments.
        KeyStoreMGDUtil.importGDMSKeysWithCertsInFiles(store.toString(), fromFiles, PASSWORD, userFile.toString(), userFile.toString());
        assertEquals(user.certificate, KeyStoreUtil.loadKeyStore(fromFiles, PASSWORD, "PKCS12", "GAMMA94").findGostEntry().getCertificate());
        // After every read above, no descriptor of this process may still point at the binary
        // file.
        assertFalse(open(store.resolve("MGD00001.bin")));
    }

    /** Whether this process still holds the file open. */
    private static boolean open(Path file) throws Exception {
        // Targets under /proc/self/fd are absolute real paths, so the file is resolved the same
        // way before the comparison.
        Path real = file.toRealPath();
        // Lists the descriptors of the current process under /proc, which exists only on Linux;
        // the stream is closed so that the listing's own descriptor is released.
        try (Stream<Path> descriptors = Files.list(Path.of("/proc/self/fd"))) {
            return descriptors.anyMatch(descriptor -> {
                try {
                    return Files.readSymbolicLink(descriptor).equals(real);
                } catch (Exception e) {
                    // A descriptor can close between the listing and the read, or point at
                    // something that is not a link; either case counts as no match.
                    return false;
                }
            });
        }
    }

    @Test
    void readsAndRewritesAStoreWhoseOwnerFileIsGone() throws Exception {
        Issued root = TestPki.root(Kind.GOST94, TestPki.GAMMA_ROOT);
        Issued user = TestPki.user(root, "CN=TESTOV TEST,SERIALNUMBER=IIN123456789012,C=KZ", null);
        Path store = folder.resolve("mgd");
        KeyStoreMGDUtil.exportPKCS12toMGD(p12(user, root), store.toString(), PASSWORD);
        // Removes MY/MY from the exported folder, leaving only the binary file.
        Files.delete(store.resolve("MY").resolve("MY"));
        String bin = store.resolve("MGD00001.bin").toString();

        List<KeyEntry> entries = KeyStoreMGDUtil.importFromMGDStore(bin);
        // Without that file the entry has no personal certificate, yet the key recovered at the
        // next step still matches the user's public key.
        assertNull(entries.get(0).getPersonalCertificate());
        assertTrue(signs(entries.get(0).getPrivateKey(), user.certificate.getPublicKey()));
        // Loads the binary store and saves it over the same path; reading it again must still give
        // exactly one entry.
        BinStorage.load(bin).save(bin);
        assertEquals(1, KeyStoreMGDUtil.importFromMGDStore(bin).size());
    }
}
