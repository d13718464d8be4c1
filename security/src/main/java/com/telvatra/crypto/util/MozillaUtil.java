/*
 * Installs, lists and removes certificates in a Firefox certificate database through the Mozilla
 * JSS CryptoManager. Every entry point first calls CryptoManager.initialize with the given
 * directory and treats AlreadyInitializedException as success, so once the manager is initialized,
 * later calls reuse it whatever directory they pass. Each entry point then reads the permanent
 * certificates with getPermCerts and matches them by serial number or by the alias string that
 * CertUtil.getCertInfo(cert, false) builds. Failures are logged and rethrown as CryptoException
 * with a message id from CryptoExceptionKeyHolder.
 */
package com.telvatra.crypto.util;

import com.telvatra.crypto.CryptoProvider;
import com.telvatra.log.Logger;
import com.telvatra.utils.exception.CryptoException;
import com.telvatra.utils.exception.CryptoExceptionKeyHolder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.jss.CertDatabaseException;
import org.mozilla.jss.CryptoManager;
import org.mozilla.jss.KeyDatabaseException;
import org.mozilla.jss.crypto.AlreadyInitializedException;
import org.mozilla.jss.crypto.CryptoStore;
import org.mozilla.jss.crypto.CryptoToken;
import org.mozilla.jss.crypto.InternalCertificate;
import org.mozilla.jss.crypto.TokenException;

public class MozillaUtil {
	private static final Logger LOG = Logger.getLogger(MozillaUtil.class);

	private static final String SYSTEM_APPDATA = "APPDATA";

	private static final String MOZILLA = "Mozilla";

	private static final String FIREFOX = "Firefox";

	private static final String FIREFOX_PROFILE_FILE = "profiles.ini";

	private static final String FIREFOX_PROFILE = "Profile";

	private static final String FIREFOX_DEFAULT_PROFILE = "Default";

	private static final String PATH = "Path";

	private static final String IS_RELATIVE = "IsRelative";

	/**
	 * Imports cert as a CA certificate only when no permanent certificate has the same serial
	 * number; matching is on serial alone, so an existing entry with an equal serial from any
	 * issuer counts as present and nothing is imported.
	 */
	static void installRootCertificateFF(X509Certificate cert, String ksDir) throws CryptoException {

		try {
			CryptoManager.initialize(ksDir);
		} catch (KeyDatabaseException ex) {
			LOG.error(ex.getMessage(), ex);
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_KEY_STORE, ex, ex.getMessage());
		} catch (CertDatabaseException ex) {
			LOG.error(ex.getMessage(), ex);
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE, ex, ex.getMessage());
		} catch (GeneralSecurityException ex) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE, ex, ex.getMessage());
		} catch (AlreadyInitializedException ex) {
			LOG.debug("FireFox crypto manager already initialized");
		}

		try {

			CryptoManager cm = CryptoManager.getInstance();
			org.mozilla.jss.crypto.X509Certificate[] certs = cm.getPermCerts();
			boolean exist = false;
			for (org.mozilla.jss.crypto.X509Certificate certificate : certs) {
				if (certificate.getSerialNumber().equals(cert.getSerialNumber())) {
					exist = true;
					break;
				}

			}

			if (!exist) {
				LOG.debug("Add certificate serialNumber" + cert.getSerialNumber() + "to firefox key store...");
				// importCACertPackage receives the DER encoding from getEncoded;
				// CertificateEncodingException from that call is wrapped below.
				cm.importCACertPackage(cert.getEncoded());
				LOG.debug("Add certificate serialNumber" + cert.getSerialNumber() + "to firefox key store...ok");
			}

		} catch (org.mozilla.jss.NotInitializedException ex) {
			LOG.error(ex.getMessage(), ex);
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_MOZILLA_ERROR, ex, ex.getMessage());
		} catch (CertificateEncodingException ex) {
			LOG.error(ex.getMessage(), ex);
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_MOZILLA_ERROR, ex, ex.getMessage());
		} catch (TokenException ex) {
			LOG.error(ex.getMessage(), ex);
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_MOZILLA_ERROR, ex, ex.getMessage());
		}
	}

	/**
	 * Replaces a user certificate: deletes the first stored certificate whose alias equals the new
	 * one, then imports the private key, then the certificate under that alias and makes it
	 * permanent.
	 */
	static void installUserCert(X509Certificate cert, PrivateKey privateKey, String ffProfileDir) throws CryptoException {
		LOG.debug("Installing to Firefox");

		LOG.debug("FireFox crypto manager load...");

		try {
			CryptoManager.initialize(ffProfileDir);
			LOG.debug("FireFox crypto manager load...ok");

		} catch (AlreadyInitializedException e) {
			LOG.debug("FireFox crypto manager already initialized");
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_MOZILLA_ERROR, e, e.getMessage());
		}

		try {
			CryptoManager cm = CryptoManager.getInstance();
			CryptoToken token = cm.getInternalKeyStorageToken();
			// Makes the internal key storage token current for this thread, so the store and
			// import calls below act on that token.
			cm.setThreadToken(token);
			CryptoStore store = token.getCryptoStore();

			// This alias is both the match key for removing an older copy and the nickname given
			// to the imported certificate.
			String personalAlias = CertUtil.getCertInfo(cert, false);

			// извлекаем все сертификаты
			boolean certExists = false;
			org.mozilla.jss.crypto.X509Certificate certs[] = cm.getPermCerts();
			if (certs != null) {
				for (org.mozilla.jss.crypto.X509Certificate certificate : certs) {
					// Each stored certificate is re-parsed into a java.security certificate so its
					// alias is computed by the same CertUtil routine as personalAlias.
					CertificateFactory certFactory = CertificateFactory.getInstance(SecurityConstants.X509_CERTIFICATE);
					InputStream in = new ByteArrayInputStream(certificate.getEncoded());
					X509Certificate x509Cert = (X509Certificate) certFactory.generateCertificate(in);

					if (x509Cert != null) {
						String x509CertAlias = CertUtil.getCertInfo(x509Cert, false);
						// Each certificate is matched on its own alias.
						certExists = personalAlias.equals(x509CertAlias);
					}

					// есть такой сертификат в хранилище, пробуем удалить его
					if (certExists) {
						try {
							LOG.debug("Found certificate in store. Try delete certificate...");
							store.deleteCert(certificate);
							LOG.debug("Found certificate in store. Try delete certificate...ok");
							// Stops after the first successful delete, so at most one matching
							// entry is removed per call.
							break;
						} catch (Exception e) {
							// A failed delete is logged and the loop continues with the next
							// certificate.
							LOG.error("Failed ot delete existed certificate", e);
						}
					}
				}
			}

			// импортируем новый сертификат
			LOG.debug("Install certificate...");

			LOG.debug("Import private key...");
			// The key goes in before the certificate and is always declared as RSA; privateKey
			// must return a non-null encoding or the Throwable handler below wraps the failure.
			store.importPrivateKey(privateKey.getEncoded(), org.mozilla.jss.crypto.PrivateKey.Type.RSA);
			LOG.debug("Import private key...ok");

			// importCertPackage creates the certificate under personalAlias; importCertToPerm then
			// stores it permanently under the same alias.
			org.mozilla.jss.crypto.X509Certificate certX509 = cm.importCertPackage(cert.getEncoded(), personalAlias);
			LOG.debug("Create mozilla X509Certificate - " + certX509.getSubjectDN());

			InternalCertificate intCert = cm.importCertToPerm(certX509, personalAlias);
			LOG.debug("Create mozilla InternalCertificate - " + intCert.getSubjectDN());
			LOG.debug("Install certificate...ok");
		} catch (Throwable e) {
			LOG.error(e.getMessage(), e);
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_MOZILLA_ERROR, e, e.getMessage());
		}
	}

	/**
	 * certSerial is compared with the decimal form of the serial number, for example "255" rather
	 * than "ff".
	 */
	static void deleteCertBySerial(String certSerial, String ffProfileDir) throws CryptoException {
		deleteCert(certSerial, true, ffProfileDir);
	}

	static void deleteCertByAlias(String certAlias, String ffProfileDir) throws CryptoException {
		deleteCert(certAlias, false, ffProfileDir);
	}

	/**
	 * isSerial selects the matching mode; only the first match is deleted, and finding none is
	 * silent, not an error.
	 */
	static void deleteCert(String certID, boolean isSerial, String ffProfileDir) throws CryptoException {
		try {
			LOG.debug("Delete certificate " + certID + " from Firefox");

			LOG.debug("FireFox crypto manager load...");

			CryptoManager.initialize(ffProfileDir);

			LOG.debug("FireFox crypto manager load...ok");

		} catch (AlreadyInitializedException e) {
			LOG.debug("FireFox crypto manager already initialized");
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_MOZILLA_ERROR, e, e.getMessage());
		}
		try {
			CryptoManager cm = CryptoManager.getInstance();
			CryptoToken internalToken = cm.getInternalKeyStorageToken();
			cm.setThreadToken(internalToken);
			CryptoStore cs = internalToken.getCryptoStore();
			org.mozilla.jss.crypto.X509Certificate certs[] = cm.getPermCerts();
			if (certs != null) {
				org.mozilla.jss.crypto.X509Certificate certToDelete = null;
				for (org.mozilla.jss.crypto.X509Certificate cert : certs) {
					if (isSerial) {// ищем по серийному номеру
						// The cast assumes every permanent certificate is an InternalCertificate;
						// a ClassCastException is wrapped by the Throwable handler.
						InternalCertificate ic = (InternalCertificate) cert;
						// Serial mode considers only certificates whose SSL trust is USER; others
						// are skipped even when their serial matches.
						if (ic.getSSLTrust() == InternalCertificate.USER) {
							// BigInteger.toString gives base 10, so serial 255 yields "255" and
							// only that string matches.
							String serial = cert.getSerialNumber().toString();
							LOG.debug("serial: " + serial);
							if (serial.equals(certID)) {
								certToDelete = cert;
								break;
							}
						}
					} else {
						// ищем по алиасу
						InputStream in = new ByteArrayInputStream(cert.getEncoded());
						// Alias mode parses with the GAMMA94 provider first and retries with
						// KALKAN if readCertificate throws CryptoException; a failure of the
						// second attempt ends the search through the outer handler.
						CryptoProvider provider = CryptoProvider.GAMMA94;
						X509Certificate x509Cert;
						try {
							x509Cert = CertUtil.readCertificate(in, provider.name());
						} catch (CryptoException ex) {
							provider = CryptoProvider.KALKAN;
							in = new ByteArrayInputStream(cert.getEncoded());
							x509Cert = CertUtil.readCertificate(in, provider.name());
						}
						String x509CertAlias = CertUtil.getCertInfo(x509Cert, false);
						if (certID.equals(x509CertAlias)) {
							certToDelete = cert;
							break;
						}
					}
				}
				// Deleting outside the loop keeps the search separate from the removal and removes
				// exactly one entry.
				if (certToDelete != null) {
					LOG.debug("Found certificate in store. Try delete certificate...");
					cs.deleteCert(certToDelete);
					LOG.debug("Found certificate in store. Try delete certificate...ok");
				}
			}
		} catch (Throwable e) {
			LOG.error(e.getMessage(), e);
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_MOZILLA_ERROR, e, e.getMessage());
		}

	}

	/**
	 * Returns what CertManager.verifyAndAddCert adds for each permanent certificate with USER SSL
	 * trust; the list is empty when none qualify.
	 */
	static List<String> getAllCerts(String ffProfileDir) throws CryptoException {
		LOG.debug("Get certificates from Firefox");

		try {
			CryptoManager.initialize(ffProfileDir);
		} catch (AlreadyInitializedException e) {
			LOG.debug("FireFox crypto manager already initialized");
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_MOZILLA_ERROR, e, e.getMessage());
		}

		List<String> result = new ArrayList<String>();
		try {
			CryptoManager cm = CryptoManager.getInstance();
			org.mozilla.jss.crypto.X509Certificate certs[] = cm.getPermCerts();
			for (org.mozilla.jss.crypto.X509Certificate cert : certs) {
				InternalCertificate ic = (InternalCertificate) cert;
				if (ic.getSSLTrust() == InternalCertificate.USER) {
					// Each certificate is re-encoded through a standard CertificateFactory so
					// verifyAndAddCert receives a java.security X509Certificate.
					CertificateFactory certFactory = CertificateFactory.getInstance(SecurityConstants.X509_CERTIFICATE);
					InputStream in = new ByteArrayInputStream(cert.getEncoded());
					X509Certificate certificate = (X509Certificate) certFactory.generateCertificate(in);
					// verifyAndAddCert decides whether and what to add, filling result in place.
					CertManager.verifyAndAddCert(result, certificate);
				}
			}
			return result;
		} catch (Throwable e) {
			LOG.error(e.getMessage(), e);
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_MOZILLA_ERROR, e, e.getMessage());
		}
	}
}
