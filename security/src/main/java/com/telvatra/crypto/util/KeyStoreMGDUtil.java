/*
 * Moves key material between a binary 'MGD' store and a PKCS12 key store, and passes plain MGD
 * reads on to the GammaKeyStoreImpl singleton. Export loads the PKCS12 entries, drops CA
 * certificates, wraps the rest as KeyEntry objects in an OldBinStorage and saves it as the MGD_BIN
 * file inside the target directory. The import methods go the other way: they load a BinStorage,
 * and saveKeyEntriesToKeyStore turns each non-exchange entry into a personal entry plus a root
 * certificate entry before writing them all as PKCS12 through the GAMMATECH provider. Checked
 * exceptions are rewrapped as CryptoException, with a message key picked by exception type.
 */
package com.telvatra.crypto.util;

import com.telvatra.crypto.CryptoProvider;
import com.telvatra.crypto.impl.AbstractCryptoService;
import com.telvatra.crypto.impl.gamma94.GammaKeyStoreImpl;
import com.telvatra.crypto.impl.gamma94.GammaVerifyServiceImpl;
import com.telvatra.crypto.impl.gamma94.bin.BinStorage;
import com.telvatra.crypto.impl.gamma94.bin.KeyEntry;
import com.telvatra.crypto.impl.gamma94.bin.OldBinStorage;
import com.telvatra.crypto.model.KeyStoreDTO;
import com.telvatra.crypto.model.KeyStoreEntry;
import com.telvatra.crypto.model.MGDKeyStoreEntry;
import com.telvatra.log.Logger;
import com.telvatra.utils.FileUtils;
import com.telvatra.utils.exception.CryptoException;
import com.telvatra.utils.exception.CryptoExceptionKeyHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Utility class working with 'MGD' key store.
 *
 */
public class KeyStoreMGDUtil {
    /**
     * Used only for start and end debug markers, in the three-argument importFromMGDStore and in
     * saveKeyEntriesToKeyStore.
     */
    private static final Logger LOG = Logger.getLogger(KeyStoreMGDUtil.class);

    public static KeyStoreEntry readMGDKeyStore(String filePath)
            throws CryptoException {
        return GammaKeyStoreImpl.getInstance().readMGDKeyStore(filePath);
    }

    /**
     * Loads keys from specified MGD key store and returns
     * the structure holding them.
     * @param pathToKeyStore
     * @return structure holding keys from store
     * @throws CryptoException
     */
    public static MGDKeyStoreEntry loadKeysFromMGDKeyStore(String pathToKeyStore)
            throws CryptoException {

        AbstractCryptoService service = (AbstractCryptoService) CertUtil.getCryptoService(CryptoProvider.GAMMA94);

        return GammaKeyStoreImpl.getInstance().loadKeysFromMGDKeyStore(pathToKeyStore);
    }

    /**
     * Returns the list of key entries.
     * @param pathToMGDStore
     * @return list of key entries
     * @throws CryptoException
     */
    public static List<KeyEntry> importFromMGDStore(String pathToMGDStore) throws CryptoException {
        try {
            // The path goes to BinStorage.load as given, with no MGD_BIN appended, so callers pass
            // the store file itself and not its directory.
            BinStorage binStorage = BinStorage.load(pathToMGDStore);
            if (binStorage == null){
                throw new CryptoException("MGD key store is invalid.");
            }
            // Arrays.asList returns a fixed-size list backed by the entries array: set works, but
            // add or remove throws UnsupportedOperationException.
            return Arrays.asList(binStorage.getEntries());

        } catch (Exception e) {
            // Every exception, including the CryptoException thrown for a null store just above,
            // is wrapped in a new CryptoException, so callers see the original only as the cause.
            throw new CryptoException(e);
        }
    }

    /**
     * Reads certificates in PKCS12 key store and exports them to MGD key store.
     * @param pathToPKCS12Store
     * @param pathToMGDStore
     * @param password
     * @throws CryptoException
     */
    public static void exportPKCS12toMGD(String pathToPKCS12Store,
                                         String pathToMGDStore, String password)
            throws CryptoException {
        try {
            // The MGD store is a directory, and MGD_BIN is the name of the file written inside it.
            String binFile = SecurityConstants.MGD_BIN;
            File dir = new File(pathToMGDStore) ;
            // mkdirs also creates missing parents, so this throws only when the path is absent and
            // cannot be created.
            if (!dir.exists() && ! dir.mkdirs()) {
                throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_MGD_EXPORT,
                        pathToMGDStore);
            }

            // Null comes back when the loaded store or its entry list is null; the loop below then
            // throws NullPointerException, which ends in the final catch as
            // MESSAGE_ID_GENERAL_ERROR.
            List<KeyStoreEntry> keyStoreEntryList = findAllEntries(pathToPKCS12Store,
                    password,
                    SecurityConstants.PKCS12_KEY_STORE,
                    SecurityConstants.GAMMATECH_PROVIDER);

            // Export always writes through the OldBinStorage subtype.
            BinStorage binStorage = new OldBinStorage();
            List<KeyEntry> entries = new ArrayList<>();

            for (KeyStoreEntry keyStoreEntry : keyStoreEntryList) {
                X509Certificate cert = keyStoreEntry.getCertificate();
                PrivateKey privateKey = keyStoreEntry.getPrivateKey();
                // getBasicConstraints returns -1 for a non-CA certificate and the path length
                // limit for a CA, so only end-entity keys are exported; a root with limit 0 gives
                // 0 > -1 and is skipped.
                if (cert.getBasicConstraints() > -1){
                    continue;
                }
                // Only the certificate's public key is stored, next to the private key and the
                // chain; the certificate object itself is not kept.
                KeyEntry keyEntry = new KeyEntry(cert.getPublicKey(),
                        privateKey,
                        keyStoreEntry.getChain()
                        );
                entries.add(keyEntry);
            }
            // If every entry was a CA, the array is empty and a bin file with no entries is still
            // saved.
            binStorage.setEntries(entries.toArray(new KeyEntry[entries.size()]));

            binStorage.save(pathToMGDStore + File.separator + binFile);
        } catch (CertificateException e){
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_KEY_STORE, e, e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_ALGORITHM, e, e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_PROVIDER, e, e.getMessage());
        } catch (IOException e){
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_KEY_STORE, e, e.getMessage());
        } catch (CryptoException e){
            // Rethrown as it is, so the mkdirs failure and errors from findAllEntries keep their
            // own message key instead of becoming MESSAGE_ID_GENERAL_ERROR below.
            throw e;
        } catch (Exception ex){
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_GENERAL_ERROR, ex, ex.getMessage());
        }
    }

    /**
     * Reads certificates from MGD key store and exports them to PKCS12 format.
     * @param pathToMGDStore
     * @param pathToPKCS12Store
     * @param password
     * @throws CryptoException
     */
    public static void importFromMGDStore(
                                          String pathToMGDStore,
                                          String pathToPKCS12Store,
                                          String password)
            throws CryptoException {
        // The same name marks both the start and the end debug lines.
        String methodName = "importFromMGDStore";
        LOG.debugMethodStarts(methodName,
                "pathToMGDStore: {}, pathToPKCS12Store: {}",
                pathToMGDStore, pathToPKCS12Store);
        // Of the checked exceptions caught below, NoSuchAlgorithmException and
        // NoSuchProviderException get their own message keys; the rest all map to
        // MESSAGE_ID_KEY_STORE.
        try {
            // Here pathToMGDStore is the store directory, and the MGD_BIN file name is appended
            // with a literal '/'.
            BinStorage binStorage = BinStorage.load(pathToMGDStore + "/" + SecurityConstants.MGD_BIN);
            if (binStorage == null){
                throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_MGD_IMPORT,
                        "MGD key store is invalid.");
            }
            KeyEntry[] keyEntries = binStorage.getEntries();
            // The entries are not checked first, unlike importKeysFromMGDKeyStore, so an empty
            // array still writes a PKCS12 store with no entries.
            saveKeyEntriesToKeyStore(keyEntries, pathToPKCS12Store, password);
            // Logged only on success; every failure leaves through a throw before this line.
            LOG.debugMethodEnds(methodName);
        } catch (InvalidKeyException e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_KEY_STORE, e, e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_ALGORITHM, e, e.getMessage());
        } catch (InvalidKeySpecException e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_KEY_STORE, e, e.getMessage());
        } catch (SignatureException e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_KEY_STORE, e, e.getMessage());
        } catch (IOException e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_KEY_STORE, e, e.getMessage());
        } catch (ParseException e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_KEY_STORE, e, e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_PROVIDER, e, e.getMessage());
        } catch (CertificateException e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_KEY_STORE, e,e.getMessage());
        }

    }

    /**
     *
     * @param pathToGDMSKeyStore
     * @param pathToPKCS12Store
     * @param password
     * @param personalCertificates : personal certificate structures
     * @param rootCertificates : root certificate structures
     * @throws CryptoException
     */
    public static void importKeysFromMGDKeyStore(String pathToGDMSKeyStore,
                                                 String pathToPKCS12Store,
                                                 String password,
                                                 List personalCertificates,
                                                 List rootCertificates)
    throws CryptoException {


        try {


            // This overload also takes the personal and root certificate structures that the
            // caller resolved for the store.
            BinStorage binStorage = BinStorage.load(pathToGDMSKeyStore + File.separator + SecurityConstants.MGD_BIN,
                    personalCertificates, rootCertificates);
            KeyEntry[] keyEntries = binStorage.getEntries();
            // A null or empty entry array writes nothing, leaving any existing PKCS12 file as it
            // was, and the method returns normally.
            if (keyEntries != null && keyEntries.length > 0){
                saveKeyEntriesToKeyStore(keyEntries, pathToPKCS12Store, password);
            }

        } catch (IOException e){
            // Read failures of any kind map to MESSAGE_ID_MGD_READ; only provider and algorithm
            // errors get their own keys.
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_MGD_READ,
                    e, e.getMessage());
        } catch (NoSuchProviderException e){
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_PROVIDER,
                    e, e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_ALGORITHM,
                    e, e.getMessage());
        } catch (SignatureException e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_MGD_READ,
                    e, e.getMessage());
        } catch (InvalidKeyException e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_MGD_READ,
                    e, e.getMessage());
        } catch (InvalidKeySpecException e){
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_MGD_READ,
                    e, e.getMessage());
        } catch (ParseException e){
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_MGD_READ,
                    e, e.getMessage());
        } catch (CertificateException e){
            throw new CryptoException(CryptoExceptionKeyHolder
                    .MESSAGE_ID_MGD_READ, e, e.getMessage());
        } catch (CryptoException e){
            // Rethrown so that errors from saveKeyEntriesToKeyStore keep their key instead of
            // being caught as general errors below.
            throw e;
        } catch (Exception ex){
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_GENERAL_ERROR,
                    ex, ex.getMessage());
        }
    }

    public static void importGDMSKeysWithCertsInFiles(String mgdKeyStorePath,
                                                      String pkcs12KeyStorePath,
                                                      String password,
                                                      String signCertPath,
                                                      String exchCertPath)
        throws CryptoException {

        // Both start as null so the finally block can close whichever stream was opened; if the
        // second open fails, the first is still closed there.
        FileInputStream signCertFis = null;
        FileInputStream exchCertFis = null;
        try {
            signCertFis = new FileInputStream(signCertPath);
            exchCertFis = new FileInputStream(exchCertPath);

            // Both streams are read into personal certificate structures, which the root lookup
            // below needs, so this call must come first.
            List personalCertificates = GammaVerifyServiceImpl.getInstance()
                    .getPersonalCertificatesStructures(signCertFis, exchCertFis);

            // Closed once reading is done; the finally block closes them again, and closing an
            // already closed FileInputStream has no effect.
            signCertFis.close();
            exchCertFis.close();


            // Root structures are derived from the MGD store path together with the personal
            // certificates just read.
            List rootCertificates = GammaVerifyServiceImpl.getInstance()
                    .getRootCertificateStructures(mgdKeyStorePath, personalCertificates);

            importKeysFromMGDKeyStore(mgdKeyStorePath, pkcs12KeyStorePath, password,
                    personalCertificates, rootCertificates);


        } catch (FileNotFoundException e) {
            // This catch sits before IOException, its superclass, so a missing file gets the
            // certificate-file-not-found key rather than MESSAGE_ID_MGD_READ.
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_X509_CERT_FILE_NOT_FOUND,
                    e, e.getMessage());

        } catch (IOException e){
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_MGD_READ,
                    e, e.getMessage());

        } finally {
            // Runs on every path, so the streams are closed even when the import throws a
            // CryptoException.
            FileUtils.safeClose(exchCertFis, "exchCertFis");
            FileUtils.safeClose(signCertFis, "signCertFis");
        }
    }

    /**
     * Opens the key store with the given type and provider through KeyStoreUtil and returns its
     * entries, or null if the store or its entry list is null.
     */
    private static List<KeyStoreEntry> findAllEntries(String fileName,
                                               String password,
                                               String keyStoreType,
                                               String providerName) throws CryptoException{

        KeyStoreDTO keyStoreDTO = KeyStoreUtil.loadKeyStore(fileName,
                password,
                keyStoreType,
                providerName);
        if (keyStoreDTO != null && keyStoreDTO.getEntries() != null) {
            return keyStoreDTO.getEntries();
        }
        return null;
    }

    /**
     * Builds the full entry list first and saves only at the end, so if any entry fails a check,
     * the exception is thrown before anything is written.
     */
    private static void saveKeyEntriesToKeyStore(KeyEntry[] keyEntries,
                                                 String pathToKeyStore,
                                                 String password)
            throws CryptoException {
        LOG.debugMethodStarts("saveKeyEntriesToKeyStore");
        List<KeyStoreEntry> keyStoreEntryList = new ArrayList<>();
        for (KeyEntry entry : keyEntries) {
            // Exchange entries are skipped entirely, so a store holding only exchange keys
            // produces a PKCS12 store with no entries.
            if (!entry.isExchange()) {

                X509Certificate userCertificate = entry.getPersonalCertificate();
                PrivateKey privateKey = entry.getPrivateKey();

                // Checked before makeAlias, which reads the certificate's CN.
                if (userCertificate == null){
                    throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_MGD_IMPORT,
                            "User certificate not found in MGD key store.");
                }

                String alias = CertUtil.makeAlias(CertUtil.getCN(userCertificate), userCertificate);
                // The alias is computed before this check, but both checks throw before anything
                // is added to the list.
                if (privateKey == null) {
                    throw new CryptoException(
                            CryptoExceptionKeyHolder.MESSAGE_ID_MGD_IMPORT,
                            "Private key not found in MGD key store.");
                }
                X509Certificate[] chain = entry.getChain();

                KeyStoreEntry keyStoreEntry = new KeyStoreEntry(alias,
                        userCertificate, privateKey);
                keyStoreEntry.setChain(chain);

                keyStoreEntryList.add(keyStoreEntry);

                X509Certificate rootCertificate = entry.getRootCertificate();

                // The root must be a CA certificate: getBasicConstraints returns -1 for a non-CA
                // certificate, and that is rejected the same way as a missing root.
                if (rootCertificate == null || rootCertificate.getBasicConstraints() <= -1){
                    throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_MGD_IMPORT,
                            "Root certificate not found in MGD key store.");

                } else {

                    // Every root entry gets the same fixed alias, so two personal entries put two
                    // root entries with one alias in the list.
                    KeyStoreEntry rootKeyStoreEntry = new KeyStoreEntry
                            (SecurityConstants.GOST_ROOT_CERT_ALIAS, rootCertificate);

                    keyStoreEntryList.add(rootKeyStoreEntry);
                }
            }
        }
        // Written in one call after the loop, with the same PKCS12 type and provider that export
        // reads with.
        KeyStoreDTO keyStoreDTO = new KeyStoreDTO();
        keyStoreDTO.addEntries(keyStoreEntryList);
        KeyStoreUtil.saveKeyStore(keyStoreDTO,
                pathToKeyStore,
                password,
                SecurityConstants.PKCS12_KEY_STORE,
                SecurityConstants.GAMMATECH_PROVIDER);
        // Reached only if the save succeeds, since any failure throws first.
        LOG.debugMethodEnds("saveKeyEntriesToKeyStore");
    }
}
