/*
 * Part of the KALKAN stand-in for the smart-card token side: the read-only key stores of the
 * token kinds. load() takes the terminal's name as its stream and the PIN as its password, and
 * reads from the token the item ALIASES (one alias a line) and, for each alias, CERT.<alias> (an
 * X.509 certificate) and KEY.<alias> (a PKCS#8 private key, given out after the PIN).
 */
package kz.gov.pki.kalkan.jce.provider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

import kz.gov.pki.kalkan.pcsc.TokenDispatcher;
import kz.gov.pki.kalkan.pcsc.tokens.AKToken;

public abstract class TokenKeyStore extends KeyStoreSpi {

    public static final class Kaztoken extends TokenKeyStore {
        public Kaztoken() {
            super("AKKaztokenStore");
        }
    }

    public static final class KZIDCard extends TokenKeyStore {
        public KZIDCard() {
            super("AKKZIDCardStore");
        }
    }

    public static final class EToken72K extends TokenKeyStore {
        public EToken72K() {
            super("AKEToken72KStore");
        }
    }

    public static final class JaCarta extends TokenKeyStore {
        public JaCarta() {
            super("AKJaCartaStore");
        }
    }

    private final String tokenType;

    private final Map<String, Key> keys = new LinkedHashMap<String, Key>();

    private final Map<String, Certificate> certificates = new LinkedHashMap<String, Certificate>();

    TokenKeyStore(String tokenType) {
        this.tokenType = tokenType;
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException {
        String terminal = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        try {
            AKToken token = TokenDispatcher.INSTANCE.instantiateToken(tokenType, terminal, new String(password));
            try {
                if (!token.login(new String(password))) {
                    throw new IOException("Wrong PIN for the token in " + terminal);
                }
                byte[] aliases = token.getData("ALIASES");
                for (String alias : aliases == null ? new String[0] : new String(aliases, StandardCharsets.UTF_8).split("\n")) {
                    certificates.put(alias, CertificateFactory.getInstance("X.509", KalkanProvider.PROVIDER_NAME)
                            .generateCertificate(new ByteArrayInputStream(token.getData("CERT." + alias))));
                    byte[] key = token.getData("KEY." + alias);
                    String algorithm = new PrivateKeyInfo((ASN1Sequence) ASN1Object.fromByteArray(key)).getAlgorithmId().getObjectId().getId();
                    keys.put(alias, KeyFactory.getInstance(algorithm, KalkanProvider.PROVIDER_NAME).generatePrivate(new PKCS8EncodedKeySpec(key)));
                }
            } finally {
                TokenDispatcher.INSTANCE.removeToken(token);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        return keys.get(alias);
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return certificates.containsKey(alias) ? new Certificate[] {certificates.get(alias)} : null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return certificates.get(alias);
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return certificates.containsKey(alias) ? new Date() : null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("The token is read only");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("The token is read only");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        throw new KeyStoreException("The token is read only");
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        throw new KeyStoreException("The token is read only");
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(certificates.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return certificates.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return certificates.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return keys.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        for (Map.Entry<String, Certificate> entry : certificates.entrySet()) {
            if (entry.getValue().equals(cert)) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException {
        throw new IOException("The token is read only");
    }
}
