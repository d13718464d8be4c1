/*
 * Manages certificate revocation lists for the GAMMA94 provider by fetching them from an LDAP
 * directory and storing wrapped copies in the shared CRLCache. The configuration chooses whether
 * the fetch goes through the servlet delegate or through LdapUtils.searchCRLInLdap. Each wrapper
 * is stored under one of two cache keys, one for RSA-signed lists and one for GOST-signed lists,
 * and is also dumped to files. updateAllCRLs refreshes every list it finds, while updateServiceCRL
 * refreshes only the slot for one algorithm, based on isCrlUpdated. CRLs can also be rebuilt with
 * the gamma94 X509V2CRLGenerator, either to merge a base and delta list or to add a revoked
 * certificate; prepareGenerator copies the source header and generate signs the result.
 */
package com.telvatra.crypto.impl.gamma94;

import com.telvatra.crypto.CertificateType;
import com.telvatra.crypto.CryptoFactory;
import com.telvatra.crypto.CryptoProvider;
import com.telvatra.crypto.DigitalSignatureAlgorithm;
import com.telvatra.crypto.api.LdapServletDelegate;
import com.telvatra.crypto.config.VerifyXmlConfig;
import com.telvatra.crypto.impl.AbstractCrlService;
import com.telvatra.crypto.impl.CRLCache;
import com.telvatra.crypto.model.CRLWrapper;
import com.telvatra.crypto.model.RootCertificateDTO;
import com.telvatra.crypto.util.CertUtil;
import com.telvatra.crypto.util.KeyStoreUtil;
import com.telvatra.crypto.util.SecurityConstants;
import com.telvatra.log.Logger;
import com.telvatra.utils.DateUtils;
import com.telvatra.utils.StringUtils;
import com.telvatra.utils.exception.CryptoException;
import com.telvatra.utils.exception.CryptoExceptionKeyHolder;
import com.telvatra.utils.ldap.LdapUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import kz.gamma.gost94.asn1.DERIA5String;
import kz.gamma.gost94.asn1.DERInteger;
import kz.gamma.gost94.asn1.x509.CRLDistPoint;
import kz.gamma.gost94.asn1.x509.DistributionPoint;
import kz.gamma.gost94.asn1.x509.GeneralNames;
import kz.gamma.gost94.asn1.x509.X509Extensions;
import kz.gamma.gost94.x509.X509V2CRLGenerator;
import kz.gamma.gost94.x509.extension.AuthorityKeyIdentifierStructure;
import kz.gamma.gost94.x509.extension.X509ExtensionUtil;

public class CrlServiceImpl extends AbstractCrlService {
	private static final Logger LOG = Logger.getLogger(CrlServiceImpl.class);

	/**
	 * Cache keys; getId maps the RSA flag to one of these two, so each algorithm has its own slot
	 * in CRLCache.
	 */
	private static final String TCCA_GOST = "TCCA_GOST";
	private static final String TCCA_RSA = "TCCA_RSA";

	/**
	 * Decodes a CRL distribution points extension value and returns one string per distribution
	 * point. A decoding IOException is only logged and yields an empty list. A point whose name is
	 * not a GeneralNames holding an IA5 string fails with a ClassCastException.
	 */
	@Override
	public List<String> parseCRLUrlsExtension(byte[] crlExtensionBytes) {
		List<String> result = new ArrayList<String>();
		CRLDistPoint crldp = null;
		try {
			crldp = CRLDistPoint.getInstance(X509ExtensionUtil.fromExtensionValue(crlExtensionBytes));
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
		}
		if (crldp != null) {
			DistributionPoint dps[] = crldp.getDistributionPoints();
			if (dps != null) {
				for (DistributionPoint dp : dps) {
					// Only the first general name of each point is read, so a point listing
					// several URLs contributes one.
					String url = (((DERIA5String)((GeneralNames)dp.getDistributionPoint().getName()).getNames()[0].getName()).getString());
					result.add(url);
				}
			}
		}		
		return result;
	}

    /**
     * Reloads every CRL under the configured DN and returns their wrappers, or an empty list when
     * no DN is configured. A wrapper is added to the list once per entry it holds. Each CRL is
     * cached and dumped under the key for its own signature algorithm, so a later CRL of the same
     * algorithm overwrites an earlier one in that slot.
     */
    @Override
	public List<CRLWrapper> updateAllCRLs() throws CryptoException {
		List<CRLWrapper> list = new ArrayList<CRLWrapper>();
		String ldapDN = service.getConfig().getCrlLdapDn();
		if (ldapDN != null) {
			List<X509CRL> crls;
			if (service.getConfig().isLdapCertex()) {
				crls = searchCRLInLdapCertex(ldapDN);
			} else {
				crls = getCRLFromLdap(ldapDN);
			}
			LOG.debug("updateAllCRLs num of crls: " + crls.size());
			CRLWrapper wrapper = null;
			boolean isRsaSigned = true;
			for (X509CRL crl : crls) {
				wrapper = CRLWrapper.getInstance(crl);
				for (CRLWrapper.CRLEntry entry : wrapper.getEntries()) {
					LOG.debug("crl.getIssuerX500Principal().getName(): " + crl.getIssuerX500Principal().getName());
					LOG.debug("crl.getSigAlgName(): " + crl.getSigAlgName());
					LOG.debug("crl.getSigAlgOID(): " + crl.getSigAlgOID());
					LOG.debug("wrapper.getSigAlg(): " + entry.getSigAlg());
					LOG.debug("wrapper expire date: " + CertUtil.getCertificateExpireDate(entry.getIssuerCertificate()));
					LOG.debug("wrapper.getProvider(): " + entry.getProvider());
					list.add(wrapper);
				}
				// The value left after the loop belongs to the last CRL and decides which store
				// file the single-CRL branch below uses.
				isRsaSigned = DigitalSignatureAlgorithm.RSA.equals(KeyStoreUtil.getAlgorithm(crl.getSigAlgName()));
				CRLCache.getInstance().put(getId(isRsaSigned), wrapper);
				CRLCache.getInstance().dumpToFile(wrapper, service);
			}
			// With exactly one CRL, the same wrapper is also cached under the other algorithm's
			// key, so lookups for either algorithm find it. For an RSA-signed CRL the GOST file
			// path is used with prepareUrl flag false; otherwise the RSA path is used with flag
			// true.
			if (crls.size() == 1) {
				//update main certificate store CRL
				final String filePath;
				if (isRsaSigned) {
					filePath = AbstractCrlService.prepareUrl(service.getConfig().getGostCrlFilePath(),
							false);
				} else {
					filePath = AbstractCrlService.prepareUrl(service.getConfig().getRsaCrlFilePath(),
							true);
				}
				if (wrapper != null) {
					for (CRLWrapper.CRLEntry entry : wrapper.getEntries()) {
						CRLCache.getInstance().put(getId(!isRsaSigned), wrapper);
						// A blank or empty path skips the dump and only logs a warning, once per
						// entry.
						if (!StringUtils.isEmptyStringTrim(filePath)) {
							CRLCache.getInstance().dumpToFile(entry.getCrl(), filePath);
						} else {
							LOG.warn("CRL file path to dump not configured for " + service.getProvider() + " RSA (true), GOST (false): " + isRsaSigned);
						}
					}
				}
			}
		}
		return list;
	}

	/**
	 * Returns whatever CRLCache.get yields for the algorithm's key, and logs only when that is
	 * non-null.
	 */
	@Override
	protected CRLWrapper getCRLFromCache(boolean isSignRSA)
			throws CryptoException {
		CRLWrapper result = CRLCache.getInstance().get(
                getId(isSignRSA), service, isSignRSA);
		if (result != null) {
			LOG.debug("getCRLFromCache. CRL found in cache.");
		}
		return result;
	}

	@Override
	protected void putCRLToCache(boolean isSignRSA, CRLWrapper crl) throws CryptoException {
		CRLCache.getInstance().put(getId(isSignRSA), crl);
	}

	/**
	 * Fetches CRLs from LDAP and refreshes the cache slot for one algorithm. Returns null when no
	 * DN is configured, when no fetched CRL matches the algorithm, or when isCrlUpdated returns
	 * false for every cached entry. Otherwise it returns the new wrapper built from the LDAP copy.
	 */
	@Override
	protected CRLWrapper updateServiceCRL(boolean isSignRSA) throws CryptoException {
		String ldapDN = super.service.getConfig().getCrlLdapDn();
		CRLWrapper result = null;
		if (ldapDN != null) {
			List<X509CRL> crls;
			if (service.getConfig().isLdapCertex()) {
				crls = searchCRLInLdapCertex(ldapDN);
			} else {
				crls = getCRLFromLdap(ldapDN);
			}
			X509CRL curCRL = null;
			String crlCacheKey = getId(isSignRSA);
			for (X509CRL crl : crls) {
				// The first CRL of the asked algorithm is taken: for RSA one whose signature OID is
				// RSA, for GOST one whose signature OID is not.
				if (isSignRSA == KeyStoreUtil.isRSAKeyAlgorithm(crl.getSigAlgOID())) {
					curCRL = crl;
					break;
				}
			}
			if (curCRL != null) {
				LOG.debug("getCRLFromLdap. CRL found");
				CRLWrapper crlFromCache = CRLCache.getInstance().get(
						crlCacheKey, super.service, isSignRSA);
				if (crlFromCache == null) {
					// nothing cached yet, store the CRL found in LDAP
					result = CRLWrapper.getInstance(curCRL);
					CRLCache.getInstance().put(crlCacheKey, result);
					CRLCache.getInstance().dumpToFile(result, service);
					return result;
				}
				// Any cached entry for which isCrlUpdated is true causes the LDAP CRL to be
				// wrapped, cached and dumped again. With several such entries this work repeats,
				// and the last wrapper is returned.
				for (CRLWrapper.CRLEntry entry : crlFromCache.getEntries()) {
					if (null != crlFromCache && !isCrlUpdated(entry.getCrl(), curCRL)) {
						continue;
					}
					result = CRLWrapper.getInstance(curCRL);
					CRLCache.getInstance().put(crlCacheKey, result);
					CRLCache.getInstance().dumpToFile(result, service);
				}
			}
			return result;
		}
		return result;
	}

	/**
	 * Builds one CRL from the entries of the base CRL and the delta, using the base CRL's header
	 * and keeping its next update. Any failure is logged and rethrown as a CryptoException with
	 * the certificate message id.
	 */
	@Override
	protected X509CRL concatCrls(X509CRL crl,
			X509CRL deltaCrl) throws CryptoException {
		try {
			X509V2CRLGenerator generator = prepareGenerator(crl, false);
			generator.addCRL(crl);
			generator.addCRL(deltaCrl);
			return generate(generator, crl.getSigAlgName());
		} catch (Exception ex) {
			LOG.error("Failed to concatinate two crl files", ex);
			throw new CryptoException(
					CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE, ex,
					ex.getMessage());

		}
	}

    /**
     * Copies the CRL's entries into a new generator and adds the certificate's serial number as
     * revoked now, with an unspecified reason. When updateNextUpdate is true the next update
     * becomes tomorrow; otherwise the source value is kept. A CRL the generator cannot read raises
     * a CryptoException with the CRL-read id and no cause attached.
     */
    @Override
	public X509CRL addCertificateToCRL(X509Certificate cert,
			X509CRL crl, boolean updateNextUpdate) throws CryptoException {
		X509V2CRLGenerator generator = prepareGenerator(crl, updateNextUpdate);
		try {
			generator.addCRL(crl);
		} catch (CRLException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CRL_READ);
		}
		generator.addCRLEntry(cert.getSerialNumber(), DateUtils.now(),
				CRL_REASON_UNSPECIFIED);
		return generate(generator, crl.getSigAlgName());
	}

	/**
	 * Starts a generator carrying the source CRL's issuer, this-update time and signature
	 * algorithm. It also adds a non-critical authority key identifier built from the root
	 * certificate that CertUtil finds for the CRL's authority id.
	 */
	private X509V2CRLGenerator prepareGenerator(X509CRL crl, boolean updateNextUpdate)
			throws CryptoException {
		X509V2CRLGenerator generator = new X509V2CRLGenerator();
		generator.setIssuerDN(crl.getIssuerX500Principal());
		generator.setThisUpdate(crl.getThisUpdate());
		generator.setNextUpdate(updateNextUpdate ? DateUtils.tomorrow() : crl.getNextUpdate());
		generator.setSignatureAlgorithm(crl.getSigAlgName());
		RootCertificateDTO dto = CertUtil.getRootDTOByAuthorityId(crl);
		try {
			byte[] crlNumber = crl.getExtensionValue(X509Extensions.CRLNumber
					.getId());
			AuthorityKeyIdentifierStructure struct = new AuthorityKeyIdentifierStructure(dto.getRootCertificate());
			generator.addExtension(X509Extensions.AuthorityKeyIdentifier, 
					false, struct);
			// The new CRL gets the number after the source CRL's, and none if the source has none.
			if (crlNumber != null) {
				// The extension value is unwrapped into a DERInteger before one is added; for
				// example, a source number of 41 gives the new CRL number 42.
				generator.addExtension(X509Extensions.CRLNumber, false,
						new DERInteger(((DERInteger) X509ExtensionUtil.fromExtensionValue(crlNumber)).getValue().add(BigInteger.ONE)));
			}
		} catch (CertificateParsingException | IOException ex) {
			LOG.error("Failed to concatinate two crl files", ex);
			throw new CryptoException(
					CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE, ex,
					ex.getMessage());
		} 
		return generator;
	}

	/**
	 * Signs the generator's content with the private key of a pair from
	 * KeyStoreUtil.generateKeyPair under GAMMA94, using RSA or GOST as the algorithm name
	 * indicates. Each checked failure is logged and mapped to a CryptoException whose message id
	 * matches its kind: CRL, missing algorithm, invalid key or signature.
	 */
	private X509CRL generate(X509V2CRLGenerator generator, String algName) throws CryptoException {
		try {
			boolean isRsaSigned = KeyStoreUtil.isRSAKeyAlgorithm(algName);
			KeyPair pair = KeyStoreUtil.generateKeyPair(isRsaSigned ? 
					CertificateType.RSA 
					: CertificateType.GOST, CryptoProvider.GAMMA94);
			return generator.generate(pair.getPrivate());
		} catch (CRLException ex) {
			LOG.error("Failed to concatinate two crl files", ex);
			throw new CryptoException(
					CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE, ex,
					ex.getMessage());
		} catch (NoSuchAlgorithmException ex) {
			LOG.error("Failed to concatinate two crl files", ex);
			throw new CryptoException(
					CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_ALGORITHM, ex,
					ex.getMessage());
		} catch (InvalidKeyException ex) {
			LOG.error("Failed to concatinate two crl files", ex);
			throw new CryptoException(
					CryptoExceptionKeyHolder.MESSAGE_ID_INVALID_KEY, ex,
					ex.getMessage());
		} catch (SignatureException ex) {
			LOG.error("Failed to concatinate two crl files", ex);
			throw new CryptoException(
					CryptoExceptionKeyHolder.MESSAGE_ID_SIGNATURE, ex,
					ex.getMessage());
		}
	}

	/**
	 * Gets a delegate for the configured servlet URL, provider name, timeout and retry count, and
	 * queries it for all CRLs under the DN. Any failure in creating the delegate or running the
	 * query becomes a CryptoException with the LDAP request id. Of the returned blobs, only those
	 * that parse and pass checkCRLAlg are kept.
	 */
	private List<X509CRL> getCRLFromLdap(String dnName) throws CryptoException {
		List<X509CRL> result = new ArrayList<X509CRL>();
		VerifyXmlConfig config = service.getConfig();
		LOG.debug("getCRLFromLdap. start");
		byte[][] crlsData = null;
		try {
			LdapServletDelegate ldapDelegate = CryptoFactory
					.getLdapDelegate().getInstance(
							config.getLdapServletUrl(),
							this.service.getProvider().name(),
							config.getConnectionTimeout(),
							config.getRetryCount());
			crlsData = ldapDelegate.queryCRL(dnName);
		} catch (Exception ex) {
			LOG.error("Failed to query CRL from ldap server", ex);
			throw new CryptoException(
					CryptoExceptionKeyHolder.MESSAGE_ID_LDAP_REQUEST, ex,
					ex.getMessage());
		}
		for (byte[] crlData : crlsData) {
            X509CRL crl = readCRL(crlData);
            if ((crl != null) && checkCRLAlg(crl)) {
                result.add(crl);
            }
        }
		LOG.debug("getCRLFromLdap. end");
		return result;
	}
	
	/**
	 * Searches through LdapUtils with the configured servlet URL and the factory's delegate, and
	 * returns the parsed CRLs in the order received.
	 */
	private List<X509CRL> searchCRLInLdapCertex(String dnName) throws CryptoException {
		LOG.debug("searchCRLInLdapCertex. start");
		List<X509CRL> result = new ArrayList<X509CRL>();
		String url = service.getConfig().getLdapServletUrl();
		List<byte[]> data = LdapUtils.searchCRLInLdap(dnName, url, CryptoFactory.getLdapDelegate());
		for (byte[] crlData : data) {
            // Unlike getCRLFromLdap, no algorithm check is made here; data that reads as no CRL
            // is dropped.
            X509CRL crl = readCRL(crlData);
            if (crl != null) {
                result.add(crl);
            }
        }
		LOG.debug("searchCRLInLdapCertex. end");
		return result;
	}
	
	private String getId(boolean isSignRSA) {
		return isSignRSA ? TCCA_RSA : TCCA_GOST;
	}

	/**
	 * Delegates to the three-argument form with the GAMMA94 provider, so callers need not name it.
	 */
	@Override
	public void verifyCRLSignature(X509CRL crl, PublicKey publicKey)
			throws CryptoException {
		verifyCRLSignature(crl, publicKey, CryptoProvider.GAMMA94);
	}

	/**
	 * Parses with the Gamma provider constant; callers in this class treat a null result as data
	 * that is not a CRL and drop it.
	 */
	@Override
	public X509CRL readCRL(byte[] crlData) throws CryptoException {
		return readCRL(crlData, SecurityConstants.GAMMATECH_PROVIDER);
	}

}
