/*
 * Base crypto service that holds the provider, the configuration and the CRL, OCSP, timestamp and
 * PKCS#12 helpers it is built with, and creates one X.509 CertificateFactory for that provider.
 * The constructor wires itself into the CRL and OCSP services, so they reach the provider and
 * config back through it. Certificate-chain building, LDAP request data, policy and name handling,
 * and PKCS#7 provider detection are left to subclasses.
 */
package com.telvatra.crypto.impl;

import com.telvatra.crypto.CertificateType;
import com.telvatra.crypto.CryptoProvider;
import com.telvatra.crypto.api.CrlService;
import com.telvatra.crypto.api.CryptoService;
import com.telvatra.crypto.api.OcspService;
import com.telvatra.crypto.api.PKCS12CertParser;
import com.telvatra.crypto.api.TspService;
import com.telvatra.crypto.asn1.cms.X509NameEnum;
import com.telvatra.crypto.config.VerifyXmlConfig;
import com.telvatra.log.Logger;
import com.telvatra.utils.exception.CryptoException;
import com.telvatra.utils.exception.CryptoExceptionKeyHolder;

import java.net.URL;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

public abstract class AbstractCryptoService implements CryptoService {

    private static final Logger LOG = Logger.getLogger(AbstractCryptoService.class);

    /**
     * Its name selects both the certificate factory here and the provider that the CRL service
     * verifies with.
     */
    private CryptoProvider provider;
    private VerifyXmlConfig config;
    private CrlService crlService;
    private PKCS12CertParser parser;
    private TspService tspService;
    private OcspService ocspService;
    /**
     * Created once in the constructor and shared through getCertificateFactory.
     */
    private CertificateFactory factory;

    public AbstractCryptoService(
            CryptoProvider provider,
            VerifyXmlConfig config,
            CrlService crlService,
            PKCS12CertParser parser,
            TspService tspService,
            OcspService ocspService
    ) throws CryptoException {

        this.provider = provider;
        this.config = config;
        this.parser = parser;
        this.tspService = tspService;
        this.ocspService = ocspService;
        this.crlService = crlService;

        // Construction fails with CryptoException if the factory cannot be made. Only after that
        // do the casts hand this object to the CRL and OCSP services, which must be
        // AbstractCrlService and AbstractOcspService subclasses or a ClassCastException ends
        // construction. They receive the reference before any subclass constructor body has run.
        factory = createCertificateFactory();

        ((AbstractCrlService) crlService).setService(this);
        ((AbstractOcspService) ocspService).setService(this);
    }

    public CryptoProvider getProvider() {
        return provider;
    }

    public VerifyXmlConfig getConfig() {
        return config;
    }

    public CrlService getCrlService() {
        return crlService;
    }

    @Override
    public OcspService getOcspService() {
        return ocspService;
    }

    public TspService getTspService() {
        return tspService;
    }

    public PKCS12CertParser getCertParser() {
        return parser;
    }

    public CertificateFactory getCertificateFactory() {
        return factory;
    }

    /**
     * Looks the factory up by the provider's name, and maps a missing provider and any other
     * factory error to separate message ids.
     */
    private CertificateFactory createCertificateFactory() throws CryptoException {
        try {
            return CertificateFactory.getInstance("X.509", provider.name());
        } catch (CertificateException ex) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_GENERAL_ERROR, ex, ex.getMessage());
        } catch (NoSuchProviderException ex) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_PROVIDER, ex, ex.getMessage());
        }
    }

    public abstract void buildCertChain(URL caCertsUrl, String name, X509Certificate masterCert, CertificateFactory factory, List<X509Certificate> resultCertList, int maxCertChain, int minorCertChain) throws CryptoException;

    public abstract byte[] generateLdapRequestData(CertificateType type, PublicKey pubKey, PrivateKey signKey,
				PrivateKey encKey, X509Certificate certificate) throws CryptoException;

    public abstract List<String> getPolicyIdentifiers(X509Certificate cert) throws CryptoException;

    public abstract boolean isSubjectNamesEquals(String issuer, String subject);

    public abstract String getIssuerDn(List certList);

    public abstract CryptoProvider getProviderFromPKCS7(byte[] p7signed) throws CryptoException;

    public abstract String getSubjectPart(String dn, X509NameEnum subjectType);
}
