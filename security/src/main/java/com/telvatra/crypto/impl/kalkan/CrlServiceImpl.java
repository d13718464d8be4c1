/*
 * Downloads, merges, caches and re-signs certificate revocation lists for two signature families,
 * RSA and GOST, using the Kalkan provider. updateAllCRLs runs updateServiceCRL once per family: it
 * reads two base/delta URL pairs from the service configuration, falls back to a reserved pair
 * when a primary pair adds nothing, and stores a non-empty result in the shared CRLCache under a
 * family key. Rebuilt CRLs for concatCrls and addCertificateToCRL come from prepareGenerator,
 * which copies the source list's header, entries and CRL number, and generate, which signs the
 * result. The class also extracts distribution-point URLs from a certificate extension and routes
 * signature checks and CRL parsing to the base class with the Kalkan provider.
 */
package com.telvatra.crypto.impl.kalkan;

import com.telvatra.crypto.CertificateType;
import com.telvatra.crypto.CryptoProvider;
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
import com.telvatra.utils.exception.CryptoException;
import com.telvatra.utils.exception.CryptoExceptionKeyHolder;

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

import kz.gov.pki.kalkan.asn1.ASN1InputStream;
import kz.gov.pki.kalkan.asn1.DERIA5String;
import kz.gov.pki.kalkan.asn1.DERInteger;
import kz.gov.pki.kalkan.asn1.DERObject;
import kz.gov.pki.kalkan.asn1.DEROctetString;
import kz.gov.pki.kalkan.asn1.x509.CRLDistPoint;
import kz.gov.pki.kalkan.asn1.x509.DistributionPoint;
import kz.gov.pki.kalkan.asn1.x509.GeneralNames;
import kz.gov.pki.kalkan.asn1.x509.X509Extensions;
import kz.gov.pki.kalkan.x509.X509V2CRLGenerator;
import kz.gov.pki.kalkan.x509.extension.AuthorityKeyIdentifierStructure;
import kz.gov.pki.kalkan.x509.extension.X509ExtensionUtil;

/**
 * Reads configuration through the inherited service field, so that field must be set before any
 * update or cache method runs.
 */
public class CrlServiceImpl extends AbstractCrlService {

	/**
	 * The two family identifiers below serve as cache keys; getId picks one of them.
	 */
	private static final Logger LOG = Logger.getLogger(CrlServiceImpl.class);
	private static final String NCA_GOST = "NCA_GOST";
	private static final String NCA_RSA = "NCA_RSA";
	private static final String OLD_RSA_CRL = "http://crl.pki.kz/crl/Rsa0.crl";
	private static final String OLD_GOST_CRL = "http://crl.pki.kz/crl/Gost0.crl";
	
	@Override
	public List<String> parseCRLUrlsExtension(byte[] crlExtensionBytes) {
		List<String> result = new ArrayList<String>();
		CRLDistPoint crldp = null;
		try {
			// If the bytes cannot be decoded, the IOException is only logged, crldp stays null,
			// and an empty list is returned.
			crldp = CRLDistPoint.getInstance(X509ExtensionUtil.fromExtensionValue(crlExtensionBytes));
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
		}
		if (crldp != null) {
			DistributionPoint[] dps = crldp.getDistributionPoints();
			if (dps != null) {
				// Each distribution point is read only through its first general name, which must
				// be an IA5 string such as a URI; a point named any other way fails the casts on
				// the next line.
				for (DistributionPoint dp : dps) {
					String url = ((DERIA5String)((GeneralNames) dp.getDistributionPoint().getName()).getNames()[0].getName()).getString();
					result.add(url);
				}
			}
		}
		return result;
	}

	@Override
	public List<CRLWrapper> updateAllCRLs() throws CryptoException {
		// The RSA wrapper is added first and the GOST wrapper second, so callers can rely on that
		// order; an exception from either update stops the call.
		List<CRLWrapper> list = new ArrayList<CRLWrapper>();
		updateCRL(list, true);
		updateCRL(list, false);
		return list;
	}
	
	private void updateCRL(List<CRLWrapper> list, boolean isSignRSA) throws CryptoException {
		CRLWrapper wrapper = updateServiceCRL(isSignRSA);
		list.add(wrapper);
	}
	
	@Override
	protected CRLWrapper getCRLFromCache(boolean isSignRSA) throws CryptoException {
		// The lookup key is the family identifier, for example NCA_RSA when isSignRSA is true.
		CRLWrapper result = CRLCache.getInstance().get(getId(isSignRSA), service, isSignRSA);
		if (result != null) {
			LOG.debug("getCRLFromCache. CRL found in cache.");
		}
		return result;
	}

	@Override
	protected void putCRLToCache(boolean isSignRSA, CRLWrapper crl) throws CryptoException {
		// Writes under the same family key that getCRLFromCache reads, so the two stay paired.
		CRLCache.getInstance().put(getId(isSignRSA), crl);
	}
	
	@Override
	protected CRLWrapper updateServiceCRL(boolean isSignRSA) throws CryptoException {

		VerifyXmlConfig config = service.getConfig();

		// Each configured value passes through prepareUrl together with the family flag before it
		// is used; the first and second sources each have a primary and a reserved base/delta
		// pair.
		String urls1 = prepareUrl((isSignRSA ? config.getRsaCrlUrl1() : config.getGostCrlUrl1()), isSignRSA);
        String deltaUrls1 = prepareUrl((isSignRSA ? config.getRsaDeltaCrlUrl1() : config.getGostDeltaCrlUrl1()), isSignRSA);

        String urls2 = prepareUrl((isSignRSA ? config.getRsa2CrlUrl1() : config.getGost2CrlUrl1()), isSignRSA);
        String deltaUrls2 = prepareUrl((isSignRSA ? config.getRsa2DeltaCrlUrl1() : config.getGost2DeltaCrlUrl1()), isSignRSA);

        String urls1Reserved = prepareUrl((isSignRSA ? config.getRsaCrlUrl2() : config.getGostCrlUrl2()), isSignRSA);
        String deltaUrls1Reserved = prepareUrl((isSignRSA ? config.getRsaDeltaCrlUrl2() : config.getGostDeltaCrlUrl2()), isSignRSA);

        String urls2Reserved = prepareUrl((isSignRSA ? config.getRsa2CrlUrl2() : config.getGost2CrlUrl2()), isSignRSA);
        String deltaUrls2Reserved = prepareUrl((isSignRSA ? config.getRsa2DeltaCrlUrl2() : config.getGost2DeltaCrlUrl2()), isSignRSA);
        
        // Index i in the primary lists lines up with index i in the reserved lists, so the
        // fallback for the second source uses the second reserved pair.
        List<String> preparedUrls = new ArrayList<String>() {{
            add(urls1);
            add(urls2);
        }};

        List<String> preparedDeltaUrls = new ArrayList<String>() {{
            add(deltaUrls1);
            add(deltaUrls2);
        }};

        List<String> preparedUrlsReserved = new ArrayList<String>() {{
            add(urls1Reserved);
            add(urls2Reserved);
        }};

        List<String> preparedDeltaUrlsReserved = new ArrayList<String>() {{
            add(deltaUrls1Reserved);
            add(deltaUrls2Reserved);
        }};
        
      
        if (preparedUrls.size() != preparedDeltaUrls.size()) {
            String error = "Array of urls and array of delta urls must have the same size. Actual sizes are "
            		+ preparedUrls.size() + " and " + preparedDeltaUrls.size() + " respectively";
			LOG.error(error);
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CRL_UPDATE_FROM_URL, error);
        }
           
		CRLWrapper result = new CRLWrapper();
        
        // Example: for i = 0, sizeBefore is 0; if the primary download fails, the entry count
        // stays 0 and the reserved pair for index 0 is tried; if that also fails, the loop moves
        // on with no entry for that source.
        for (int i = 0; i < preparedUrls.size(); i++) {
        	String url = preparedUrls.get(i);
        	String deltaUrl = preparedDeltaUrls.get(i);
        	int sizeBefore = result.getEntries().size();
        	// throwException is false, so a failed download is only logged and the same wrapper
        	// comes back unchanged.
        	result = updateCrlAndDeltaCrl(result, url, deltaUrl, false);
			if ((null == result) || result.getEntries().size() == sizeBefore) {
			    //обновление не добавило записей, значит не удалось. поэтому попробуем Reserved.
				url = preparedUrlsReserved.get(i);
				deltaUrl = preparedDeltaUrlsReserved.get(i);
				result = updateCrlAndDeltaCrl(result, url, deltaUrl, false);
			}
        }
		// An empty result is returned to the caller but is neither cached nor written to file, so
		// an earlier cached list is kept.
		if (!result.getEntries().isEmpty()) {
			CRLCache.getInstance().put(getId(isSignRSA), result);
			CRLCache.getInstance().dumpToFile(result, service);			
		}
		return result;
    }
 
	/**
	 * Adds one entry only when both the base and the delta CRL download; if either fails,
	 * crlWrapper is returned without a new entry, which is how updateServiceCRL detects failure.
	 */
	private CRLWrapper updateCrlAndDeltaCrl(CRLWrapper crlWrapper, String crlUrl, String deltaCrlUrl, boolean throwException) throws CryptoException {
		String url = crlUrl;
		try {
			X509CRL crl = getCRLFromURL(url);
			CRLWrapper.CRLEntry entry = CRLWrapper.getEntry(crl);
			// url is switched before the delta download so the log line names whichever address
			// actually failed.
			url = deltaCrlUrl;
			crl = getCRLFromURL(deltaCrlUrl);
			
			entry.setDeltaCrl(crl);
			crlWrapper.getEntries().add(entry);
		} catch (Exception ex) {
			LOG.error("Failed to update CRL from url: " + url, ex);
			if (throwException) {
				throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CRL_UPDATE_FROM_URL, ex, ex.getMessage());
			}
		}
		return crlWrapper;
	}	
	
	@Override
	protected X509CRL concatCrls(X509CRL crl, X509CRL deltaCrl) throws CryptoException {
		// prepareGenerator adds the base CRL's entries; the delta CRL's entries follow them.
		X509V2CRLGenerator generator = prepareGenerator(crl, false);
		try {
			generator.addCRL(deltaCrl);
		} catch (CRLException ex) {
			LOG.error("Failed to concatinate two crl files", ex);
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE, ex, ex.getMessage());
		}
		// The merged list is signed with the same algorithm family as the base CRL.
		return generate(generator, crl.getSigAlgName());
	}	
	
	@Override
	public X509CRL addCertificateToCRL(X509Certificate cert, X509CRL crl, boolean updateNextUpdate) throws CryptoException {
		X509V2CRLGenerator generator = prepareGenerator(crl, updateNextUpdate);
		// The certificate's serial number is revoked as of the current time with an unspecified
		// reason; its issuer is not checked against the CRL.
		generator.addCRLEntry(cert.getSerialNumber(), DateUtils.now(), CRL_REASON_UNSPECIFIED);
		return generate(generator, crl.getSigAlgName());
	}

	/**
	 * Keeps the source's issuer, thisUpdate and signature algorithm; nextUpdate becomes tomorrow
	 * only when updateNextUpdate is true, otherwise the source value is copied.
	 */
	private X509V2CRLGenerator prepareGenerator(X509CRL crl, boolean updateNextUpdate) throws CryptoException {
		X509V2CRLGenerator generator = new X509V2CRLGenerator();
		generator.setIssuerDN(crl.getIssuerX500Principal());
		generator.setThisUpdate(crl.getThisUpdate());
		generator.setNextUpdate(updateNextUpdate ? DateUtils.tomorrow() : crl.getNextUpdate());
		generator.setSignatureAlgorithm(crl.getSigAlgName());
		// The root certificate is looked up from the CRL's authority identifier, and its key
		// identifier becomes the new list's AuthorityKeyIdentifier extension.
		RootCertificateDTO dto = CertUtil.getRootDTOByAuthorityId(crl);
		try {
			// The extension value is an octet string that wraps the DER-encoded CRL number, so it
			// is unwrapped twice to get the inner integer; the new CRL gets the number after it,
			// and none if the source has none.
			byte[] crlNumber = crl.getExtensionValue(X509Extensions.CRLNumber.getId());
			DERObject innerDERo = null;
			if (crlNumber != null) {
				ASN1InputStream crlNumberStream = new ASN1InputStream(crlNumber);
				DERObject firstDERo = crlNumberStream.readObject();
				byte[] firstBytes = ((DEROctetString) firstDERo).getOctets();
				ASN1InputStream firstByteStream = new ASN1InputStream(firstBytes);
				innerDERo = firstByteStream.readObject();
			}
			AuthorityKeyIdentifierStructure struct = new AuthorityKeyIdentifierStructure(dto.getRootCertificate());
            generator.addExtension(X509Extensions.AuthorityKeyIdentifier, false, struct);
            if (innerDERo != null) {
                // Example: a source CRL number of 41 yields 42 in the new list.
                generator.addExtension(X509Extensions.CRLNumber, false, new DERInteger(((DERInteger) innerDERo).getValue().add(BigInteger.ONE)));
            }
            // Copies every revoked entry of the source list into the generator, so callers can add
            // more entries after this.
            generator.addCRL(crl);
		} catch (CertificateParsingException ex) {
			LOG.error("Failed to concatinate two crl files", ex);
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE, ex, ex.getMessage());
        } catch (CRLException ex) {
			LOG.error("Failed to concatinate two crl files", ex);
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE, ex, ex.getMessage());
		} catch (IOException ex) {
			LOG.error("Failed to concatinate two crl files", ex);
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE, ex, ex.getMessage());
		}
		return generator;
	}
	
	/**
	 * RSA or GOST key material is chosen from the algorithm name, for example an RSA-based name
	 * selects CertificateType.RSA, and a new key pair is generated on each call to sign the list.
	 */
	private X509CRL generate(X509V2CRLGenerator generator, String algName) throws CryptoException {
		try {
			boolean isRsaSigned = KeyStoreUtil.isRSAKeyAlgorithm(algName);
			KeyPair pair = KeyStoreUtil.generateKeyPair(isRsaSigned ? CertificateType.RSA : CertificateType.GOST, CryptoProvider.KALKAN);
			// Each checked failure is logged and rethrown as a CryptoException whose message id
			// matches the failure kind.
			return generator.generate(pair.getPrivate());
		} catch (CRLException ex) {
			LOG.error("Failed to concatinate two crl files", ex);
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE, ex, ex.getMessage());
		} catch (NoSuchAlgorithmException ex) {
			LOG.error("Failed to concatinate two crl files", ex);
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_ALGORITHM, ex, ex.getMessage());
		} catch (InvalidKeyException ex) {
			LOG.error("Failed to concatinate two crl files", ex);
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_INVALID_KEY, ex, ex.getMessage());
		} catch (SignatureException ex) {
			LOG.error("Failed to concatinate two crl files", ex);
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_SIGNATURE, ex, ex.getMessage());
		}
	}
	
	/**
	 * true maps to NCA_RSA and false to NCA_GOST.
	 */
	private String getId(boolean isSignRSA) {
		return isSignRSA ? NCA_RSA : NCA_GOST;
	}
	
	@Override
	public void verifyCRLSignature(X509CRL crl, PublicKey publicKey) throws CryptoException {
		// Passes the Kalkan provider to the base class's three-argument check.
		verifyCRLSignature(crl, publicKey, CryptoProvider.KALKAN);
	}

    @Override
	public X509CRL readCRL(byte[] crlData) throws CryptoException {
		// Parses with the Kalkan provider name so that the result matches lists built by this
		// class.
		return readCRL(crlData, SecurityConstants.KALKAN_PROVIDER);
	}

}
