/*
 * Holds one key store's entries, keyed by alias in a synchronized TreeMap, together with the store
 * password. The find methods walk a snapshot in alias order and return the first entry whose
 * certificate and private key suit RSA signing, GOST signing or SSL. The isFor methods are true
 * exactly when the matching find method returns an entry.
 */
package com.telvatra.crypto.model;

import com.telvatra.crypto.util.CertUtil;
import com.telvatra.crypto.util.KeyStoreUtil;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class KeyStoreDTO {

    /**
     * One entry per alias: adding an entry under an existing alias replaces it, and removeEntry
     * removes whatever entry holds that alias.
     */
    private Map<String, KeyStoreEntry> entries = Collections.synchronizedMap(new TreeMap<String, KeyStoreEntry>());
    private String keystorePassword;

    /**
     * Read-only snapshot in ascending alias order; later changes to the map do not show in it.
     */
    public List<KeyStoreEntry> getEntries(){
        return Collections.unmodifiableList(new ArrayList<KeyStoreEntry>(entries.values()));
    }

    public void addEntries(List<KeyStoreEntry> entries){
        for (KeyStoreEntry entry: entries){
            addEntry(entry);
        }
    }

    public void addEntry(KeyStoreEntry entry){
        entries.put(entry.getAlias(), entry);
    }

    public void removeEntry(KeyStoreEntry entry){
        entries.remove(entry.getAlias());
    }

    /**
     * Requires both a certificate and a private key, RSA key usage per CertUtil, and the
     * certificate's signature algorithm name, not its public-key algorithm, accepted by
     * isRSAKeyAlgorithm. Returns null when no entry qualifies.
     */
    public KeyStoreEntry findRsaEntry(){
        for (KeyStoreEntry entry: getEntries()){
            X509Certificate cert = entry.getCertificate();
            if (cert != null && entry.getPrivateKey() != null &&
                CertUtil.isKeyUsageForRSA(cert) &&
                KeyStoreUtil.isRSAKeyAlgorithm(cert.getSigAlgName())){
                return entry;
            }
        }
        return null;
    }

    /**
     * Same checks as findRsaEntry with GOST key usage, accepting a signature algorithm name that
     * is either GOST or ECGOST.
     */
    public KeyStoreEntry findGostEntry(){
        for (KeyStoreEntry entry: getEntries()){
            X509Certificate cert = entry.getCertificate();
            if (cert != null && entry.getPrivateKey() != null &&
                    CertUtil.isKeyUsageForGost(cert) && (KeyStoreUtil.isGOSTKeyAlgorithm(cert.getSigAlgName())||
                    KeyStoreUtil.isECGOSTKeyAlgorithm(cert.getSigAlgName()))) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Like findRsaEntry, but the key usage must pass CertUtil's SSL check.
     */
    public KeyStoreEntry findSslEntry() {
        for (KeyStoreEntry entry : getEntries()) {
            X509Certificate cert = entry.getCertificate();
            if (cert != null && entry.getPrivateKey() != null &&
                    CertUtil.isKeyUsageForSSL(cert) &&
                    KeyStoreUtil.isRSAKeyAlgorithm(cert.getSigAlgName())) {
                return entry;
            }
        }
        return null;
    }

    public KeyStoreEntry findEntryByAlias(String alias) {
        return entries.get(alias);
    }

    /**
     * Selects by the entry's declared type, not by whether a private key is actually present.
     */
    public List<KeyStoreEntry> findCertificatesWithPrivateKey(){
        List<KeyStoreEntry> result = new ArrayList<KeyStoreEntry>();
        for (KeyStoreEntry entry: getEntries()){
            if (KeyStoreType.PRIVATE_KEY.equals(entry.getType())){
                result.add(entry);
            }
        }
        return result;
    }

    public boolean isForRsa(){
        return findRsaEntry() != null;
    }

    public boolean isForGost(){
        return findGostEntry() != null;
    }

    public boolean isForSsl() {
        return findSslEntry() != null;
    }

    public String getKeystorePassword() {
        return keystorePassword;
    }

    public void setKeystorePassword(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }
}
