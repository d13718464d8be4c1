package com.telvatra.crypto.util;

import com.telvatra.crypto.CertificateType;
import com.telvatra.crypto.CryptoFactory;
import com.telvatra.crypto.CryptoProvider;
import com.telvatra.crypto.api.LdapServletDelegate;
import com.telvatra.crypto.impl.AbstractCryptoService;
import com.telvatra.log.Logger;
import com.telvatra.utils.ReflectionUtils;
import com.telvatra.utils.StringUtils;
import com.telvatra.utils.exception.CryptoException;
import com.telvatra.utils.exception.CryptoExceptionKeyHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

/**
 * 	<code>CertManager</code> for public static methods deals with certificates
 *
 */
public class CertManager {

    static final String KEY_STORE_SPI = "keyStoreSpi";
    static final String GET_CERTIFICATE_CHAIN = "getCertificateChain";
    static final String KEY_STORE_ENTRIES = "entries";

    private static final Logger LOG = Logger.getLogger(CertManager.class);


    /**
     * Get all trusted user certificates from Windows storage or from the Firefox profile
     */
    public static List<String> getAllCerts(final String ffProfileDir) throws CryptoException {
        //check init
        CryptoFactory.checkInitialized();

        LOG.debug("getAllCerts...");

        List<String> result;
        // A non-empty profile directory means the Firefox store is used. Null or empty means the
        // Windows personal store is used.
        if (!StringUtils.isEmptyString(ffProfileDir)) {
            result = MozillaUtil.getAllCerts(ffProfileDir);
        } else {
            try {
                result = new ArrayList<String>();
                LOG.debug("Get certificates from Windows");

                KeyStore keyStore = KeyStore.getInstance(SecurityConstants.WINDOWS_KEY_STORE_PERSONAL_TYPE, SecurityConstants.SUN_CRYPTO_PROVIDER);
                keyStore.load(null, null);
                // The key store's private SPI field is read by reflection, and the "entries" field
                // is looked up on the SPI's superclass because that is where it is declared. Both
                // names must match the runtime's internal classes, or the lookup fails.
                Object keyStoreSpi = ReflectionUtils.getField(keyStore.getClass(), keyStore, KEY_STORE_SPI);
                Collection entries = (Collection) ReflectionUtils.getField(keyStoreSpi.getClass().getSuperclass(), keyStoreSpi, KEY_STORE_ENTRIES);
                for (Object entry : entries) {
                    // Each entry's chain is fetched by reflection. Element 0 is taken as the
                    // user's own certificate, so an entry with an empty chain would throw here and
                    // abort the whole listing.
                    X509Certificate[] x509s = (X509Certificate[]) ReflectionUtils.executeMethod(entry, GET_CERTIFICATE_CHAIN);
                    X509Certificate certificate = x509s[0];
                    // Untrusted certificates are skipped silently rather than failing the listing.
                    verifyAndAddCert(result, certificate);
                }
            } catch (NoSuchProviderException ex) {
                LOG.error("Failed to get all certificates", ex);
                throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_PROVIDER, ex, ex.getMessage());
            } catch (NoSuchAlgorithmException ex) {
                LOG.error("Failed to get all certificates", ex);
                LOG.error("Failed to install certificate", ex);
                throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_ALGORITHM, ex, ex.getMessage());
            } catch (CertificateException ex) {
                LOG.error("Failed to get all certificates", ex);
                throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE, ex, ex.getMessage());
            } catch (IOException ex) {
                LOG.error("Failed to get all certificates", ex);
                throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE, ex, ex.getMessage());
            } catch (KeyStoreException ex) {
                LOG.error("Failed to get all certificates", ex);
                throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_KEY_STORE, ex, ex.getMessage());
            }
        }
        LOG.debug("getAllCerts...ok");
        return result;
    }

    /**
     * Adds the certificate's info string only if the verify service accepts it as trusted and the
     * info is non-null. A CryptoException from verification is swallowed, so the caller just gets
     * a shorter list.
     */
    static void verifyAndAddCert(List<String> result, X509Certificate certificate) {
        try {
            CryptoFactory.getVerifyService().verifyCertificateTrusted(certificate);
            String certInfo = CertUtil.getCertInfoWithDate(certificate);
            LOG.debug("Certificate user info - " + certInfo);
            if (certInfo != null) {
                result.add(certInfo);
            }
        } catch (CryptoException ex) {
        }
    }

    /**
     * Generate entire certificate chain with key pair and store it to specified
     * path. At first, generate a new pair of keys. After that make an request
     * to CA server and receive certificate. Receive certificate chain to the root
     * certificate. Save it into key store file which is located at specified
     * path, protected with the given password. If autoInstall
     * is true, automatically install certificate.
     *
     * @param certType             certificate type (for example <b>user, super admin</b>)
     * @param provider             crypto provider
     * @param outputKeyFile        output key file path
     * @param password             pass word
     * @param contextURL           url of realm
     * @param servletURL           url of generation certificate servlet
     * @param connectionTimeout    timeout of generation
     * @param connectionRetryCount retry count of generation
     * @param privateKey           private key value
     * @param certificate          certificate matching the private key
     * @param autoInstall          sign that certificate is installed automatic
     * @throws CryptoException when generation fails happend
     */
    public static void generateCertChain(CertificateType certType, CryptoProvider provider,
                                         File outputKeyFile, String password, URL contextURL,
                                         String servletURL, int connectionTimeout, int connectionRetryCount,
                                         PrivateKey privateKey, X509Certificate certificate,
                                         boolean autoInstall,
                                         boolean keyFromSonoKS,
                                         String ffProfileDir) throws CryptoException {
        CryptoFactory.checkInitialized();

        //generate keys

        try {
            KeyPair keyPair = KeyStoreUtil.generateKeyPair(certType, provider);
            PublicKey publicKeyPKCS10 = keyPair.getPublic();
            PrivateKey privateKeyPKCS10 = keyPair.getPrivate();
            AbstractCryptoService service = (AbstractCryptoService) CertUtil.getCryptoService(provider);
            if (KeyStoreUtil.checkKeyPair(certType, publicKeyPKCS10, privateKeyPKCS10, provider)) {
                // Send request to PKI server
                byte[] requestData = service.generateLdapRequestData(certType, publicKeyPKCS10, privateKeyPKCS10, privateKey, certificate);
                // If the request data or the servlet URL is null, the method returns normally
                // without producing a certificate or reporting an error.
                if (requestData != null && servletURL != null) {
                    // This returns null on any failure. Nothing is then saved or installed, and the
                    // caller gets an exception.
                    X509Certificate cert =
                            generateCertificateByRequest(requestData, servletURL, connectionTimeout, connectionRetryCount, provider.name());
                    if (cert != null) {
                        if (outputKeyFile != null) {
                            // The key store file is written before auto-install, so a failure
                            // while installing still leaves the saved file in place.
                            generateAndSaveKeystore(outputKeyFile, contextURL, servletURL, cert, privateKeyPKCS10, provider,
                                    password, connectionTimeout, connectionRetryCount);
                        }
                        if (autoInstall) {
                            installUserCert(cert, privateKeyPKCS10, ffProfileDir);

                            // проверка доверенности сертификата
                            try {
                                // Trust is checked only after installation, so an untrusted
                                // certificate stays installed when this throws.
                                CryptoFactory.getVerifyService().verifyCertificateTrusted(cert);
                            } catch (CryptoException ex) {
                                LOG.error("Error during verifying generated certificate.", ex);
                                throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE_UNTRUSTED_ROOT, ex,
                                        ex.getMessage());
                            }
                        }
                    } else {
                        throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE_GENERATION_ERROR,
                                "No certificate from " + servletURL);
                    }
                }
            } else {
                throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_KEY_STORE, "Generated keys doesn't match");
            }

        } catch (Exception e) {
            LOG.error("Error during generate certificate chain.", e);
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE_GENERATION_ERROR, e,
                    e.getMessage());
        }
    }

    /**
     * Install certificate to store from pkcs#12 file
     *
     * @param keyFilePath pkcs#12
     * @param password    password to read file
     * @param provider    crypto provider
     * @throws CryptoException when installing failed
     */
    public static void installCert(String keyFilePath, String password, CryptoProvider provider, String ffProfileDir) throws CryptoException {
        // проверка инициализации
        CryptoFactory.checkInitialized();

        try {
            KeyStore keyStore = KeyStore.getInstance(SecurityConstants.PKCS12_KEY_STORE, provider.name());
            FileInputStream fis = new FileInputStream(keyFilePath);
            char[] keystorePassword = password.toCharArray();
            // The stream is closed once the store is loaded, whether loading succeeds or not.
            try {
                keyStore.load(fis, keystorePassword);
            } finally {
                fis.close();
            }
            // Only the first alias in the PKCS#12 file is used. A file with no entries throws
            // NoSuchElementException, which is reported as a certificate error.
            String alias = keyStore.aliases().nextElement();
            X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, keystorePassword);

            installUserCert(cert, privateKey, ffProfileDir);
        } catch (Exception e) {
            LOG.error("Failed to install certificate.", e);
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE, e, e.getMessage());
        }
    }

    /**
     * Install certificate into Windows storage or into the Firefox profile
     *
     * @param cert       x509 certificate
     * @param privateKey private key, match with public key in certificate
     * @throws CryptoException when installing to Windows is failed
     */
    public static void installUserCert(X509Certificate cert, PrivateKey privateKey, String ffProfileDir) throws CryptoException {
        //check init
        CryptoFactory.checkInitialized();

        // A null certificate or null key makes this a silent no-op for both stores.
        if (cert != null && privateKey != null) {
            // The alias is built as existing entries below are described, with the subject DN
            // when the certificate has no BIN, IIN or RNN.
            String personalAlias = CertUtil.getCertInfo(cert, false);
            LOG.debug("Persoanal certificate alias - " + personalAlias);
            if (StringUtils.isEmptyString(ffProfileDir)) {
                try {
                    LOG.debug("Installing to Windows");

                    KeyStore keyStore = KeyStore.getInstance(SecurityConstants.WINDOWS_KEY_STORE_PERSONAL_TYPE, SecurityConstants.SUN_CRYPTO_PROVIDER);
                    keyStore.load(null, null);

                    Object keyStoreSpi = ReflectionUtils.getField(keyStore.getClass(), keyStore, KEY_STORE_SPI);
                    Collection entries = (Collection) ReflectionUtils.getField(keyStoreSpi.getClass().getSuperclass(), keyStoreSpi, KEY_STORE_ENTRIES);
                    boolean certExists = false;
                    // Windows entries are reached through the same reflective fields as in
                    // getAllCerts. A failure on one entry is printed and that entry is skipped, so
                    // the scan continues.
                    for (Object entry : entries) {
                        try {
                            X509Certificate[] x509s = (X509Certificate[]) ReflectionUtils.executeMethod(entry, GET_CERTIFICATE_CHAIN);
                            X509Certificate testCert = x509s[0];
                            if (testCert != null) {
                                String tempAlias = CertUtil.getCertInfo(testCert, false);
                                if (personalAlias.equals(tempAlias)) {
                                    certExists = true;
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            // ignore next check
                            e.printStackTrace();
                        }
                    }
                    // A matching entry is removed first so that setEntry below writes a fresh key
                    // and chain under the same alias. Failure to delete is only printed, and
                    // setEntry still runs.
                    if (certExists) {
                        try {
                            keyStore.deleteEntry(personalAlias);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The stored chain holds only the user certificate, with no intermediates.
                    KeyStore.Entry certificateEntry = new KeyStore.PrivateKeyEntry(privateKey, new X509Certificate[]{cert});
                    keyStore.setEntry(personalAlias, certificateEntry, new KeyStore.PasswordProtection("".toCharArray()));

                    LOG.debug("Certificate installed");
                } catch (NoSuchProviderException ex) {
                    LOG.error("Failed to install certificate", ex);
                    throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_PROVIDER, ex,
                            ex.getMessage());
                } catch (NoSuchAlgorithmException ex) {
                    LOG.error("Failed to install certificate", ex);
                    throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_ALGORITHM, ex,
                            ex.getMessage());
                } catch (CertificateException ex) {
                    LOG.error("Failed to install certificate", ex);
                    throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE, ex, ex.getMessage());
                } catch (IOException ex) {
                    LOG.error("Failed to install certificate", ex);
                    throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE, ex, ex.getMessage());
                } catch (KeyStoreException ex) {
                    LOG.error("Failed to install certificate", ex);
                    throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_KEY_STORE, ex, ex.getMessage());
                }
            } else {
                MozillaUtil.installUserCert(cert, privateKey, ffProfileDir);
            }
        }
    }

    /**
     * Install root certificate
     */
    public static void installTrustRootCert(X509Certificate trustCert, String ffProfileDir) throws CryptoException {
        //check init
        CryptoFactory.checkInitialized();

        try {

            if (StringUtils.isEmptyString(ffProfileDir)) {
                KeyStore ksRoot = KeyStore.getInstance(SecurityConstants.WINDOWS_KEY_STORE_ROOT_TYPE, SecurityConstants.SUN_CRYPTO_PROVIDER);
                ksRoot.load(null, null);

                Object keyStoreSpi = ReflectionUtils.getField(ksRoot.getClass(), ksRoot, KEY_STORE_SPI);
                Collection entries = (Collection) ReflectionUtils.getField(keyStoreSpi.getClass().getSuperclass(), keyStoreSpi, KEY_STORE_ENTRIES);
                boolean certExists = false;
                for (Object entry : entries) {
                    X509Certificate[] x509s = (X509Certificate[]) ReflectionUtils.executeMethod(entry, GET_CERTIFICATE_CHAIN);
                    // As elsewhere, an entry with an empty chain throws here and aborts the
                    // install with a certificate error.
                    X509Certificate cert = x509s[0];
                    // An existing root is detected by serial number alone, so a different
                    // certificate that shares the serial counts as already installed and is not
                    // added.
                    if (cert != null && trustCert.getSerialNumber().equals(cert.getSerialNumber())) {
                        certExists = true;
                        break;
                    }
                }
                // Adding is skipped when the certificate is already present, which makes repeated
                // calls harmless for the Windows root store.
                if (!certExists) {
                    LOG.debug("Add certificate serialNumber" + trustCert.getSerialNumber() +
                            "to firefox key store...");

                    // If not in trust store, then add it
                    ksRoot.setCertificateEntry(CertUtil.getAlias(trustCert), trustCert);

                    LOG.debug("Add certificate serialNumber" + trustCert.getSerialNumber() +
                            "to firefox key store...ok");
                }
            } else {
                MozillaUtil.installRootCertificateFF(trustCert, ffProfileDir);
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE, e, e.getMessage());
        }
    }


    /**
     * Install all known to crypto library root certificates
     */
    public static void installAllTrustRootCerts(String ffProfileDir) throws CryptoException {
        // Every root known to CertUtil is installed, keyed by serial number.
        Map<BigInteger, X509Certificate> map = CertUtil.getAllCertsRootMap();
        for (X509Certificate cert : map.values()) {
            try {
                // Each failure is swallowed so that one bad root does not stop the remaining ones.
                // The caller cannot tell which roots were installed.
                CertManager.installTrustRootCert(cert, ffProfileDir);
            } catch (CryptoException e) {
            }
        }
    }

    /**
     * Generate x509 certificate by request given to server
     *
     * @param requestData  PKCS#10 request
     * @param servletURL   url of certificate generation servlet
     * @param timeOutMs    timeout of generation
     * @param retryCount   retry count of generation
     * @param providerName provider name for reading the received certificate
     * @return X509Certificate or null when error
     */
    private static X509Certificate generateCertificateByRequest(byte[] requestData,
                                                                String servletURL, int timeOutMs, int retryCount, String providerName) {
        // Any exception during the query or parsing is logged and turned into a null return.
        X509Certificate result = null;
        try {
            LdapServletDelegate delegate =
                    CryptoFactory.getLdapDelegate()
                            .getInstance(servletURL, timeOutMs, retryCount, false);
            byte[] resData = delegate.queryPkcs10(requestData);
            result = CertUtil.readCertificate(resData, providerName);
        } catch (Exception e) {
            LOG.error("Error during generate certificate by request.", e);
        }
        return result;

    }

    /**
     * Build certificate chain and save certificate chain to key store file
     *
     * @param outputKeyFile output key file
     * @param contextURL    url of realm
     * @param servletURL    url of generation certificate servlet
     * @param cert          x509 certificate of generation
     * @param privateKey    private key of generation
     * @param provider      provider for create keystore
     * @param password      password to save key store file
     * @param timeOutMs     timeout of generation
     * @param retryCount    retry count of generation
     * @throws CryptoException when build certificate chain or save to file failed
     */
    private static void generateAndSaveKeystore(File outputKeyFile, URL contextURL, String servletURL,
                                                X509Certificate cert, PrivateKey privateKey, CryptoProvider provider, String password, int timeOutMs, int retryCount) throws CryptoException {
        AbstractCryptoService service = (AbstractCryptoService) CertUtil.getCryptoService(provider);
        CertificateFactory factory = CertUtil.createCertificateFactory(provider.name());
        try {
            List<X509Certificate> chain = new ArrayList<X509Certificate>();
            LOG.debug("Start building certificate chain...");
            // buildCertChain fills the chain list in place. Its order becomes the order of the
            // private key entry's chain, so element 0 is expected to be the issued certificate.
            service.buildCertChain(contextURL, servletURL, cert, factory, chain, timeOutMs, retryCount);
            LOG.debug("Cert chain builded");

            char[] keystorePassword = password.toCharArray();
            KeyStore keyStore = KeyStore.getInstance(SecurityConstants.PKCS12_KEY_STORE, provider.name());
            keyStore.load(null, null);

            //Create certificate chain keystore
            for (X509Certificate nextCert : chain) {
                String alias = CertUtil.getCertInfo(nextCert, false);
                keyStore.setCertificateEntry(alias, nextCert);
            }

            // The key entry's alias equals the info string of the issued certificate. If the chain
            // includes that certificate, setEntry replaces its trusted entry with the key entry.
            String alias = CertUtil.getCertInfo(cert, false);
            KeyStore.Entry entry = new KeyStore.PrivateKeyEntry(privateKey, chain.toArray(new X509Certificate[chain.size()]));
            // The same password protects both the key entry and the whole file.
            KeyStore.ProtectionParameter protectionParam = new KeyStore.PasswordProtection(keystorePassword);
            keyStore.setEntry(alias, entry, protectionParam);


            String storageFileName = outputKeyFile.getAbsolutePath();
            LOG.debug("Writing storage " + storageFileName + "...");
            // An existing file at this path is overwritten. The stream is closed whether store
            // succeeds or not.
            FileOutputStream fos = new FileOutputStream(storageFileName);
            try {
                keyStore.store(fos, keystorePassword);
            } finally {
                fos.close();
            }
            LOG.debug("Keystore saved to file.");
        } catch (Exception e) {
            LOG.error("Error during save keystore to file.", e);
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_KEY_STORE, e, e.getMessage());
        }
    }

    /**
     * Delete certificate by alias
     */
    public static void deleteCertByAlias(String certAlias, String ffProfileDir) throws CryptoException {
        //check init
        CryptoFactory.checkInitialized();

        // Routing matches the other public methods: a non-empty profile directory means Firefox,
        // otherwise Windows.
        if (!StringUtils.isEmptyString(ffProfileDir)) {
            MozillaUtil.deleteCertByAlias(certAlias, ffProfileDir);
        } else {
            deleteCert(certAlias, false);
        }
    }

    /**
     * Delete certificate by serial number
     */
    public static void deleteCertBySerial(String certSerial, String ffProfileDir) throws CryptoException {
        //check init
        CryptoFactory.checkInitialized();

        if (!StringUtils.isEmptyString(ffProfileDir)) {
            MozillaUtil.deleteCertBySerial(certSerial, ffProfileDir);
        } else {
            deleteCert(certSerial, true);
        }
    }

    /**
     * Delete certificate by certID(alias/serial)
     *
     * @param certID   alias or serial number of the certificate
     * @param isSerial true - if certID - serial number, false - alias
     * @throws CryptoException when deleting failed
     */
    private static void deleteCert(String certID, boolean isSerial) throws CryptoException {
        LOG.debug("Delete certificate " + certID + " from Windows");

        try {
            KeyStore ks = KeyStore.getInstance(SecurityConstants.WINDOWS_KEY_STORE_PERSONAL_TYPE, SecurityConstants.SUN_CRYPTO_PROVIDER);
            ks.load(null, null);
            Enumeration<String> aliases = ks.aliases();
            String aliasToDelete = null;
            // The first matching alias wins, and only that one entry is deleted even if others
            // match.
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
                // Aliases without a certificate are skipped.
                if (cert == null) {
                    continue;
                }
                if (isSerial) {
                    // The serial is compared in decimal form from BigInteger.toString, so certID
                    // must be decimal, not hex.
                    String serial = cert.getSerialNumber().toString();
                    LOG.debug("serial: " + serial);
                    if (serial.equals(certID)) {
                        aliasToDelete = alias;
                        break;
                    }
                } else {
                    // Matching is on the info string with the flag set to false, not on the
                    // store's own alias. The entry is then deleted by the store alias found here.
                    String tempAlias = CertUtil.getCertInfo(cert, false);
                    if (certID.equals(tempAlias)) {
                        aliasToDelete = alias;
                        break;
                    }
                }
            }
            // If nothing matches, the method returns normally, and the caller gets no sign that
            // nothing was deleted.
            if (aliasToDelete != null) {
                LOG.debug("Found certificate in store. Try delete certificate: " + aliasToDelete);
                ks.deleteEntry(aliasToDelete);
                LOG.debug("Found certificate in store. Try delete certificate...ok");
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE, e, e.getMessage());
        }
    }

}
