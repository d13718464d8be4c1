/*
 * Loads, checks and caches certificate revocation lists for one crypto service, and leaves cache
 * storage, refresh and delta merging to subclasses. getCRL tries the subclass cache first and
 * falls back to updateServiceCRL, and it accepts either source only when every CRL it holds is
 * within its validity window. CRLs are fetched from a URL or a file and parsed as raw bytes, or
 * retried inside PEM markers. They are then screened for a GOST, EC GOST or RSA signature
 * algorithm and verified against issuer or trusted root certificates with the service's provider.
 * Methods that read the service field need setService to have run first, and revocation checks
 * made without a CRL go to one shared RevocationService chosen by configuration.
 */
package com.telvatra.crypto.impl;

import com.telvatra.crypto.CryptoFactory;
import com.telvatra.crypto.CryptoProvider;
import com.telvatra.crypto.api.CrlService;
import com.telvatra.crypto.api.CryptoService;
import com.telvatra.crypto.api.RevocationService;
import com.telvatra.crypto.config.VerifyXmlConfig;
import com.telvatra.crypto.model.CRLWrapper;
import com.telvatra.crypto.util.CertUtil;
import com.telvatra.crypto.util.KeyStoreUtil;
import com.telvatra.log.Logger;
import com.telvatra.utils.CommonUtils;
import com.telvatra.utils.FileUtils;
import com.telvatra.utils.HttpUtils;
import com.telvatra.utils.ReflectionUtils;
import com.telvatra.utils.exception.CryptoException;
import com.telvatra.utils.exception.CryptoExceptionKeyHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractCrlService implements CrlService {

    /**
     * Placeholder in configured CRL URLs and paths; prepareUrl and prepareOldUrl replace every
     * occurrence of it with the algorithm name.
     */
    protected static final String DOLLAR = "$";

    private static final Logger LOG = Logger.getLogger(AbstractCrlService.class);

    /**
     * Lower-case substitutes used by prepareUrl, so a path crl-$.crl becomes crl-rsa.crl or
     * crl-gost.crl.
     */
    private static final String RSA_CRL = "rsa";
    private static final String GOST_CRL = "gost";

    /**
     * Capitalised substitutes used by prepareOldUrl, so the same path becomes crl-Rsa.crl or
     * crl-Gost.crl.
     */
    private static final String OLD_RSA_CRL = "Rsa";
    private static final String OLD_GOST_CRL = "Gost";

    /**
     * Class name used when configuration names no other class, and instantiated directly when
     * reflective creation fails.
     */
    private static final String DEFAULT_REVOCATION_SERVICE_CLASS = "com.telvatra.crypto.impl.RevocationServiceImpl";
    /**
     * Shared by every instance and filled lazily by getRevocationService on its first call.
     */
    private static RevocationService revocationService;

    protected final int CRL_REASON_UNSPECIFIED = 0;

    /**
     * Owning crypto service, which supplies the provider and config; it is null until setService
     * runs, so isCRLSigned, isCrlUpdated and getCRLFromFile(boolean) need it set first.
     */
    protected CryptoService service;

    public AbstractCrlService() {
        super();
    }

    /**
     * A null URL yields an empty string rather than null, so callers get a non-null value in every
     * case.
     */
    public static String prepareUrl(String url, boolean isSignRSA) {
        return url != null ? url.replace(DOLLAR, isSignRSA ? RSA_CRL : GOST_CRL) : "";
    }

    public static String prepareOldUrl(String url, boolean isSignRSA) {
        return url != null ? url.replace(DOLLAR, isSignRSA ? OLD_RSA_CRL : OLD_GOST_CRL) : "";
    }

    /**
     * Resolves the class name from configuration and creates it by reflection once. A
     * CryptoException on that path is logged and replaced by a direct RevocationServiceImpl, and
     * later calls reuse whichever instance was stored.
     */
    private static RevocationService getRevocationService() {
        if (revocationService == null) {
            try {
                final String className = CryptoFactory.getProperty(VerifyXmlConfig.PROPERTY_REVOCATION_SERVICE_CLASS, DEFAULT_REVOCATION_SERVICE_CLASS);
                revocationService = (RevocationService) ReflectionUtils.getClassInstance(className);
                LOG.debug("Revocation service class implementor: " + className);
            } catch (CryptoException e) {
                LOG.warn("Default revocation service class implementor is used: " + DEFAULT_REVOCATION_SERVICE_CLASS, e);
                revocationService = new RevocationServiceImpl();
            }
        }
        return revocationService;
    }

    /**
     * Устанавливает сервис криптографии, в рамках которого работаем с CRL
     *
     * @param service
     */
    public
    void setService(CryptoService service) {
        this.service = service;
    }

    /**
     * Tries each trusted certificate in iteration order and stops at the first whose public key
     * verifies the CRL with the service's provider. When none succeeds, only the last failure is
     * logged; an empty collection returns false and logs nothing.
     */
    @Override
    public
    boolean isCRLSigned(final X509CRL crl, final Collection<X509Certificate> trustCerts) {
        boolean result = false;
        Exception exception = null;
        for (final X509Certificate cert : trustCerts) {
            try {
                crl.verify(cert.getPublicKey(), service.getProvider().name());
                LOG.debug("CRL signed by certificate: " + cert.getSerialNumber().toString(16));
                result = true;
                break;
            } catch (final Exception e) {
                exception = e;
            }
        }
        if (!result && exception != null) {
            LOG.error(exception.getMessage(), exception);
        }
        return result;
    }

    /**
     * A CRL is actual when thisUpdate is set and not after actualDate, and nextUpdate is set and
     * not before it. Example: with thisUpdate on day 1 and nextUpdate on day 8, a date on day 8
     * passes because both comparisons are strict, while day 9 fails as expired. A missing
     * nextUpdate is treated as expired too.
     */
    @Override
    public boolean isCRLActual(X509CRL crl, Date actualDate) {
        LOG.debug("Verifying CRL validity for date: {}...", actualDate);
        LOG.debug("CRL issuer: {}, sig. alg.: {}", crl.getIssuerDN().getName(), crl.getSigAlgName());
        if (crl.getThisUpdate() != null && !crl.getThisUpdate().after(actualDate)) {
            if (crl.getNextUpdate() == null || crl.getNextUpdate().before(actualDate)) {
                LOG.error("CRL validity expires. CRL next update date: {}", crl.getNextUpdate());
                return false;
            }
            return true;
        } else {
            LOG.error("CRL is not actual yet. CRL update date: {}.", crl.getThisUpdate());
            return false;
        }
    }

    /**
     * Filters each wrapper's entry list in place through its iterator, so the lists must allow
     * removal. An entry whose signature fails is dropped before its dates are looked at, and one
     * that verifies but is out of date is dropped as well. All entries are judged against the same
     * moment, taken once at the start.
     */
    @Override
    public void checkCRLSignatureAndValidity(final List<CRLWrapper> crlWrappers) {
        final Date effectiveDate = new Date();
        for (CRLWrapper crlWrapper : crlWrappers) {
            for (Iterator<CRLWrapper.CRLEntry> iter = crlWrapper.getEntries().iterator(); iter.hasNext(); ) {
                CRLWrapper.CRLEntry entry = iter.next();
                LOG.debug("Checking digital signature of CRL and CRL validity, sigAlg = {}, CA={}...", entry.getSigAlg(), entry.getProvider());
                LOG.debug(" CRL issuer certificate s/n: {}.", CommonUtils.integerToHex(entry.getIssuerCertificate().getSerialNumber()));
                LOG.debug(" CRL issuer certificate alg.: {}.", entry.getIssuerCertificate().getSigAlgName());
                try {
                    verifyCRLSignature(entry);
                } catch (CryptoException ex) {
                    LOG.error(ex.getMessage(), ex);
                    LOG.error("Signature under CRL is not valid. CRL will not saved in system.");
                    iter.remove();
                    continue;
                }
                if (!isCRLActual(entry.getCrl(), effectiveDate)) {
                    LOG.error("CRL is not valid. CRL will not saved in system.");
                    iter.remove();
                    continue;
                }
                LOG.debug("Checking digital signature of CRL and CRL validity, sigAlg = {}, CA={}...Ok", entry.getSigAlg(), entry.getProvider());
            }
        }
    }

    /**
     * Checks the CRL against the public key of the issuer certificate stored in the entry.
     */
    private void verifyCRLSignature(final CRLWrapper.CRLEntry entry) throws CryptoException {
        verifyCRLSignature(entry.getCrl(), entry.getIssuerCertificate().getPublicKey());
    }

    /**
     * Maps verification failures to CryptoException. A bad CRL, key or signature becomes a CRL
     * verify error carrying the issuer name and signature algorithm, while a missing algorithm or
     * provider keeps its own message id.
     */
    protected void verifyCRLSignature(final X509CRL crl, final PublicKey publicKey, final CryptoProvider provider) throws CryptoException {
        try {
            LOG.debug("Verifying signature under CRL. Using provider: {}.", provider);
            crl.verify(publicKey, provider.name());
            LOG.debug("Signature is valid.");
        } catch (CRLException e) {
            LOG.error("verifyCRLSignature failed for CRL, issuer: " + crl.getIssuerDN().getName());
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CRL_VERIFY, e, crl.getIssuerDN().getName(), crl.getSigAlgName());
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_ALGORITHM, e, e.getMessage());
        } catch (InvalidKeyException e) {
            LOG.error("verifyCRLSignature failed for CRL, issuer: " + crl.getIssuerDN().getName());
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CRL_VERIFY, e, crl.getIssuerDN().getName(), crl.getSigAlgName());
        } catch (NoSuchProviderException e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_PROVIDER, e, e.getMessage());
        } catch (SignatureException e) {
            LOG.error("verifyCRLSignature failed for CRL, issuer: " + crl.getIssuerDN().getName());
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CRL_VERIFY, e, crl.getIssuerDN().getName(), crl.getSigAlgName());
        }
    }

    /**
     * Checks revocation without a CRL through the shared RevocationService; any exception, runtime
     * ones included, is wrapped as a revocation request failure.
     */
    @Override
    public
    boolean isCertificateRevoked(final X509Certificate certificate) throws CryptoException {
        try {
            return getRevocationService().isCertificateRevoked(certificate);
        } catch (Exception e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_REVOCATION_REQ_FAILED, e, e.getMessage());
        }
    }

    /**
     * Looks the certificate up in the given CRL, and a missing entry means not revoked; the CRL's
     * signature and dates are not checked here.
     */
    @Override
    public
    boolean isCertificateRevoked(final X509Certificate certificate, final X509CRL crl) {
        final X509CRLEntry crlEntry = crl.getRevokedCertificate(certificate);
        if (crlEntry == null) {
            LOG.debug("Certificate is not revoked");
            return false;
        }
        LOG.debug("The certificate (sn = " + crlEntry.getSerialNumber() + ") was revoked at " + crlEntry.getRevocationDate());
        return true;
    }

    /**
     * Same lookup, keyed by serial number alone, for callers that have no certificate object.
     */
    @Override
    public
    boolean isCertificateRevoked(final BigInteger serialNumber, final X509CRL crl) {
        final X509CRLEntry crlEntry = crl.getRevokedCertificate(serialNumber);
        if (crlEntry == null) {
            LOG.debug("Certificate is not revoked");
            return false;
        }
        LOG.debug("The certificate (sn = " + crlEntry.getSerialNumber() + ") was revoked at " + crlEntry.getRevocationDate());
        return true;
    }

    /**
     * Returns true only when newCrl is non-null, verifies against one of the root certificates for
     * the service's provider, and either no old CRL exists or the old thisUpdate differs. Only the
     * dates are compared, so a new CRL with an earlier thisUpdate also counts as updated; a CRL
     * that no root verifies is logged and rejected.
     */
    protected
    boolean isCrlUpdated(final X509CRL oldCrl, final X509CRL newCrl) throws CryptoException {
        boolean newCrlUpdated = false;
        if (newCrl != null) {
            if (isCRLSigned(newCrl, CertUtil.getCertRootMap(service.getProvider()).values())) {
                LOG.debug("updateCRL - New CRL loaded. CRL date: " + newCrl.getThisUpdate());
                if (oldCrl != null) {
                    LOG.debug("updateCRL - CRL from cache loaded. CRL date: " + oldCrl.getThisUpdate());

                    if (!(oldCrl.getThisUpdate().equals(newCrl.getThisUpdate()))) {
                        LOG.debug("putCRLToCache - CRL date: " + newCrl.getThisUpdate());
                        newCrlUpdated = true;
                    }
                } else {
                    newCrlUpdated = true;
                }
            } else {
                LOG.error("updateCRL - CRL signer not found.");
            }
        }
        return newCrlUpdated;
    }

    /**
     * Prefers the cached wrapper when all its CRLs are actual, and otherwise asks the subclass for
     * a fresh one, returned only if it is actual too. Returns null when neither source gives an
     * actual wrapper, so a stale cached wrapper is never returned.
     */
    public
    CRLWrapper getCRL(boolean isSignRSA) throws CryptoException {
        CRLWrapper result = null;

        final CRLWrapper cachedCrl = getCRLFromCache(isSignRSA);
        if (cachedCrl != null) {
            if (isCRLActual(cachedCrl)) {
                LOG.debug("getCRL. Actual CRL found in cache.");
                result = cachedCrl;
            } else {
                LOG.debug("getCRL. Actual CRL not found in cache.");
            }
        }

        if (result == null) {
            final CRLWrapper updatedCrl = updateServiceCRL(isSignRSA);
            if (updatedCrl != null && isCRLActual(updatedCrl)) {
                LOG.debug("getCRL. CRL updated");
                result = updatedCrl;
            }
        }
        return result;
    }

    /**
     * All entries are judged against one timestamp. A null entry makes the result false and
     * short-circuits the checks on the remaining entries, and a wrapper with no entries counts as
     * actual.
     */
    private boolean isCRLActual(final CRLWrapper wrapper) {
        final Date now = new Date();
        boolean isActual = true;
        for (CRLWrapper.CRLEntry entry : wrapper.getEntries()) {
            isActual = isActual && entry != null && isCRLActual(entry.getCrl(), now);
        }
        return isActual;
    }

    /**
     * проверка соответствия алгоритма подписи СОС имеющимся сертификатам
     *
     * @param crl
     * @return true - алгоритм подписи удовлетворяет; false - алгоритм не позволительный
     */
    protected
    boolean checkCRLAlg(X509CRL crl) {
        boolean result = false;
        LOG.debug("checkCRLAlg. start");
        // getSigAlgOID returns the dotted OID, and that OID is what the KeyStoreUtil predicates
        // receive.
        final String sigAlgName = crl.getSigAlgOID();
        LOG.debug("checkCRLAlg. sigAlgName = " + sigAlgName);
        if (KeyStoreUtil.isGOSTKeyAlgorithm(sigAlgName)
                || KeyStoreUtil.isECGOSTKeyAlgorithm(sigAlgName)
                || KeyStoreUtil.isRSAKeyAlgorithm(sigAlgName)) {
            result = true;
        }
        LOG.debug("checkCRLAlg. end - " + result);
        return result;
    }

    /**
     * Downloads the bytes once and parses them at most twice. The first pass reads them as-is and
     * only logs a failure; the second wraps them in PEM markers and rethrows failures as
     * CryptoException. A parsed CRL whose signature algorithm is not GOST, EC GOST or RSA is
     * rejected.
     */
    @Override
    public
    X509CRL getCRLFromURL(String crlUrl) throws CryptoException {
        X509CRL result = null;
        final byte[] crlData = HttpUtils.readFromURL(crlUrl);
        try {
            result = parseCRL(crlData, false);
        } catch (Exception ex) {
            LOG.error("Failed to parse CRL", ex);
        }
        if (result == null) {
            try {
                result = parseCRL(crlData, true);
            } catch (IOException e) {
                throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CRL_READ, e, e.getMessage());
            } catch (CRLException e) {
                throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CRL_READ, e, e.getMessage());
            } catch (CertificateException e) {
                throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE, e, e.getMessage());
            } catch (NoSuchProviderException e) {
                throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_PROVIDER, e, e.getMessage());
            }
        }
        if (result != null && !checkCRLAlg(result)) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_ALGORITHM);
        }
        LOG.debug("getCRLFromURL. end");
        return result;
    }

    /**
     * Closes the byte stream after parsing, whether or not parsing throws.
     */
    private X509CRL parseCRL(byte[] crlData, boolean appendLines) throws IOException, CRLException, CertificateException, NoSuchProviderException, CryptoException {
        X509CRL result = null;
        InputStream is = new ByteArrayInputStream(crlData);
        try {
            result = parseCRL(is, appendLines);
        } finally {
            is.close();
        }
        return result;
    }

    /**
     * With appendLines, the body is framed by BEGIN and END X509 CRL lines separated by carriage
     * returns, which gives bare encoded text PEM armour; otherwise the bytes are copied unchanged.
     * The collected bytes go to readCRL after both streams are closed.
     */
    private X509CRL parseCRL(InputStream is, boolean appendLines) throws IOException, CRLException, CertificateException, NoSuchProviderException, CryptoException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            if (appendLines) {
                baos.write("-----BEGIN X509 CRL-----".getBytes("UTF-8"));
                baos.write('\r');
            }
            FileUtils.readFully(is, baos);
            if (appendLines) {
                baos.write('\r');
                baos.write("-----END X509 CRL-----".getBytes("UTF-8"));
            }
        } finally {
            is.close();
            baos.close();
        }
        return readCRL(baos.toByteArray());
    }

    /**
     * Combines a base CRL with its delta; mergeCrlAndDeltaCrl calls it only once both signature
     * algorithm names are equal.
     */
    protected abstract X509CRL concatCrls(X509CRL crl, X509CRL deltaCrl) throws CryptoException;

    public
    X509CRL mergeCrlAndDeltaCrl(X509CRL crl, X509CRL deltaCrl) throws CryptoException {
        // The error message speaks of providers, but the comparison is by signature algorithm
        // name.
        if (!crl.getSigAlgName().equals(deltaCrl.getSigAlgName())
        ) {
            LOG.error("CRLs to be merged have different signature providers");
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CRL_VERIFY);
        }
        return concatCrls(crl, deltaCrl);
    }

    protected abstract CRLWrapper getCRLFromCache(boolean algRSA) throws CryptoException;

    protected abstract void putCRLToCache(boolean algRSA, CRLWrapper wrapper) throws CryptoException;

    /**
     * Subclass refresh that getCRL calls when the cache holds nothing actual; its result is used
     * only if every entry is actual.
     */
    protected abstract CRLWrapper updateServiceCRL(boolean isSignRSA) throws CryptoException;

    /**
     * Reads the primary and then the secondary configured path for the chosen algorithm, each with
     * the placeholder substituted, so the list holds two CRLs in that order. A CryptoException on
     * either path propagates, and no partial list is returned.
     */
    public
    List<X509CRL> getCRLFromFile(final boolean isSignRsa) throws CryptoException {
        List<X509CRL> crls = new ArrayList<X509CRL>();

        String url = isSignRsa ? service.getConfig().getRsaCrlFilePath() : service.getConfig().getGostCrlFilePath();
        url = prepareUrl(url, isSignRsa);
        crls.add(getCRLFromFile(url));
        url = isSignRsa ? service.getConfig().getRsaCrlFilePath2() : service.getConfig().getGostCrlFilePath2();
        url = prepareUrl(url, isSignRsa);
        crls.add(getCRLFromFile(url));
        return crls;
    }

    /**
     * Parses the bytes with a CertificateFactory that CertUtil builds for the named provider, and
     * turns parse and stream errors into CRL read errors.
     */
    protected
    X509CRL readCRL(byte[] crlData, String providerName) throws CryptoException {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(crlData);
            final CertificateFactory cf = CertUtil.createCertificateFactory(providerName);
            final X509CRL result = (X509CRL) cf.generateCRL(bis);
            LOG.debug("readCRL successed for provider: " + providerName);
            bis.close();
            return result;
        } catch (CRLException e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CRL_READ, e, e.getMessage());
        } catch (IOException e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CRL_READ, e, e.getMessage());
        }
    }

    /**
     * Treats the string as a local path first. If reading throws IOException, the failure is
     * logged and the same string is fetched through HttpUtils.getDataFromServlet with null for the
     * other two arguments.
     */
    public
    X509CRL getCRLFromFile(final String url) throws CryptoException {
        byte[] crlData;
        try {
            crlData = FileUtils.readFile(url);
        } catch (final IOException ex) {
            LOG.error("Failed to read CRL from file: " + url, ex);
            crlData = HttpUtils.getDataFromServlet(url, null, null);
        }
        return readCRL(crlData);
    }

}
