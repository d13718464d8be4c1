/*
 * Keeps one process-wide cache of CRL wrappers keyed by alias, plus helpers that write CRLs to
 * disk and list every cached CRL. All access to the shared map goes through a private mutex. A
 * call to get checks each cached entry's base CRL against the current time through the crypto
 * service's CRL service, and reloads the whole wrapper from file when any entry is out of date.
 * The dump methods pick a target path from each entry's position and signature algorithm, and
 * getAllCrls flattens base and delta CRLs into one list.
 */
package com.telvatra.crypto.impl;

import com.telvatra.crypto.DigitalSignatureAlgorithm;
import com.telvatra.crypto.api.CryptoService;
import com.telvatra.crypto.model.CRLWrapper;
import com.telvatra.crypto.util.KeyStoreUtil;
import com.telvatra.log.Logger;
import com.telvatra.utils.FileUtils;
import com.telvatra.utils.StringUtils;
import com.telvatra.utils.exception.CryptoException;
import com.telvatra.utils.exception.CryptoExceptionKeyHolder;

import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CRLCache {

    private static final Logger LOG = Logger.getLogger(CRLCache.class);
    /**
     * Private lock object, so only this class can synchronize on it; put and get hold it for their
     * whole body.
     */
    private final Object mutex = new Object();
    /**
     * Guarded by mutex in put and get; getAllCrls copies its values under the lock.
     */
    private Map<String, CRLWrapper> crlCacheMap = new HashMap<>();

    private CRLCache() {}

    /**
     * Holder idiom: the JVM initializes this nested class, and so builds INSTANCE exactly once, on
     * the first getInstance call, with no explicit locking.
     */
    private static class CRLCacheHolder {
        private static final CRLCache INSTANCE = new CRLCache();
    }

    public static CRLCache getInstance() {
        return CRLCacheHolder.INSTANCE;
    }

    /**
     * Replaces any earlier wrapper stored under the same alias; the loop only logs each base CRL's
     * thisUpdate date. A null wrapper fails with NullPointerException on getEntries.
     */
    public void put(String alias, CRLWrapper crlWrapper ) {
        synchronized (mutex) {
            for (CRLWrapper.CRLEntry entry : crlWrapper.getEntries()) {
                LOG.debug("putCRLToCache - CRL date: " + entry.getCrl().getThisUpdate() + " for: " + alias);
            }
            crlCacheMap.put(alias, crlWrapper);
        }
    }

    /**
     * Returns the cached wrapper only when every entry's base CRL is actual now, so one stale
     * entry out of two sends the call to the file reload. Delta CRLs are not checked for
     * freshness.
     */
    public CRLWrapper get(String alias, CryptoService cryptoService, boolean isRSA) throws CryptoException {
        synchronized (mutex) {
            CRLWrapper actualCrls = null;
            CRLWrapper cachedCrls = crlCacheMap.get(alias);
            if (cachedCrls != null) {
                boolean isActual = true;
                // An empty entry list skips the loop, leaves isActual true, and returns the cached
                // wrapper as is.
                for (CRLWrapper.CRLEntry entry : cachedCrls.getEntries()) {
                    if (!cryptoService.getCrlService().isCRLActual(entry.getCrl(), new Date())) {
                        LOG.debug("getCRL. Actual CRL not found in cache.");
                        isActual = false;
                        break;
                    } else {
                        LOG.debug("getCRL. Actual CRL found in cache.");
                    }
                }
                if (isActual) {
                    actualCrls = cachedCrls;
                }
            }
            // Reached on a cache miss or when any entry was stale.
            if (actualCrls == null) {
                List<X509CRL> crlList = null;
                try {
                    // We should not cache null result
                    crlList = ((AbstractCrlService) cryptoService.getCrlService()).getCRLFromFile(isRSA);
                } catch (Exception e) {
                    // The exception is logged and swallowed, so crlList stays null and the method
                    // falls through to return null.
                    LOG.error("failed to read CRL for crypto provider: " + cryptoService.getProvider(), e);
                }
                // When the reload yields nothing, the stale wrapper stays in the map but is not
                // returned; the next call tries the file again.
                if (crlList != null) {
                    LOG.debug("getCRL. CRL load from file.");
                    cachedCrls = CRLWrapper.getInstance(crlList);
                    crlCacheMap.put(alias, cachedCrls);
                    return cachedCrls;
                }
            }
            return actualCrls;
        }
    }

    /**
     * Index 0 writes to the primary RSA or GOST path and every later index writes to the secondary
     * one, so a third entry of the same algorithm overwrites the second's file.
     */
    public void dumpToFile(CRLWrapper crlWrapper, CryptoService cryptoService) throws CryptoException {
        try {
            for (int idx = 0; idx < crlWrapper.getEntries().size(); idx++) {
                CRLWrapper.CRLEntry entry = crlWrapper.getEntries().get(idx);
                X509CRL crl = entry.getCrl();
                // The delta is merged into the base before writing, so the file holds the combined
                // revocation list.
                if (null != entry.getDeltaCrl()) {
                    crl = ((AbstractCrlService) cryptoService.getCrlService()).mergeCrlAndDeltaCrl(crl, entry.getDeltaCrl());
                }
                // The CRL's own signature algorithm picks the path family; anything other than RSA
                // goes to the GOST path.
                DigitalSignatureAlgorithm alg = KeyStoreUtil.getAlgorithm(crl.getSigAlgName());

                String filePath;
                if (idx == 0) {
                    if (alg.equals(DigitalSignatureAlgorithm.RSA)) {
                        filePath = AbstractCrlService.prepareUrl(cryptoService.getConfig().getRsaCrlFilePath(), true);
                    } else {
                        filePath = AbstractCrlService.prepareUrl(cryptoService.getConfig().getGostCrlFilePath(), false);
                    }
                } else {
                    if (alg.equals(DigitalSignatureAlgorithm.RSA)) {
                        filePath = AbstractCrlService.prepareUrl(cryptoService.getConfig().getRsaCrlFilePath2(), true);
                    } else {
                        filePath = AbstractCrlService.prepareUrl(cryptoService.getConfig().getGostCrlFilePath2(), false);
                    }
                }

                // A blank path skips only this entry with a warning, and the loop goes on to the
                // next one.
                if (!StringUtils.isEmptyStringTrim(filePath)) {
                    dumpToFile(crl, filePath);
                } else {
                    LOG.warn("CRL file path to dump not configured for " + cryptoService.getProvider() + " " + alg);
                }
            }
        } catch (CryptoException ex) {
            LOG.error("Failed to dump CRL to file: " + ex.getMessage(), ex);
        }
    }

    /**
     * Writes the CRL's DER encoding to filePath; any failure, from encoding or from the save, is
     * logged and rethrown as a CryptoException with the CRL dump message id.
     */
    public void dumpToFile(X509CRL crl, String filePath) throws CryptoException {
        try
        {
            byte[] crlEncoded = crl.getEncoded();
            FileUtils.saveToFile(crlEncoded, filePath);
        } catch (Exception e) {
            LOG.error("Failed to save crl to file", e);
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CRL_DUMP, e, e.getMessage());
        }
    }

    /**
     * Only the copy of the values is made under the lock; the wrappers' entries are read outside
     * it. The order follows HashMap iteration, and each delta comes right after its base CRL.
     */
    public List<X509CRL> getAllCrls() {
        List<X509CRL> resultList = new ArrayList<>();
        List<CRLWrapper> wrappers;
        synchronized (mutex) {
            wrappers = new ArrayList<>(crlCacheMap.values());
        }
        for (CRLWrapper wrapper : wrappers) {
            for (CRLWrapper.CRLEntry entry : wrapper.getEntries()) {
                resultList.add(entry.getCrl());
                if (entry.getDeltaCrl() != null) {
                    resultList.add(entry.getDeltaCrl());
                }
            }
        }
        return resultList;
    }
}
