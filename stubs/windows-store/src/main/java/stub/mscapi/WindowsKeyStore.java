/*
 * Stand-in for the Windows certificate stores of SunMSCAPI. Like the Windows store, each store
 * is loaded whole by load(null, null) and every change is written through at once; here a store
 * is a file <name>.store in the folder of the system property stub.mscapi.dir (by default
 * stub-mscapi in the temporary folder). The loaded entries are kept in the collection field
 * "entries" of this class, each with getCertificateChain(), as in the JDK's implementation.
 */
package stub.mscapi;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class WindowsKeyStore extends KeyStoreSpi {

    /** One entry of the store: a certificate chain, with the private key of its first certificate or none. */
    static final class KeyEntry {
        final String alias;
        final PrivateKey key;
        final X509Certificate[] chain;

        KeyEntry(String alias, PrivateKey key, X509Certificate[] chain) {
            this.alias = alias;
            this.key = key;
            this.chain = chain;
        }

        X509Certificate[] getCertificateChain() {
            return chain;
        }
    }

    public static final class MY extends WindowsKeyStore {
        public MY() {
            super("MY");
        }
    }

    public static final class ROOT extends WindowsKeyStore {
        public ROOT() {
            super("ROOT");
        }
    }

    private final File file;

    private final Map<String, KeyEntry> byAlias = new LinkedHashMap<String, KeyEntry>();

    private final List<KeyEntry> entries = new ArrayList<KeyEntry>();

    WindowsKeyStore(String name) {
        file = new File(System.getProperty("stub.mscapi.dir", new File(System.getProperty("java.io.tmpdir"), "stub-mscapi").getPath()),
                name + ".store");
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException {
        byAlias.clear();
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file.toPath()))) {
                @SuppressWarnings("unchecked")
                List<Object[]> stored = (List<Object[]>) in.readObject();
                for (Object[] item : stored) {
                    put(new KeyEntry((String) item[0], item[1] == null ? null : KeyFactory.getInstance((String) item[1])
                            .generatePrivate(new PKCS8EncodedKeySpec((byte[]) item[2])), certificates((byte[][]) item[3])));
                }
            } catch (Exception e) {
                throw new IOException("Can not read " + file, e);
            }
        }
        refresh();
    }

    private static X509Certificate[] certificates(byte[][] encoded) throws Exception {
        X509Certificate[] chain = new X509Certificate[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            chain[i] = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded[i]));
        }
        return chain;
    }

    private void put(KeyEntry entry) {
        byAlias.put(entry.alias, entry);
    }

    private void refresh() {
        entries.clear();
        entries.addAll(byAlias.values());
    }

    /** Writes the store through to its file. */
    private void save() throws KeyStoreException {
        try {
            List<Object[]> stored = new ArrayList<Object[]>();
            for (KeyEntry entry : byAlias.values()) {
                byte[][] chain = new byte[entry.chain.length][];
                for (int i = 0; i < chain.length; i++) {
                    chain[i] = entry.chain[i].getEncoded();
                }
                stored.add(new Object[] {entry.alias, entry.key == null ? null : entry.key.getAlgorithm(),
                    entry.key == null ? null : entry.key.getEncoded(), chain});
            }
            file.getParentFile().mkdirs();
            try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(file.toPath()))) {
                out.writeObject(stored);
            }
        } catch (Exception e) {
            throw new KeyStoreException("Can not write " + file, e);
        }
        refresh();
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        KeyEntry entry = byAlias.get(alias);
        return entry == null ? null : entry.key;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        KeyEntry entry = byAlias.get(alias);
        return entry == null || entry.key == null ? null : entry.chain.clone();
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        KeyEntry entry = byAlias.get(alias);
        return entry == null ? null : entry.chain[0];
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return byAlias.containsKey(alias) ? new Date() : null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        X509Certificate[] x509 = new X509Certificate[chain.length];
        System.arraycopy(chain, 0, x509, 0, chain.length);
        put(new KeyEntry(alias, (PrivateKey) key, x509));
        save();
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        // Throws KeyStoreException, unlike the JDK's SunMSCAPI store, which throws
        // UnsupportedOperationException when given an encoded key.
        throw new KeyStoreException("Protected keys are not supported");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        // This stub accepts a null alias and fails with ClassCastException on a certificate that
        // is not X.509. The JDK's SunMSCAPI store instead throws KeyStoreException for a null
        // alias and UnsupportedOperationException for a certificate that is not X.509.
        put(new KeyEntry(alias, null, new X509Certificate[] {(X509Certificate) cert}));
        save();
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        byAlias.remove(alias);
        save();
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(new ArrayList<String>(byAlias.keySet()));
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return byAlias.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return byAlias.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return byAlias.containsKey(alias) && byAlias.get(alias).key != null;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return byAlias.containsKey(alias) && byAlias.get(alias).key == null;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        for (KeyEntry entry : byAlias.values()) {
            if (entry.chain[0].equals(cert)) {
                return entry.alias;
            }
        }
        return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException {
        try {
            save();
        } catch (KeyStoreException e) {
            throw new IOException(e);
        }
    }
}
