/*
 * Loads, searches, edits and writes key stores holding GOST, EC-GOST and RSA keys, and generates
 * and checks key pairs. Loading funnels into loadKeyStore0, which first consults the shared static
 * keyStoreCache by file name. It then opens the store through an openKeyStore overload from a
 * token container, Base64 data, a URL or a file, and turns the aliases into KeyStoreEntry objects
 * of a KeyStoreDTO. Edits such as addEntry, the delete methods and changePassword load the whole
 * DTO, change it in memory and rebuild the file through saveKeyStore. The two-provider loaders try
 * GAMMA94 first and fall back to KALKAN.
 */
package com.telvatra.crypto.util;

import com.telvatra.crypto.CertificateType;
import com.telvatra.crypto.CryptoFactory;
import com.telvatra.crypto.CryptoProvider;
import com.telvatra.crypto.DigitalSignatureAlgorithm;
import com.telvatra.crypto.Storage;
import com.telvatra.crypto.StorageType;
import com.telvatra.crypto.asn1.cms.X509NameEnum;
import com.telvatra.crypto.config.VerifyXmlConfig;
import com.telvatra.crypto.impl.gamma94.GammaKeyStoreImpl;
import com.telvatra.crypto.model.KeyStoreCache;
import com.telvatra.crypto.model.KeyStoreDTO;
import com.telvatra.crypto.model.KeyStoreEntry;
import com.telvatra.crypto.model.KeyStoreType;
import com.telvatra.crypto.model.PKCS10RequestDto;
import com.telvatra.encoders.Base64Encoder;
import com.telvatra.log.Logger;
import com.telvatra.utils.CommonUtils;
import com.telvatra.utils.FileUtils;
import com.telvatra.utils.HttpUtils;
import com.telvatra.utils.exception.CryptoException;
import com.telvatra.utils.exception.CryptoExceptionKeyHolder;
import com.telvatra.utils.ldap.LdapUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.naming.InvalidNameException;

/**
 * All members are static, and apart from keyStoreCache they keep no state. Failures are mostly
 * reported as CryptoException with a CryptoExceptionKeyHolder message id. The lookups that take a
 * keyStorePath instead log a load failure and return null.
 */
public class KeyStoreUtil {

	/**
	 * Inclusive upper bound on a new password's length in changePassword: a 7-character password
	 * passes, while an 8-character one is rejected before the store is read.
	 */
	public final static int MAX_PKCS12_PASSWORD_LENGTH = 7;
    /**
     * Fixed payload that checkKeyPair signs with the private key and verifies with the public key;
     * it only has to be the same bytes on both sides of the check.
     */
    protected static final byte[] TEST_MESSAGE = "Hello World".getBytes();

    private static final Logger LOG = Logger.getLogger(KeyStoreUtil.class);
    
    /**
     * Together with CLIENT_KEYSTORE_PREFIX this forms the names of per-user client stores.
     * createTempNPKeystores builds names as prefix + userId + suffix, and deleteTempKeystores
     * deletes by the same pair, so changing one use without the other leaves files behind.
     */
    private static final String JKS_EXT = ".jks";
    
    private static final String CLIENT_KEYSTORE_PREFIX =  "client_";
    
    /**
     * Static cache shared by every caller in the JVM. loadKeyStore0 looks it up by file name
     * alone, so a hit returns the stored DTO whatever password, storage type or provider the
     * caller passes.
     */
    private static KeyStoreCache keyStoreCache = new KeyStoreCache();

	/**
	 * Maps the key's JCA algorithm name through getAlgorithm, so it throws for any key that is not
	 * GOST, EC-GOST or RSA.
	 */
	public static DigitalSignatureAlgorithm keyAlgorithm(Key key) throws CryptoException {
		String algorithm = key.getAlgorithm();
		return getAlgorithm(algorithm);
	}

	/**
	 * Tests run in the order EC-GOST, GOST, RSA, and the first match wins, so a name accepted by
	 * more than one test resolves to the earlier family. A null name fails every test, because
	 * equals and equalsIgnoreCase return false for null, and ends in the unsupported-algorithm
	 * exception carrying null.
	 */
	public static DigitalSignatureAlgorithm getAlgorithm(String algorithmName) throws CryptoException {
		if (isECGOSTKeyAlgorithm(algorithmName)) {
			return DigitalSignatureAlgorithm.ECGOST3410;
		} else if (isGOSTKeyAlgorithm(algorithmName)) {
			return DigitalSignatureAlgorithm.GOST3410;
		} else if (isRSAKeyAlgorithm(algorithmName)) {
			return DigitalSignatureAlgorithm.RSA;
		} else {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NOTSUPPORTED_ALGORITHM, algorithmName);
		}
	}

	/**
	 * Both GOST families share one digest URI, and RSA keys get SHA1_CUSTOM_DIGEST_METHOD_URI.
	 */
	public static String getDigestUriForXmlSignature(PrivateKey privateKey) throws CryptoException {
		return getUriForXmlSignature(privateKey, true);
	}

	public static String getSignatureUriForXmlSignature(PrivateKey privateKey) throws CryptoException {
		return getUriForXmlSignature(privateKey, false);
	}

	/**
	 * One decision on the key family picks both URIs, so for a given key the digest and signature
	 * method always belong to the same family. forDigest only selects which of the pair is
	 * returned.
	 */
	private static String getUriForXmlSignature(PrivateKey privateKey, boolean forDigest) throws CryptoException {
		String algorithmName = privateKey.getAlgorithm();

		if (isECGOSTKeyAlgorithm(algorithmName) || isGOSTKeyAlgorithm(algorithmName)) {
			return forDigest ? SecurityConstants.GOST34311_DIGEST_METHOD_URI : SecurityConstants.GOST_XMLSIGN_METHOD_URI;
		} else if (isRSAKeyAlgorithm(algorithmName)) {
			return forDigest ? SecurityConstants.SHA1_CUSTOM_DIGEST_METHOD_URI : SecurityConstants.RSA_XMLSIGN_METHOD_URI;
		} else {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NOTSUPPORTED_ALGORITHM, algorithmName);
		}
	}

	/**
	 * Accepts only PKCS12 file names. The name is lower-cased before the suffix test against
	 * SecurityConstants.PKCS12_EXTENSION_WITH_DOT, and a null or other name fails with the
	 * extension-parse message rather than a load error.
	 */
	public static KeyStoreDTO loadKeyStore(String fileName, String password, String providerName) throws CryptoException {
		if (fileName != null && fileName.toLowerCase().endsWith(SecurityConstants.PKCS12_EXTENSION_WITH_DOT)) {
			return loadPKCS12KeyStore(fileName, password, providerName);
		} else {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_SEC_X509CERT_EXT_PARSE);
		}
	}

	/**
	 * Loads with GAMMA94 first. On any exception from that attempt, including the public-key probe
	 * in tryToGetPublicKey, it repeats everything with KALKAN. The first failure is discarded, so
	 * only the KALKAN error reaches the caller. An unknown storageType gives a null Storage, which
	 * loadKeyStore0 rejects unless the path is already cached.
	 */
	public static KeyStoreDTO loadKeyStoreByType(String storageType, String path, String password) throws CryptoException {
        Storage type = Storage.get(storageType);
		try {
			LOG.debug("Try to load key store with GAMMA94 crypto provider");
			return tryToGetPublicKey(loadKeyStore0(type, path, password, CryptoProvider.GAMMA94.name(), null));
		} catch (Exception ignored) {
			LOG.debug("Key store is not for GAMMA94 crypto provider. Try to load with KALKAN");
			return tryToGetPublicKey(loadKeyStore0(type, path, password, CryptoProvider.KALKAN.name(), null));
		}
	}

	/**
	 * Same two-provider fallback as the path overload, but the store comes from keyStoreData,
	 * which openKeyStore Base64-decodes. The path passed on is null, so the cache lookup is made
	 * with a null key.
	 */
	public static KeyStoreDTO loadKeyStoreByType(String storageType, byte[] keyStoreData, String password) throws CryptoException {
		Storage type = Storage.get(storageType);
		try {
			LOG.debug("Try to load key store with GAMMA94 crypto provider");
			return tryToGetPublicKey(loadKeyStore0(type, null, password, CryptoProvider.GAMMA94.name(), keyStoreData));
		} catch (Exception ignored) {
			LOG.debug("Key store is not for GAMMA94 crypto provider. Try to load with KALKAN");
			return tryToGetPublicKey(loadKeyStore0(type, null, password, CryptoProvider.KALKAN.name(), keyStoreData));
		}
	}

	/**
	 * Forces the PKCS12 store type and routes through the common loader, including its cache.
	 */
	public static KeyStoreDTO loadPKCS12KeyStore(String fileName, String password, String providerName) throws CryptoException {
		return loadKeyStore(fileName, password, SecurityConstants.PKCS12_KEY_STORE, providerName);
	}

    /**
     * Wraps the three-argument overload in the GAMMA94-then-KALKAN fallback. A CryptoException
     * from GAMMA94 and any runtime failure alike trigger the retry.
     */
    public static KeyStoreDTO loadPKCS12KeyStore(String fileName, String password) throws CryptoException {
    	try {
			LOG.debug("Try to load key store with GAMMA94 crypto provider");
    		return tryToGetPublicKey(loadPKCS12KeyStore(fileName, password, CryptoProvider.GAMMA94.name()));
		} catch (Exception ex) {
			LOG.debug("Key store is not for GAMMA94 crypto provider. Try to load with KALKAN");
    		return tryToGetPublicKey(loadPKCS12KeyStore(fileName, password, CryptoProvider.KALKAN.name()));
		}
	}

    /**
     * The token container string travels as fileName, which loadKeyStore0 also uses as the cache
     * key.
     */
    public static KeyStoreDTO loadTokenKeyStore(Storage storage, String fileName, String password, String providerName) throws CryptoException {
    	return loadKeyStore0(storage, fileName, password, providerName, null);
    }

    /**
     * Resolves keyStoreType through Storage.get. A name that Storage does not know becomes null
     * and is rejected in loadKeyStore0 unless the file is cached.
     */
    public static KeyStoreDTO loadKeyStore(String fileName, String password, String keyStoreType, String providerName) throws CryptoException {
        Storage type = Storage.get(keyStoreType);
		return loadKeyStore0(type, fileName, password, providerName, null);
    }

    /**
     * Checks the cache first, then picks the source by storage kind. Tokens always open from the
     * container name, even when keyStoreData is given, while file stores prefer keyStoreData over
     * fileName. The checked exceptions raised while reading entries are mapped to message ids
     * here, since openKeyStore already throws CryptoException.
     */
    private static KeyStoreDTO loadKeyStore0(Storage type, String fileName, String password, String providerName, byte[] keyStoreData) throws CryptoException {
		String methodName = "loadKeyStore";
		LOG.debugMethodStarts(methodName, "container: {}, storage: {}, providerName: {}", fileName, type, providerName);
		try {
            KeyStoreDTO keyStoreDTO = null;
            // A cache hit skips the type check below, so even a null type succeeds for a cached
            // file name.
            if (keyStoreCache.isContainsKeyStore(fileName)) {
				LOG.debugDuringMethodFlow(methodName, "get key store from cache.");
                keyStoreDTO = keyStoreCache.getKeyStore(fileName);
			} else {
                KeyStore keyStore;
                if (type == null) {
					throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_UNKNOWN_TOKEN_TYPE_ERROR);
                } else if (type.isToken()) {
					LOG.debugDuringMethodFlow(methodName, "load key store from token.");
					keyStore = openKeyStore(type, fileName, password, providerName);
                } else if (keyStoreData != null) {
					LOG.debugDuringMethodFlow(methodName, "load key store from file byte array.");
					keyStore = openKeyStore(keyStoreData, password, type.getName(), providerName);
				} else {
					LOG.debugDuringMethodFlow(methodName, "load key store from file.");
					keyStore = openKeyStore(fileName, password, type.getName(), providerName);
				}
                // When keyStore is null, no DTO is built and null is returned to the caller.
                if (keyStore != null) {
                    List<KeyStoreEntry> dtolist = readKeyStore(type, keyStore, password);
                    keyStoreDTO = new KeyStoreDTO();
                    keyStoreDTO.addEntries(dtolist);
                }
            }
			LOG.debugMethodEnds(methodName, "Load keystore entries count: " + (keyStoreDTO == null ? "null" : keyStoreDTO.getEntries().size()));
            return keyStoreDTO;
        } catch (KeyStoreException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_SEC_COMMON_KEY_STORE_READ, e, type.getName(), providerName);
        } catch (NoSuchAlgorithmException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_ALGORITHM, e, e.getMessage());
        } catch (UnrecoverableKeyException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_SEC_COMMON_KEY_STORE_UNRECOVERABLE_KEY, e, type.getName(), providerName);
		}
    }

	/**
	 * The name is treated as a URL when HttpUtils.checkURL accepts it, and its bytes are then read
	 * fully into memory; otherwise it is opened as a local file. A null name leaves the stream
	 * null, and KeyStore.load with a null stream creates an empty store. The stream is closed in
	 * finally whether or not loading succeeds.
	 */
	public static KeyStore openKeyStore(String keyStoreFileName, String password, String keyStoreType, String providerName) throws CryptoException {
		CryptoFactory.checkInitialized();
		String methodName = "openKeyStore";
		LOG.debugMethodStarts(methodName, "file: {}, type: {}, provider:{}", keyStoreFileName, keyStoreType, providerName);
        KeyStore store = null;
        InputStream is = null;
        try {
			if (keyStoreFileName != null) {
				if (HttpUtils.checkURL(keyStoreFileName)) {
					byte[] stream = HttpUtils.readFromURL(keyStoreFileName);
					is = new ByteArrayInputStream(stream);
				} else {
					is = new FileInputStream(keyStoreFileName);
				}
			}
			store = openKeyStore(keyStoreType, providerName, is, password);
        } catch (FileNotFoundException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_KEY_STORE_NOT_FOUND, e, keyStoreFileName);
        } finally {
            FileUtils.safeClose(is, "Key store input stream");
			LOG.debugMethodEnds(methodName);
        }
        return store;
    }

	/**
	 * keyStoreData must hold Base64 text, not raw store bytes, since it is decoded before loading.
	 * The catch-all rewraps every failure as MESSAGE_SEC_COMMON_KEY_STORE_READ, including the
	 * CryptoException from the inner openKeyStore, so callers lose finer ids such as the
	 * wrong-password one.
	 */
	public static KeyStore openKeyStore(byte[] keyStoreData, String password, String keyStoreType, String providerName) throws CryptoException {
		CryptoFactory.checkInitialized();
		String methodName = "openKeyStore";
		LOG.debugMethodStarts(methodName, "type: {}, provider:{}", keyStoreType, providerName);
		KeyStore store = null;
		InputStream is = null;
		try {
			if (keyStoreData != null) {
				is = new ByteArrayInputStream(Base64Encoder.decode(keyStoreData));
			}
			store = openKeyStore(keyStoreType, providerName, is, password);
		} catch (Exception ex) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_SEC_COMMON_KEY_STORE_READ, ex, ex.getMessage());
		} finally {
			FileUtils.safeClose(is, "Key store input stream");
			LOG.debugMethodEnds(methodName);
		}
		return store;
	}

    /**
     * File storages go to the path-based overload. For tokens, the container name itself is handed
     * to the provider as the load stream, encoded with the platform default charset by getBytes,
     * inside AccessController.doPrivileged.
     */
    public static KeyStore openKeyStore(final Storage storage, final String container, final String password, final String providerName) throws CryptoException {
        CryptoFactory.checkInitialized();
        if (!storage.isToken()) {
            return openKeyStore(container, password, storage.getName(), providerName);
        } else {
            try {
                KeyStore store = AccessController
                        .doPrivileged(new PrivilegedExceptionAction<KeyStore>() {
                            public KeyStore run() throws Exception {
                                InputStream is = new ByteArrayInputStream(container.getBytes());
                                return openKeyStore(storage.getName(), providerName, is, password);
                            }
                        });
                return store;
            } catch (PrivilegedActionException ex) {
                throw (CryptoException)ex.getException();
            }
        }
    }

	/**
	 * Common load step: a provider-specific KeyStore instance, then load with the stream and with
	 * the password as a char array, or null when no password is given. A null stream yields an
	 * empty store. Each JCA exception is mapped to its own message id.
	 */
	private static KeyStore openKeyStore(String keyStoreType, String providerName, InputStream is, String password) throws CryptoException {
		try {
            char[] psw = null;
            if (password != null) {
                psw = password.toCharArray();
            }
			KeyStore store = KeyStore.getInstance(keyStoreType, providerName);
            store.load(is, psw);
            return store;
        } catch (NoSuchProviderException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_PROVIDER, e, e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_ALGORITHM, e, e.getMessage());
        } catch (IOException e) {
            // IOException messages are matched by text to tell a key problem and a non-PKCS12
            // stream apart from a wrong password; any other I/O failure, including one with a
            // null message, lands in the wrong-password branch.
            if (String.valueOf(e.getMessage()).contains("InvalidKeyException")) {
				throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_PROVIDER, e, e.getMessage());
            } else if (String.valueOf(e.getMessage()).contains("stream does not represent a PKCS12 key store")) {
				throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_KEY_STORE, e, e.getMessage());
            } else {
				throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_STORE_WRONG_PASSWORD, e, e.getMessage());
            }
        } catch (KeyStoreException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_KEY_STORE, e, e.getMessage());
        } catch (CertificateException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_KEY_STORE, e, e.getMessage());
        }
    }

    /**
     * Writes store to fileName, truncating any existing file as soon as the stream opens. password
     * must be non-null because toCharArray is called on it. All failures map to
     * MESSAGE_ID_KEY_STORE_CLOSE, and FileNotFoundException has to be caught before its superclass
     * IOException.
     */
    public static void saveKeyStore(KeyStore store, String fileName, String password) throws CryptoException {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fileName);
            store.store(fos, password.toCharArray());
        } catch (FileNotFoundException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_KEY_STORE_CLOSE, e, e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_KEY_STORE_CLOSE, e, e.getMessage());
		} catch (IOException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_KEY_STORE_CLOSE, e, e.getMessage());
		} catch (KeyStoreException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_KEY_STORE_CLOSE, e, e.getMessage());
		} catch (CertificateException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_KEY_STORE_CLOSE, e, e.getMessage());
		} finally {
            if (fos != null) {
                FileUtils.safeClose(fos, fileName);
            }
        }
    }

    /**
     * For file storages, a certificate entry becomes a trusted-certificate entry. A key entry
     * becomes either a private-key entry with its chain or a secret-key entry, and other keys are
     * skipped. For tokens, every alias is read as a private key with its certificate, and aliases
     * without a certificate are skipped. One password unlocks every key, so a key under another
     * password fails with UnrecoverableKeyException.
     */
    private static List<KeyStoreEntry> readKeyStore(Storage storage, KeyStore keyStore, String password)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		String methodName = "readKeyStore";
		LOG.debugMethodStarts(methodName);
		List<KeyStoreEntry> resultList = new ArrayList<KeyStoreEntry>();
        Enumeration<String> aliases = keyStore.aliases();
        KeyStoreEntry keyStoreEntry;
        char[] psw = password != null ? password.toCharArray() : null;
        while (aliases != null && aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
			LOG.trace(" --- Key store entry --- ");
			LOG.trace("Entry alias: {}", alias);
            if (!storage.isToken() && keyStore.isCertificateEntry(alias)) {
				LOG.trace("Entry type: {}", KeyStoreType.TRUST_CERTIFICATE);
				X509Certificate x509Certificate = (X509Certificate)keyStore.getCertificate(alias);
                if (x509Certificate != null) {
					LOG.trace("Certificate S/N: {}", x509Certificate.getSerialNumber());
					LOG.trace("Certificate S/N hex: {}", CommonUtils.integerToHex(x509Certificate.getSerialNumber()));
					LOG.trace("Not before: {}", x509Certificate.getNotBefore());
					LOG.trace("Not after: {}", x509Certificate.getNotAfter());
					LOG.trace("Public Key Algorithm: {}", x509Certificate.getPublicKey().getAlgorithm());
					LOG.trace("Subject: {}", x509Certificate.getSubjectDN().getName());
                    // getBasicConstraints returns -1 for a non-CA certificate, so any larger value
                    // marks a CA; this only affects the trace log.
                    if (x509Certificate.getBasicConstraints() > -1) {
						LOG.trace("isCA = true");
                    }
					keyStoreEntry = new KeyStoreEntry(alias, x509Certificate);
                } else {
                    continue;
                }
            } else if (!storage.isToken() && keyStore.isKeyEntry(alias)) {
                Key key = keyStore.getKey(alias, psw);
                if (key instanceof PrivateKey) {
					LOG.trace("Entry type: {}", KeyStoreType.PRIVATE_KEY);
                	// The first chain element is taken as the entry's own certificate, which is
                	// where KeyStore places the end-entity certificate. The whole chain is kept as
                	// well, so saveKeyStore can write it back.
                	Certificate[] certChain = keyStore.getCertificateChain(alias);
                	X509Certificate x509Certificate = (X509Certificate)certChain[0];
					LOG.trace("Certificate S/N: {}", x509Certificate.getSerialNumber());
					LOG.trace("Certificate S/N hex: {}", CommonUtils.integerToHex(x509Certificate.getSerialNumber()));
					LOG.trace("Not before: {}", x509Certificate.getNotBefore());
					LOG.trace("Not after: {}", x509Certificate.getNotAfter());
					LOG.trace("Public Key Algorithm: {}", x509Certificate.getPublicKey().getAlgorithm());
					LOG.trace("Subject: {}", x509Certificate.getSubjectDN().getName());
					keyStoreEntry = new KeyStoreEntry(alias, x509Certificate, (PrivateKey)key);
					keyStoreEntry.setChain(convertToX509Chain(certChain));
				} else if (key instanceof SecretKey) {
					LOG.trace("Entry type: {}", KeyStoreType.SECRET_KEY);
                	keyStoreEntry = new KeyStoreEntry(alias, (SecretKey) key);
                } else {
                    continue;
                }
            } else if (storage.isToken()) {
				LOG.trace("Entry type: {}", KeyStoreType.PRIVATE_KEY);
				X509Certificate x509Certificate = (X509Certificate)keyStore.getCertificate(alias);
                if (x509Certificate != null) {
					LOG.trace("Certificate S/N: {}", x509Certificate.getSerialNumber());
					LOG.trace("Certificate S/N hex: {}", CommonUtils.integerToHex(x509Certificate.getSerialNumber()));
					LOG.trace("Not before: {}", x509Certificate.getNotBefore());
					LOG.trace("Not after: {}", x509Certificate.getNotAfter());
					LOG.trace("Public Key Algorithm: {}", x509Certificate.getPublicKey().getAlgorithm());
					LOG.trace("Subject: {}", x509Certificate.getSubjectDN().getName());
                    if (x509Certificate.getBasicConstraints() > -1) {
						LOG.trace("isCA = true");
                    }
                } else {
                    continue;
                }
                PrivateKey privateKey = (PrivateKey)keyStore.getKey(alias, psw);
                keyStoreEntry = new KeyStoreEntry(alias, x509Certificate, privateKey);
            } else {
                continue;
            }
			resultList.add(keyStoreEntry);
			LOG.trace(" --- End of key store entry --- ");
		}
		LOG.debugMethodEnds(methodName);
		return resultList;
	}

	/**
	 * Same mapping as readKeyStore, but from already extracted KeyStore.Entry objects keyed by
	 * alias, so no password is needed. The result follows the map's iteration order, and entries
	 * of other types are skipped.
	 */
	public static List<KeyStoreEntry> convertEntriesToDTO(Map<String, KeyStore.Entry> entries)
			throws IOException, NoSuchProviderException, NoSuchAlgorithmException, KeyStoreException, CertificateException, UnrecoverableEntryException {
		String methodName = "convertEntriesToDTO";
		LOG.debugMethodStarts(methodName);
		List<KeyStoreEntry> resultList = new ArrayList<KeyStoreEntry>();
		KeyStore.Entry entry;
		X509Certificate x509Certificate;
		String alias;
		KeyStoreEntry keyStoreEntry;
		for (Map.Entry<String, KeyStore.Entry> mapEntry : entries.entrySet()) {
			entry = mapEntry.getValue();
			alias = mapEntry.getKey();
			LOG.debugDuringMethodFlow(methodName, " --- Key store entry --- ");
			LOG.debugDuringMethodFlow(methodName, "Entry alias: {}", alias);
			if (entry instanceof KeyStore.PrivateKeyEntry) {
				LOG.debugDuringMethodFlow(methodName, "Entry type: {}", KeyStoreType.PRIVATE_KEY);
				KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)entry;
				x509Certificate = (X509Certificate)privateKeyEntry.getCertificate();
				LOG.debugDuringMethodFlow(methodName, "Certificate S/N: {}", CommonUtils.integerToHex(x509Certificate.getSerialNumber()));
				LOG.debugDuringMethodFlow(methodName, "Not before: {}", x509Certificate.getNotBefore());
				LOG.debugDuringMethodFlow(methodName, "Not after: {}", x509Certificate.getNotAfter());
				LOG.debugDuringMethodFlow(methodName, "Algorithm: {}", x509Certificate.getSigAlgName());
				LOG.debugDuringMethodFlow(methodName, "Subject: {}", x509Certificate.getSubjectDN().getName());
				keyStoreEntry = new KeyStoreEntry(alias, x509Certificate, privateKeyEntry.getPrivateKey());
				keyStoreEntry.setChain(convertToX509Chain(privateKeyEntry.getCertificateChain()));
			} else if (entry instanceof KeyStore.TrustedCertificateEntry) {
				LOG.debugDuringMethodFlow(methodName, "Entry type: {}", KeyStoreType.TRUST_CERTIFICATE);
				KeyStore.TrustedCertificateEntry certificateEntry = (KeyStore.TrustedCertificateEntry)entry;
				x509Certificate = (X509Certificate)certificateEntry.getTrustedCertificate();
				LOG.debugDuringMethodFlow(methodName, "Certificate S/N: {}", CommonUtils.integerToHex(x509Certificate.getSerialNumber()));
				LOG.debugDuringMethodFlow(methodName, "Not before: {}", x509Certificate.getNotBefore());
				LOG.debugDuringMethodFlow(methodName, "Not after: {}", x509Certificate.getNotAfter());
				LOG.debugDuringMethodFlow(methodName, "Algorithm: {}", x509Certificate.getSigAlgName());
				LOG.debugDuringMethodFlow(methodName, "Subject: {}", x509Certificate.getSubjectDN().getName());
				if (x509Certificate.getBasicConstraints() > -1) {
					LOG.debugDuringMethodFlow(methodName, "isCA = true");
				}
				keyStoreEntry = new KeyStoreEntry(alias, x509Certificate);
			} else if (entry instanceof KeyStore.SecretKeyEntry){
				LOG.debugDuringMethodFlow(methodName, "Entry type: {}", KeyStoreType.SECRET_KEY);
				KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry)entry;
				keyStoreEntry = new KeyStoreEntry(alias, secretKeyEntry.getSecretKey());
			} else {
				continue;
			}
			resultList.add(keyStoreEntry);
			LOG.debugDuringMethodFlow(methodName, " --- End of key store entry --- ");
		}
		LOG.debugMethodEnds(methodName);
		return resultList;
	}



	/**
	 * Keeps the order of certificateChain. Every element must be an X509Certificate, or the cast
	 * throws ClassCastException.
	 */
	private static X509Certificate[] convertToX509Chain(Certificate[] certificateChain) {
		X509Certificate[] chain = new X509Certificate[certificateChain.length];
		for (int i = 0; i < certificateChain.length; i++) {
			chain[i] = (X509Certificate)certificateChain[i];
		}
		return chain;
	}

    /**
     * Probes that the store has a usable certificate, preferring a GOST entry, then RSA, then SSL.
     * If none is found, entry is null, and the call below throws NullPointerException. That
     * exception is caught and reported as MESSAGE_ID_CERTIFICATE, just like a decode failure.
     * Because this throws, the two-provider loaders treat a store whose public key the first
     * provider cannot read as a failed load and retry with KALKAN.
     */
    private static KeyStoreDTO tryToGetPublicKey(KeyStoreDTO dto) throws CryptoException {
    	KeyStoreEntry entry = dto.findGostEntry();
    	if (entry == null) {
    		entry = dto.findRsaEntry();
		}
		if (entry == null) {
			entry = dto.findSslEntry();
		}
    	try {
    		entry.getCertificate().getPublicKey();
    		return dto;
		} catch (Exception ex) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE, ex, ex.getMessage());
		}
	}

	/**
	 * Rebuilds the file from the DTO alone: a fresh store is filled with every entry in list order
	 * and written over fileName, so anything missing from the DTO disappears from the file.
	 * Entries with the same alias overwrite each other in setEntry, leaving the last one. Private
	 * and secret keys get the store password.
	 */
	public static void saveKeyStore(KeyStoreDTO keyStoreDTO, String fileName, String password, String keyStoreType, String providerName) throws CryptoException {
		CryptoFactory.checkInitialized();
		String methodName = "saveKeyStore";
		LOG.debugMethodStarts(methodName, "fileName: {}, keyStoreType: {}, providerName: {}", fileName, keyStoreType, providerName);
		try {
			KeyStore store = KeyStore.getInstance(keyStoreType, providerName);
			// load(null, null) initialises the new KeyStore as empty, which it needs before it
			// accepts any entry.
			store.load(null, null);
			List<KeyStoreEntry> entries = keyStoreDTO.getEntries();
			LOG.debugDuringMethodFlow(methodName, "Saving {} entries", entries.size());
			for(KeyStoreEntry entry : entries) {
				addEntryToKeyStore(store, entry, password);
			}
			// The file is opened only after every entry has been added, so an entry that setEntry
			// rejects leaves the old file intact.
			saveKeyStore(store, fileName, password);
			LOG.debugMethodEnds(methodName);
		} catch (KeyStoreException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_KEY_STORE, e, e.getMessage());
		} catch (NoSuchProviderException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_PROVIDER, e, e.getMessage());
		} catch (IOException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_KEY_STORE, e, e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_ALGORITHM, e, e.getMessage());
		} catch (CertificateException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_KEY_STORE, e, e.getMessage());
		}

	}

	/**
	 * Trusted certificates get no protection parameter, and keys get the store password. An entry
	 * of any other type reaches setEntry with a null entry, which KeyStore rejects.
	 */
	private static void addEntryToKeyStore(KeyStore store, KeyStoreEntry entry, String password) throws KeyStoreException {
		String methodName = "addEntryToKeyStore";
		LOG.debugMethodStarts(methodName);
		KeyStore.Entry storeEntry = null;
		KeyStore.ProtectionParameter protectionParameter = null;
		if (KeyStoreType.PRIVATE_KEY.equals(entry.getType())) {
			protectionParameter = new KeyStore.PasswordProtection(password.toCharArray());
			// The entry's chain is stored when it has one, else its own certificate alone.
			storeEntry = new KeyStore.PrivateKeyEntry(entry.getPrivateKey(), entry.getChain() != null && entry.getChain().length > 0
					? entry.getChain() : new Certificate[]{entry.getCertificate()});
		} else if (KeyStoreType.TRUST_CERTIFICATE.equals(entry.getType())){
			storeEntry = new KeyStore.TrustedCertificateEntry(entry.getCertificate());
		} else if (KeyStoreType.SECRET_KEY.equals(entry.getType())){
			protectionParameter = new KeyStore.PasswordProtection(password.toCharArray());
			storeEntry = new KeyStore.SecretKeyEntry(entry.getSecretKey());
		}
		store.setEntry(entry.getAlias(), storeEntry, protectionParameter);
		LOG.debugDuringMethodFlow(methodName, "Entry alias: {}", entry.getAlias());
		LOG.debugDuringMethodFlow(methodName, "Entry type: {}", entry.getType());
		LOG.debugMethodEnds(methodName);
	}

	/**
	 * The length check runs before anything is read, so a too-long newPassword fails without
	 * touching the file; a null newPassword throws NullPointerException at that check.
	 */
	public static void changePassword(String fileName, String oldPassword, String newPassword, String keyStoreType, String providerName) throws CryptoException {
		String methodName = "changePassword";
		LOG.debugMethodStarts(methodName, "fileName: {}, keyStoreType: {}, providerName: {}", fileName, keyStoreType, providerName);
		if (newPassword.length() > MAX_PKCS12_PASSWORD_LENGTH) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_STORE_PASSWORD);
		}
		KeyStoreDTO keyStoreDTO = loadKeyStore(fileName, oldPassword, keyStoreType, providerName);
		// The file is overwritten in place with the same entries, each key and the store under
		// the new password; if saving fails after the file is opened it may be left truncated.
		saveKeyStore(keyStoreDTO, fileName, newPassword, keyStoreType, providerName);
		LOG.debugMethodEnds(methodName);
	}

	/**
	 * Exact, case-sensitive alias match that returns the first hit or null; alias must be
	 * non-null.
	 */
	private static KeyStoreEntry findEntryByAlias(KeyStoreDTO keyStoreDTO, String alias) {
		List<KeyStoreEntry> entries = keyStoreDTO.getEntries();
		for (KeyStoreEntry entry : entries) {
			if (alias.equals(entry.getAlias())) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Matches algorithm by name ignoring case, or by exact OID. Root certificates are skipped, and
	 * a null subject accepts any subject. Among the rest, the latest-expiring certificate wins: if
	 * A and B both match and A's notAfter is later, A is returned in either order. With equal
	 * expiry the earlier entry stays, since the test is strictly before. A name that LdapUtils
	 * cannot parse just skips that entry.
	 */
	public static KeyStoreEntry findEntryByAlgorithm(KeyStoreDTO keyStoreDTO, String algorithm, String subject) {
		String methodName = "findEntryByAlgorithm";
		LOG.debugMethodStarts(methodName, "keyStore entries: {}, alg: {}, subject: {}", keyStoreDTO.getEntries().size(),algorithm, subject);
		List<KeyStoreEntry> entries = keyStoreDTO.getEntries();
		KeyStoreEntry lastFound = null;
		for (KeyStoreEntry entry : entries) {
			LOG.debugDuringMethodFlow(methodName, "entry alg: {}, alg OID: {}, isroot: {}", entry.getAlgorithm(), entry.getAlgorithmOID(), entry.isRootCertificate());
			if (algorithm.equalsIgnoreCase(entry.getAlgorithm()) || algorithm.equals(entry.getAlgorithmOID())) {
				if (entry.isRootCertificate()) {
					continue;
				}
				X509Certificate x509Certificate = entry.getCertificate();

				try {
					if ((subject == null) || (x509Certificate.getSubjectX500Principal() != null
							&& LdapUtils.isSubjectsEquals(subject, x509Certificate.getSubjectX500Principal().getName()))) {
						if (lastFound == null || lastFound.getCertificate().getNotAfter().before(x509Certificate.getNotAfter())) {
							lastFound = entry;
						}
					}
				} catch (InvalidNameException e) {
					continue;
				}
			}
		}
		LOG.debugMethodEnds(methodName, "result: " + (lastFound == null ? "null" : lastFound));
		return lastFound;
	}

	/**
	 * Load-modify-save: an existing file is read with password, while a missing one starts an
	 * empty DTO. The whole store is then rewritten with the new private-key entry added. The same
	 * password protects both the file and the new key.
	 */
	public static void addEntry(String fileName, String password, String keyStoreType, String providerName,
								String alias, X509Certificate certificate, PrivateKey privateKey) throws CryptoException {
		String methodName = "addEntry";
		LOG.debugMethodStarts(methodName,"fileName: {}, keyStoreType: {}, providerName: {}, alias: {}, certificate S/N: {}",
				fileName,keyStoreType, providerName, alias, CommonUtils.integerToHex(certificate.getSerialNumber()));
		KeyStoreDTO keyStoreDTO = null;
		if (FileUtils.isFileExist(fileName)){
			keyStoreDTO = loadKeyStore(fileName, password, keyStoreType, providerName);
		} else {
			keyStoreDTO = new KeyStoreDTO();
		}
		KeyStoreEntry entry = new KeyStoreEntry(alias, certificate, privateKey);
		keyStoreDTO.addEntry(entry);
		saveKeyStore(keyStoreDTO, fileName, password, keyStoreType, providerName);
		LOG.debugMethodEnds(methodName);
	}

	/**
	 * Returns without writing when nothing was loaded or no entry has this alias, so the file is
	 * rewritten only when an entry is actually removed.
	 */
	public static void deleteEntryByAlias(String fileName, String password, String keyStoreType, String providerName, String alias) throws CryptoException {
		KeyStoreDTO keyStoreDTO = loadKeyStore(fileName, password, keyStoreType, providerName);
		if (keyStoreDTO == null || keyStoreDTO.getEntries() == null) {
			return;
		}

		KeyStoreEntry removedEntry = findEntryByAlias(keyStoreDTO, alias);
		if (removedEntry != null) {
			deleteEntry(keyStoreDTO, removedEntry, fileName, password, keyStoreType, providerName);
		}
	}

	/**
	 * Matches on serial number alone; the issuer is not compared.
	 */
	public static void deleteEntryByCert(String fileName, String password, String keyStoreType, String providerName, X509Certificate certificate) throws CryptoException {
		String methodName = "deleteEntry";
		LOG.debugMethodStarts(methodName, "file: {}, keyStoreType: {}, providerName: {}", fileName, keyStoreType, providerName);
		KeyStoreDTO keyStoreDTO = loadKeyStore(fileName, password, keyStoreType, providerName);
		if (keyStoreDTO == null || keyStoreDTO.getEntries() == null) {
			LOG.debugMethodEnds(methodName, "keyStoreDTO is null or has no entries");
			return;
		}

		KeyStoreEntry removedEntry = null;
		BigInteger serialNumber = certificate.getSerialNumber();
		// The loop does not stop at the first hit, so with repeated serial numbers the last
		// matching entry is removed; entries without a certificate, such as secret keys, are
		// passed over.
		for (KeyStoreEntry entry : keyStoreDTO.getEntries()) {
			if (entry.getCertificate() == null) {
				continue;
			}
			BigInteger sn = entry.getCertificate().getSerialNumber();
			if (serialNumber.equals(sn)) {
				removedEntry = entry;
			}
		}
		if (removedEntry != null) {
			deleteEntry(keyStoreDTO, removedEntry, fileName, password, keyStoreType, providerName);
		} else {
			LOG.debugMethodEnds(methodName, "no serial number matching certificate found. serial number: " + certificate.getSerialNumber());
		}
	}

	/**
	 * Removes the entry from the in-memory DTO, then rewrites the whole file with the remaining
	 * entries under the same password.
	 */
	private static void deleteEntry(KeyStoreDTO keyStoreDTO, KeyStoreEntry removedEntry, String fileName, String password,
									String keyStoreType, String providerName) throws CryptoException {
		String methodName = "deleteEntry";
		LOG.debugMethodStarts(methodName, "fileName: {}, keyStoreType: {}, providerName: {}, alias: {}",
				fileName, keyStoreType, providerName, removedEntry.getAlias());
		keyStoreDTO.removeEntry(removedEntry);
		saveKeyStore(keyStoreDTO, fileName, password, keyStoreType, providerName);
		LOG.debugMethodEnds(methodName);
	}


	/**
	 * Returns an empty, initialised store of the given type; load(null, null) is what lets it
	 * accept entries.
	 */
	public static KeyStore createKeyStore(String ksType, String provider) throws CryptoException {
		CryptoFactory.checkInitialized();
		KeyStore ks;
		try {
			ks = KeyStore.getInstance(ksType, provider);
			ks.load(null, null);
			return ks;
		} catch (KeyStoreException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_KEY_STORE, e, e.getMessage());
		} catch (NoSuchProviderException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_PROVIDER, e, e.getMessage());
		} catch (IOException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_KEY_STORE, e, e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_ALGORITHM, e, e.getMessage());
		} catch (CertificateException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_KEY_STORE, e, e.getMessage());
		}
	}


	/**
	 * setCertificateEntry replaces an existing trusted certificate under the same alias. It throws
	 * KeyStoreException, mapped to MESSAGE_ID_KEY_STORE, when the alias holds a key entry.
	 */
	public static void addCertificateToKeyStore(KeyStore keyStore, X509Certificate certificate, String alias) throws CryptoException {
		try {
			keyStore.setCertificateEntry(alias, certificate);
		} catch (KeyStoreException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_KEY_STORE, e, e.getMessage());
	}
	}



	/**
	 * All seven names, OIDs included, are compared ignoring case, and a null name returns false.
	 */
	public static boolean isECGOSTKeyAlgorithm(String algorithmName) {
		return SecurityConstants.ECGOST3410.equalsIgnoreCase(algorithmName)
                ||  SecurityConstants.ECGOST34310.equalsIgnoreCase(algorithmName)
                || SecurityConstants.OID_ECGOST3410_SIG_ALG.equalsIgnoreCase(algorithmName)
				|| SecurityConstants.OID_ECGOST3410_IOLA_SIG_ALG.equalsIgnoreCase(algorithmName)
				|| SecurityConstants.OID_ECGOST3410_PUBLIC_KEY_ALG.equalsIgnoreCase(algorithmName)
                || SecurityConstants.OID_ECGOST3410_PUBLIC_KEY_ALG_WITH_PARAMS_0.equalsIgnoreCase(algorithmName)
                || SecurityConstants.OID_ECGOST3410_PUBLIC_KEY_ALG_WITH_PARAMS_1.equalsIgnoreCase(algorithmName);
	}

	/**
	 * The algorithm name is compared ignoring case, while the OID must match exactly.
	 */
	public static boolean isGOSTKeyAlgorithm(String algorithmName) {
		return SecurityConstants.GOST3410.equalsIgnoreCase(algorithmName) || SecurityConstants.OID_GOST3410_PUBLIC_KEY_ALG.equals(algorithmName);
    }

	/**
	 * Names are compared ignoring case and OIDs exactly. The list holds signature algorithm names
	 * as well as key algorithm names, which lets generateKeyPair pass a signature name to choose
	 * the key size.
	 */
	public static boolean isRSAKeyAlgorithm(String algorithmName) {
		return SecurityConstants.RSA.equalsIgnoreCase(algorithmName)
                || SecurityConstants.SHA1WITHRSA.equalsIgnoreCase(algorithmName)
				|| SecurityConstants.SHA1RSA.equalsIgnoreCase(algorithmName)
				|| SecurityConstants.SHA256RSA.equalsIgnoreCase(algorithmName)
                || SecurityConstants.SHA256WITHRSA.equalsIgnoreCase(algorithmName)
                || SecurityConstants.SHA256WITHRSAENCRYPTION.equalsIgnoreCase(algorithmName)
                || SecurityConstants.SHA1WITHRSAENC.equalsIgnoreCase(algorithmName)
				|| SecurityConstants.OID_RSA_PUBLIC_KEY_ALG.equals(algorithmName)
				|| SecurityConstants.OID_SHA256WITHRSAENCRYPTION_SIG_ALG.equals(algorithmName)
                || SecurityConstants.OID_SHA1WITHRSA_SIG_ALG.equals(algorithmName)
				|| SecurityConstants.OID_RSA_1024_PUBLIC_KEY_ALG_GAMMA.equals(algorithmName)
				|| SecurityConstants.OID_RSA_1536_PUBLIC_KEY_ALG_GAMMA.equals(algorithmName);
    }



    /**
     * The generator algorithm is the name CertUtil.getSignatureName returns for certType and
     * provider, and that same name decides the size. It is 2048 bits when isRSAKeyAlgorithm
     * accepts the name, otherwise SecurityConstants.KEY_SIZE. initialize must come before
     * generateKeyPair for the size to take effect.
     */
    public static KeyPair generateKeyPair(CertificateType certType, CryptoProvider provider) throws CryptoException {
		CryptoFactory.checkInitialized();
		String sigName = CertUtil.getSignatureName(certType, provider);
		KeyPairGenerator keyGen;
		try {
			keyGen = KeyPairGenerator.getInstance(sigName, provider.name());
		} catch (NoSuchAlgorithmException e) {
			LOG.error("Failed to generate key pair", e);
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_ALGORITHM, e, e.getMessage());
		}
		catch (NoSuchProviderException e) {
			LOG.error("Failed to generate key pair", e);
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_PROVIDER, e, e.getMessage());
		}
		int keySize = isRSAKeyAlgorithm(sigName) ? 2048 : SecurityConstants.KEY_SIZE;
		keyGen.initialize(keySize);
		return keyGen.generateKeyPair();
	}

	/**
	 * Proves that pub and priv belong together by signing TEST_MESSAGE with priv and verifying it
	 * with pub, under the algorithm CertUtil picks for certType and provider. A pair that does not
	 * match gives false. Provider or key errors throw instead.
	 */
	public static boolean checkKeyPair(CertificateType certType, PublicKey pub, PrivateKey priv, CryptoProvider provider) throws CryptoException {
		byte[] signature = signMessage(certType, priv, TEST_MESSAGE, provider);
		return checkSignature(certType, pub, TEST_MESSAGE, signature, provider);
	}

	/**
	 * Standard Signature sequence: initSign, then update with all the data, then sign. Each
	 * failure is logged and mapped to its own message id.
	 */
	private static byte[] signMessage(CertificateType certType, PrivateKey priv, byte[] data, CryptoProvider provider) throws CryptoException {
		try {
			Signature sgn = Signature.getInstance(CertUtil.getSignatureAlgorithm(certType, provider), provider.name());
			sgn.initSign(priv);
			sgn.update(data);
			return sgn.sign();
		} catch (NoSuchAlgorithmException e) {
			LOG.error("Failed to sign test message", e);
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_ALGORITHM, e, e.getMessage());
		} catch (NoSuchProviderException e) {
			LOG.error("Failed to sign test message", e);
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_PROVIDER, e, e.getMessage());
		} catch (SignatureException e) {
			LOG.error("Failed to sign test message", e);
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_SIGNATURE, e, e.getMessage());
		} catch (InvalidKeyException e) {
			LOG.error("Failed to sign test message", e);
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_INVALID_KEY, e, e.getMessage());
		}
	}


	/**
	 * Resolves the signature algorithm from certType and provider, then delegates to the
	 * name-based overload using the provider's enum name.
	 */
	public static boolean checkSignature(CertificateType certType, PublicKey pub, byte[] data, byte[] signature, CryptoProvider provider) throws CryptoException {
			String signatureAlgorithm = CertUtil.getSignatureAlgorithm(certType, provider);
		return checkSignature(signatureAlgorithm, pub, data, signature, provider.name());
	}
	
	/**
	 * verify returns false for a signature that does not match. It throws SignatureException,
	 * reported as MESSAGE_ID_SIGNATURE, when the signature bytes are malformed, so callers must
	 * handle both outcomes.
	 */
	public static boolean checkSignature(String signatureAlgorithm, PublicKey pub, byte[] data, byte[] signature, String providerName) throws CryptoException {
		try {
			Signature sgn = Signature.getInstance(signatureAlgorithm, providerName);
			sgn.initVerify(pub);
			sgn.update(data);
			return sgn.verify(signature);
		} catch (NoSuchAlgorithmException e) {
			LOG.error("Failed to check test message", e);
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_ALGORITHM, e, e.getMessage());
		} catch (NoSuchProviderException e) {
			LOG.error("Failed to check test message", e);
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_PROVIDER, e, e.getMessage());
        } catch (SignatureException e) {
			LOG.error("Failed to check test message", e);
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_SIGNATURE, e, e.getMessage());
		} catch (InvalidKeyException e) {
			LOG.error("Failed to check test message", e);
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_INVALID_KEY, e, e.getMessage());
		}
	}

	/**
	 * Only the shared trust store is prepared; no client key store is written.
	 */
	public static void createTempNIKeystores(String trustStorePassword) throws CryptoException {
		createTempKeystores(trustStorePassword);
	}

	/**
	 * Order matters. The key directory is created first, and the certificate must then pass the
	 * validity check at the current time and carry SSL key usages. Only after that are the client
	 * store written and the trust store ensured. The result of checkCertificateValidity is not
	 * read, so that check can stop the method only by throwing.
	 */
	public static void createTempNPKeystores(PrivateKey privateKey, X509Certificate certificate, String userKeyStorePassword,
											 String trustStorePassword, String userId) throws CryptoException {
		final String methodName = "createTempNPKeystores";
		LOG.debugMethodStarts(methodName, "UserID: {}.", userId);
		FileUtils.createDir(SecurityConstants.ROOT_KEYSTORE_PATH);
		LOG.debugDuringMethodFlow(methodName, "Checking client key for SSL connection...");
		CryptoFactory.getVerifyService().checkCertificateValidity(certificate, new Date());
		if (!CertUtil.isKeyUsageForSSL(certificate)) {
			LOG.error(" key usage not contains digitalSignature and keyEncipherment usages !");
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_WRONG_KEY_USAGE_SSL);
		}
		LOG.debugDuringMethodFlow(methodName, "Checking client key for SSL connection...Ok");

		// For userId u1 the client store is ROOT_KEYSTORE_PATH/client_u1.jks. The alias joins
		// userId with the hex serial in brackets, so certificates with different serials sit side
		// by side, while a repeated serial replaces the earlier entry.
		String clientKeyStoreFileName = SecurityConstants.ROOT_KEYSTORE_PATH + File.separator
				+ CLIENT_KEYSTORE_PREFIX + userId + JKS_EXT;
		String alias = userId + "-[" + CommonUtils.integerToHex(certificate.getSerialNumber()) + "]";
		addEntry(clientKeyStoreFileName, userKeyStorePassword, SecurityConstants.JAVA_KEY_STORE, SecurityConstants.SUNJCE_PROVIDER,
				alias, certificate, privateKey);
		createTempKeystores(trustStorePassword);
		LOG.debugMethodEnds(methodName);
	}

	/**
	 * An existing trust store file is reused as it is, without checking its password or contents.
	 * Otherwise both certificates are read and the store is built before the file is written, so a
	 * failure there leaves no file, and the next call tries again.
	 */
	private static void createTempKeystores(String trustStorePassword) throws CryptoException {
		String rootTrustStoreFileName = SecurityConstants.ROOT_KEYSTORE_PATH + File.separator + SecurityConstants.TRUST_KEYSTORE_FILE;
		if (FileUtils.isFileExist(rootTrustStoreFileName)) {
			LOG.debug("Trust store file {} already exists, trying to use it", rootTrustStoreFileName);
			return;
		}

		LOG.debug("Trust store file {} doesn't exists, creating new one", rootTrustStoreFileName);
		X509Certificate rootNcaRsaCert = CertUtil.readCertificate(SecurityConstants.ROOT_CERTS_PATH_ON_CLIENT + File.separator + SecurityConstants.NCA_RSA_ROOT_CERT_NAME, SecurityConstants.KALKAN_PROVIDER);
		X509Certificate serverRsaCertificate = CertUtil.readCertificate(SecurityConstants.ROOT_CERTS_PATH_ON_CLIENT
				+ File.separator + SecurityConstants.NCA_RSA_SERVER_CERT_NAME, SecurityConstants.KALKAN_PROVIDER);
		KeyStore trustStore = KeyStoreUtil.createKeyStore(SecurityConstants.JAVA_KEY_STORE, SecurityConstants.SUNJCE_PROVIDER);
		addCertificateToKeyStore(trustStore, rootNcaRsaCert, SecurityConstants.RSA_ROOT_CERT_ALIAS);
		addCertificateToKeyStore(trustStore, serverRsaCertificate, SecurityConstants.RSA_SERVER_CERT_ALIAS);
		KeyStoreUtil.saveKeyStore(trustStore, rootTrustStoreFileName, trustStorePassword);
	}

	/**
	 * Deletes every file in ROOT_KEYSTORE_PATH whose name starts with client_ and ends with .jks,
	 * the pattern createTempNPKeystores uses for per-user stores.
	 */
	public static void deleteTempKeystores() {
		FileFilter filter = new FileFilter() {
			@Override
			public boolean accept(File file) {
				String fileName = file.getName();
				return fileName.startsWith(CLIENT_KEYSTORE_PREFIX) && fileName.endsWith(JKS_EXT);
			}
		};
		FileUtils.removeFiles(SecurityConstants.ROOT_KEYSTORE_PATH, filter);
	}

	/**
	 * Delegates to the GammaKeyStoreImpl singleton for every keyAlgorithm, with no checks of its
	 * own.
	 */
	public static PKCS10RequestDto makeNewCertificateRequest(DigitalSignatureAlgorithm keyAlgorithm,
																KeyPair keyPair, String subjectString,
																PrivateKey privateKeyForSign, X509Certificate certificateForSign) throws CryptoException {
		return GammaKeyStoreImpl.getInstance()
				.makeNewCertificateRequest(keyAlgorithm, keyPair, subjectString, privateKeyForSign, certificateForSign);
	}

	/**
	 * The target file is fixed by provider, alg and serverCert before the certificate is read, so
	 * an unsupported combination fails without I/O. KALKAN accepts ECGOST3410 and RSA, GAMMA94
	 * accepts GOST3410 and RSA, and serverCert picks the RSA server file. The certificate must
	 * come from provider, carry an alg key and, unless serverCert, be a root. Its DER encoding
	 * then replaces the target file, and the returned map has one pair: path to provider name.
	 */
	public static Map<String, String> importTrustCert(String certFilePath, CryptoProvider provider, boolean serverCert, DigitalSignatureAlgorithm alg) throws CryptoException {
		String importedCertFilePath = SecurityConstants.ROOT_CERTS_PATH_ON_CLIENT + File.separator;
		String providerName = provider.name();
		if (CryptoProvider.KALKAN.equals(provider)) {
			if (DigitalSignatureAlgorithm.ECGOST3410.equals(alg)) {
				importedCertFilePath += SecurityConstants.NCA_ECGOST_ROOT_CERT_NAME;
			} else if (DigitalSignatureAlgorithm.RSA.equals(alg)) {
				if (!serverCert) {
					importedCertFilePath += SecurityConstants.NCA_RSA_ROOT_CERT_NAME;
				} else {
					importedCertFilePath += SecurityConstants.NCA_RSA_SERVER_CERT_NAME;
				}
			} else {
				throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_ALGORITHM, alg.name());
			}
		} else if (CryptoProvider.GAMMA94.equals(provider)) {
			if (DigitalSignatureAlgorithm.GOST3410.equals(alg)) {
				importedCertFilePath += SecurityConstants.TCCA_GOST_ROOT_CERT_NAME;
			} else if (DigitalSignatureAlgorithm.RSA.equals(alg)) {
				if (!serverCert) {
					importedCertFilePath += SecurityConstants.TCCA_RSA_ROOT_CERT_NAME;
				} else {
					importedCertFilePath += SecurityConstants.TCCA_RSA_SERVER_CERT_NAME;
				}
			} else {
				throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_ALGORITHM, alg.name());
			}
		} else {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_PROVIDER, providerName);
		}

		LOG.debugDuringMethodFlow("importTrustCert", "Import cert: {}, provider: {}", certFilePath, providerName);
		X509Certificate importedCert = CertUtil.readCertificate(certFilePath, providerName);
		if (importedCert == null) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_SEC_FAILED_CREATE_CERT_FROM_FILE, certFilePath);
		}

		// The provider is derived from the certificate itself, so a certificate belonging to the
		// other provider is refused even though it parsed.
		CryptoProvider importedProvider = CertUtil.getCryptoProvider(importedCert);
		if (!provider.equals(importedProvider)) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_SEC_CERT_ISSUER_MISMATCH, importedProvider.name(), provider.name());
		}
		// keyAlgorithm throws for a key that is not GOST, EC-GOST or RSA, so such a certificate
		// fails here with the unsupported-algorithm message rather than the mismatch one.
		DigitalSignatureAlgorithm importedCertAlg = keyAlgorithm(importedCert.getPublicKey());
		if (importedCertAlg == null || !alg.equals(importedCertAlg)) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_SEC_CERT_ALG_MISMATCH, importedCertAlg != null ? importedCertAlg.toString() : null, alg.toString());
		}
		if (!serverCert && !CertUtil.isRootCertificate(importedCert)) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_SEC_CERT_IS_NOT_ROOT, importedCert.getSubjectDN().getName());
		}
		try {
			FileUtils.saveToFile(importedCert.getEncoded(), importedCertFilePath);
		} catch (IOException e) {
			throw new CryptoException(e.getMessage(), e);
		} catch (CertificateEncodingException e) {
			throw new CryptoException(e.getMessage(), e);
		}
		Map<String, String> result = new HashMap<String, String>(1);
		result.put(importedCertFilePath, providerName);
		return result;
	}


    /**
     * Load failures are logged and turned into null, and so is an empty store, so callers cannot
     * tell a bad path or password from no match.
     */
    public static KeyStoreEntry findKeyEntryByAlgAndSubjectPart(String keyStorePath, String keyStorePsw, String keyStoreType,
                                                                String algorithm, CryptoProvider provider,
                                                                X509NameEnum name, String subjectPartValue) {
		KeyStoreDTO keyStoreDTO;
        try {
            keyStoreDTO = loadKeyStore(keyStorePath, keyStorePsw, keyStoreType, provider.name());
        } catch (CryptoException e) {
            LOG.error(e.getMessage());
            return null;
        }
        if ((keyStoreDTO == null) || (keyStoreDTO.getEntries() == null) || keyStoreDTO.getEntries().isEmpty()) {
            return null;
        }
        return findKeyEntryByAlgAndSubjectPart(keyStoreDTO, algorithm, provider, name, subjectPartValue);
    }

    /**
     * Same selection as findEntryByAlgorithm: roots are skipped and the latest expiry wins, ties
     * keeping the earlier entry. In addition, the certificate's provider must equal provider. The
     * subject part named by name is compared ignoring case, and if getSubjectPart returns null,
     * equalsIgnoreCase gives false and the entry is skipped. subjectPartValue must be non-null.
     */
    private static KeyStoreEntry findKeyEntryByAlgAndSubjectPart(KeyStoreDTO keyStoreDTO, String algorithm,
                                                                 CryptoProvider provider, X509NameEnum name, String subjectPartValue) {
        final String methodName = "findKeyEntryByAlgAndSubjectPart";
        LOG.debugDuringMethodFlow(methodName, "Finding key store entry by alg and subject part. Algorithm: {}, subject part type: {}, subject part value: {}, provider: {}",
                algorithm, name.toString(), subjectPartValue, provider);
        List<KeyStoreEntry> entries = keyStoreDTO.getEntries();
        KeyStoreEntry lastFound = null;
        String subjectFromCertName;
        for (KeyStoreEntry entry : entries) {
            LOG.trace(" Analysing entry: type {}, algorithm {}", entry.getType().toString(), entry.getAlgorithm());
            if ((algorithm.equalsIgnoreCase(entry.getAlgorithm()) || algorithm.equals(entry.getAlgorithmOID()))) {
                if (entry.isRootCertificate()) {
                    continue;
                }
                X509Certificate x509Certificate = entry.getCertificate();

                CryptoProvider providerFromCert = null;
                try {
                    // An entry whose provider cannot be determined is skipped with a warning
                    // instead of failing the whole search.
                    providerFromCert = CertUtil.getCryptoProvider(x509Certificate);
                } catch (CryptoException e) {
                    LOG.warn(e.getMessage());
                    continue;
                }

                if (!provider.equals(providerFromCert)) {
                    continue;
                }

                subjectFromCertName = CertUtil.getSubjectPart(x509Certificate.getSubjectDN().getName(), name);
                if (subjectPartValue.equalsIgnoreCase(subjectFromCertName)) {
                    if (lastFound == null || lastFound.getCertificate().getNotAfter().before(x509Certificate.getNotAfter())) {
                        lastFound = entry;
                        LOG.trace("  Entry's certificate not after date is {}",lastFound.getCertificate().getNotAfter());
                    }
                }
            }
        }
        if (lastFound != null) {
            LOG.trace("Found key store entry certificate's not after date: {}",lastFound.getCertificate().getNotAfter());
        }  else {
            LOG.debugDuringMethodFlow(methodName, "Key store entry with specified parameters not found !");
        }
        return lastFound;
    }

	/**
	 * Searching entry for certificate with specified DN
	 * @param dn -- searched certificate subject name
	 */
 public static KeyStoreEntry findKeyEntryByAlgAndDN(String keyStorePath, String keyStorePsw, String dn,
													DigitalSignatureAlgorithm alg,
													CryptoProvider provider){
        // Always opens the file as PKCS12 with the provider's name, and unlike the other searches
        // it does not skip root certificates. Any CryptoException, whether from loading or from
        // matching, is logged and gives null.
        try{

            final String methodName = "findKeyEntryByAlgAndDN";
            LOG.debugMethodStarts(methodName, "");
            LOG.debug(" DN: {}",dn);
            LOG.debug(" keyStorePath: {}",keyStorePath);
            LOG.debug(" Alg.: {}, Issuer: {}",alg,provider);

            String provName = provider.name();
            LOG.debugDuringMethodFlow(methodName, "Using provider: {}", provName);
            KeyStoreDTO keyStoreDTO = loadKeyStore(keyStorePath, keyStorePsw, SecurityConstants.PKCS12_KEY_STORE, provName);


            List<KeyStoreEntry> entries = keyStoreDTO.getEntries();
            KeyStoreEntry lastFound = null;
            // The enum's toString must equal the entry's algorithm name ignoring case, or its OID
            // exactly, for the entry to be considered.
            String algorithm = alg.toString();
            for (KeyStoreEntry entry : entries) {
                LOG.trace(" Analysing entry: type {}, algorithm {}", entry.getType().toString(), entry.getAlgorithm());
                if (algorithm.equalsIgnoreCase(entry.getAlgorithm()) || algorithm.equals(entry.getAlgorithmOID())){
                    X509Certificate x509Certificate = entry.getCertificate();

                    CryptoProvider providerFromCert = null;
                    try {
                        providerFromCert = CertUtil.getCryptoProvider(x509Certificate);
                    } catch (CryptoException e) {
                        LOG.warn(e.getMessage());
                        continue;
                    }

                    if (!provider.equals(providerFromCert)) {
                        continue;
                    }

                    String subjectFromCertName = x509Certificate.getSubjectDN().getName();
                    // Subject match is decided by CertUtil.isSubjectNamesEquals rather than plain
                    // string equality. Among matches, the latest expiry wins and ties keep the
                    // earlier entry.
                    if (CertUtil.isSubjectNamesEquals(dn, subjectFromCertName)) {
                        if (lastFound == null || lastFound.getCertificate().getNotAfter().before(x509Certificate.getNotAfter())) {
                            lastFound = entry;
                            LOG.trace("  Entry's certificate not after date is {}",lastFound.getCertificate().getNotAfter());
                        }
                    }
                }

            }
            if (lastFound != null){
                LOG.debugDuringMethodFlow(methodName, "Key store entry found. Certificate s/n={}",CommonUtils.integerToHex(lastFound.getCertificate().getSerialNumber()));
                LOG.trace("Found key store entry certificate's not after date: {}",lastFound.getCertificate().getNotAfter());
            }  else {
                LOG.debugDuringMethodFlow(methodName, "Key store entry with specified parameters not found !");
            }
            LOG.debugMethodEnds(methodName);
            return lastFound;

        } catch (CryptoException e){
            LOG.error(e.getMessage(), e);
            return null;
        }
    }

	/**
	 * Suffix tests are case-sensitive and run in order: PKCS12, then the PKCS7 or trusted-certs
	 * extension, then MGD. A path matching none returns null, and a null path throws
	 * NullPointerException.
	 */
	public static String getStoreType(String pathToCertFile) {
		if (pathToCertFile.endsWith(SecurityConstants.PKCS12_EXTENSION_WITH_DOT)) {
			return SecurityConstants.PKCS12_KEY_STORE;
		} else if (pathToCertFile.endsWith(SecurityConstants.PKCS7_EXTENSION_WITH_DOT) || pathToCertFile.endsWith(SecurityConstants.TRUSTED_CERTS_FILE_EXT)) {
			return SecurityConstants.P7B_CERT_STORE;
		} else if (pathToCertFile.endsWith(SecurityConstants.MGD_BIN)) {
			return SecurityConstants.MGD_STORE;
		}
		return null;
	}

	/**
	 * Re-reads the configuration on each call; nothing is cached.
	 */
	public static List<StorageType> getAvailableStorageTypes(){
		return readStorageTypesFromConfig();
	}

	public static List<StorageType> getPluggedinStorageTypes(){
		// The result holds the configured file stores and the tokens that are plugged in.
		List<StorageType> result = new ArrayList<StorageType>();
		List<StorageType> allTypes = readStorageTypesFromConfig();
		for (StorageType storageType : allTypes) {
			if (storageType.isToken()) {
				try {
					// A token type is kept only when TokenLoader finds at least one token; a
					// CryptoException while probing drops that type silently.
					if (!TokenLoader.load(storageType.getName()).isEmpty()) {
						result.add(storageType);
					}
				} catch (CryptoException ignore ) {
				}
			} else {
				result.add(storageType);
			}
		}

		return result;
	}

    /**
     * Produces one StorageType per configured name, in configuration order, with no deduplication.
     */
    public static List<StorageType> readStorageTypesFromConfig() {
        List<StorageType> result = new ArrayList<StorageType>();

		for (String storage : VerifyXmlConfig.getSupportedStorages()) {
			// The token flag comes from Storage for the names it knows; any other configured
			// storage is treated as a token.
			Storage known = Storage.get(storage);
			boolean isToken = known == null || known.isToken();
			result.add(new StorageType(storage, isToken));
		}
        return result;
    }

	/**
	 * Returns null when nothing was loaded; otherwise it searches the loaded entries.
	 */
	public static KeyStoreEntry findRootCertificateEntry(String fileName, String password,
														 String keyStoreType, String providerName, String algorithm) throws CryptoException {
		KeyStoreDTO keyStoreDTO = loadKeyStore(fileName, password, keyStoreType, providerName);
		if (keyStoreDTO == null || keyStoreDTO.getEntries() == null) {
			return null;
		}
		return findRootCertificateEntry(keyStoreDTO, algorithm);
	}

	/**
	 * Only trusted-certificate entries of the given algorithm that are roots count. The first such
	 * entry in list order is returned, not the latest-expiring one as in the other searches.
	 */
	private static KeyStoreEntry findRootCertificateEntry(KeyStoreDTO keyStoreDTO, String algorithm) {
		List<KeyStoreEntry> entries = keyStoreDTO.getEntries();
		for (KeyStoreEntry entry : entries) {
			if (KeyStoreType.TRUST_CERTIFICATE.equals(entry.getType())) {
				if (algorithm.equalsIgnoreCase(entry.getAlgorithm()) || algorithm.equals(entry.getAlgorithmOID())) {
					if (entry.isRootCertificate()) {
						return entry;
					}
				}
			}
		}
		return null;
	}

}
