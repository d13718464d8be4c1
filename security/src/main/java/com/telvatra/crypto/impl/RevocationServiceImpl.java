/*
 * Decides whether a certificate is revoked by looking it up in the CRLs of the crypto provider
 * that matches the certificate. The provider's CRL service supplies a wrapper of base and optional
 * delta CRLs; the certificate's signature algorithm picks RSA or the other CRL set. It throws when
 * no CRL is available, and otherwise reports true if any entry lists the certificate.
 */
package com.telvatra.crypto.impl;

import com.telvatra.crypto.CryptoFactory;
import com.telvatra.crypto.CryptoProvider;
import com.telvatra.crypto.api.CryptoService;
import com.telvatra.crypto.api.RevocationService;
import com.telvatra.crypto.model.CRLWrapper;
import com.telvatra.crypto.util.CertUtil;
import com.telvatra.crypto.util.KeyStoreUtil;
import com.telvatra.log.Logger;
import com.telvatra.utils.exception.CryptoException;
import com.telvatra.utils.exception.CryptoExceptionKeyHolder;

import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;

public class RevocationServiceImpl implements RevocationService {

    private static final Logger LOG = Logger.getLogger(RevocationServiceImpl.class);

    @Override
    public boolean isCertificateRevoked(X509Certificate certificate) throws Exception {
        // The certificate's signature algorithm name, not its key, decides whether the RSA CRL set
        // is requested.
        boolean isRSA = KeyStoreUtil.isRSAKeyAlgorithm(certificate.getSigAlgName());
        CryptoProvider provider = CertUtil.getCryptoProvider(certificate);
        CryptoService cryptoService = CryptoFactory.getCryptoService(provider.name());

        // The cast requires the provider's CRL service to be an AbstractCrlService; any other type
        // fails with ClassCastException.
        AbstractCrlService crlService = (AbstractCrlService) cryptoService.getCrlService();
        CRLWrapper crlWrapper = crlService.getCRL(isRSA);

        // A missing CRL raises an exception rather than being read as "not revoked".
        if (null == crlWrapper) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_SEC_CRL_NOT_FOUND, "Actual CRL not found");
        }

        LOG.debug(certificate.getSerialNumber().toString());
        LOG.debug("provider: {} ; gost crl file path: {} ; rsa crl file path: {}", provider, cryptoService.getConfig().getGostCrlFilePath(), cryptoService.getConfig().getRsaCrlFilePath());

        // Is the certificate revoked ?
        boolean certificateIsRevoked = false;

        for (CRLWrapper.CRLEntry entry : crlWrapper.getEntries()) {
            X509CRLEntry crlEntry = entry.getCrl().getRevokedCertificate(certificate);

            // The delta is searched only when the base CRL has no entry for the certificate, so a
            // revocation in the base takes precedence.
            if (null == crlEntry && entry.getDeltaCrl() != null) {
                LOG.debug("delta crl");
                crlEntry = entry.getDeltaCrl().getRevokedCertificate(certificate);
            }

            if (null == crlEntry) {
                LOG.debug("The Certificate '" + certificate.getSubjectDN().getName() + "' is not revoked");
            } else {
                LOG.debug("The certificate '" + certificate.getSubjectDN().getName() + "'(sn = " + crlEntry.getSerialNumber() + ") was revoked at " + crlEntry.getRevocationDate());
                certificateIsRevoked = true;
            }
        }
        return certificateIsRevoked;
    }
}
