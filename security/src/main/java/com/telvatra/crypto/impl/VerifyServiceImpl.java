/*
 * Verifies XML digital signatures, PKCS7 messages and X.509 certificates for the crypto layer. The
 * XML entry points parse bytes into a DOM and locate ds:Signature elements. They pack the
 * certificate, public key, optional timestamp and user agreement into a SignatureInfoDto, and can
 * also check the signature value and the certificate's validity at the signing time. Certificate
 * verification runs the expiration and validity-period checks, then checks trust against a root
 * looked up by authority id, then runs OCSP and CRL revocation according to the issuing service's
 * configuration. Gamma- and Kalkan-specific work is delegated to their singletons, and a static
 * field caches the certificate verifier chosen through a configured class name.
 */
package com.telvatra.crypto.impl;

import com.telvatra.crypto.CertificatePolicy;
import com.telvatra.crypto.CryptoFactory;
import com.telvatra.crypto.CryptoProvider;
import com.telvatra.crypto.DigitalSignatureAlgorithm;
import com.telvatra.crypto.api.CryptoService;
import com.telvatra.crypto.api.VerifyCertificateService;
import com.telvatra.crypto.api.VerifyService;
import com.telvatra.crypto.config.VerifyXmlConfig;
import com.telvatra.crypto.impl.gamma94.GammaVerifyServiceImpl;
import com.telvatra.crypto.impl.kalkan.KalkanVerifyServiceImpl;
import com.telvatra.crypto.model.SignatureInfoDto;
import com.telvatra.crypto.util.CertUtil;
import com.telvatra.crypto.util.KeyStoreUtil;
import com.telvatra.crypto.util.SecurityConstants;
import com.telvatra.log.Logger;
import com.telvatra.time.DateFormatEnum;
import com.telvatra.utils.CommonUtils;
import com.telvatra.utils.ReflectionUtils;
import com.telvatra.utils.XMLUtils;
import com.telvatra.utils.exception.CryptoException;
import com.telvatra.utils.exception.CryptoExceptionKeyHolder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements both interfaces so that an instance can serve as its own fallback certificate
 * verifier when no implementation class is configured; see getVerifyCertificateService.
 */
public class VerifyServiceImpl implements VerifyService, VerifyCertificateService {

    private static final Logger LOG = Logger.getLogger(VerifyServiceImpl.class);
    
    /**
     * Shared by all instances and set lazily on first use; once set, every instance reuses it,
     * even when it holds the instance that first fell back to itself.
     */
    private static VerifyCertificateService verifyCertificateService;
    /**
     * Returns the signer certificate only after the signature value has been checked; a failed
     * check surfaces as a CryptoException, not as a null result.
     */
    @Override
    public X509Certificate parseSignedXml(byte[] xml) throws CryptoException {
        Document doc = XMLUtils.readXml(xml, true);
        return parseXmlSignature(doc);
    }
    
    @Override
    public X509Certificate parseCertificateFromSignedXml(byte[] xml) throws CryptoException {
        Document doc = XMLUtils.readXml(xml, true);
        // Passes false, so the certificate is returned even when the signature value would not
        // verify and regardless of the signing-time validity.
        return parseXmlSignature(doc, false).getCertificate();
    }
    
    @Override
    public X509Certificate parseXmlSignature(Document doc) throws CryptoException{
        return parseXmlSignature(doc, true).getCertificate();
    }

    @Override
    public SignatureInfoDto parseSignedXmlWithUserAgreement(byte[] xml) throws CryptoException {
        Document doc = XMLUtils.readXml(xml, true);
        // Returns the whole DTO, so callers get the sign date and the user agreement text and UIN
        // along with the checked certificate.
        return parseXmlSignature(doc, true);
    }

    /**
     * Works on the single element that XMLUtils.selectSingleNode returns; any other signatures in
     * the document are not looked at here, unlike getCertificatesFromXml.
     */
    private SignatureInfoDto parseXmlSignature(Document doc, boolean checkSignature) throws CryptoException {
        // Fails fast if the crypto factory is not initialized, before any signature content is
        // parsed.
        CryptoFactory.checkInitialized();
        Element nsContext = XMLUtils.createDSctx(doc);
        Element signElement = XMLUtils.selectSingleNode(doc, nsContext);
        SignatureInfoDto dto = extractSignatureInfo(signElement);
        if (checkSignature) {
            // The check runs before the agreement is read, so a bad signature throws and no
            // agreement is extracted.
            checkSignatureValue(dto);
        }
        extractAgreement(signElement, dto);
        return dto;
    }
    private SignatureInfoDto extractSignatureInfo(Element signElement) throws CryptoException {
        try {
            // The second argument is the base URI, passed empty here as in
            // verifyXmlSignatureValue.
            XMLSignature signature = new XMLSignature(signElement, "");
            KeyInfo keyInfo = signature.getKeyInfo();
            Date signDate = null;
            Element timestampEl = XMLUtils.selectSingleNode(signElement, SecurityConstants.XML_SIGN_TIMESTAMP_XPATH);
            // The timestamp is optional; without it signDate stays null and checkSignatureValue
            // skips the signing-time validity check.
            if (timestampEl != null) {
                signDate = DateFormatEnum.DD_MM_YYYY_DASHES_HH_MM_SS_COLONS_TIME_ZONE.parse(timestampEl.getTextContent());
            }
            SignatureInfoDto dto = new SignatureInfoDto();
            // KeyInfo can carry a certificate, a bare public key, or both; both are stored so
            // checkSignatureValue can fall back to the key when the certificate is null.
            dto.setCertificate(keyInfo.getX509Certificate());
            dto.setSignDate(signDate);
            dto.setDocKey(keyInfo.getPublicKey());
            dto.setSignature(signature);
            return dto;
        } catch(Exception ex) {
            LOG.error("Faild to parse xml signature", ex);
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_XML_SIGNATURE, ex, ex.getMessage());
        }
    }
    
    private void extractAgreement(Element signElement, SignatureInfoDto dto) throws CryptoException {
        // The agreement is optional; when it is absent, neither agreement field of the DTO is set.
        Element userAgreementElement = XMLUtils.selectSingleNode(signElement, SecurityConstants.XML_SIGN_USER_AGREEMENT_XPATH);
        if (userAgreementElement != null) {
            // Only the first child node of the agreement element is serialized, so any nodes after
            // it are left out of the stored text.
            dto.setUserAgreement(XMLUtils.xmlToString(userAgreementElement.getFirstChild()));
            //getting UIN with separate query
            Element uinElement = XMLUtils.selectSingleNode(signElement, SecurityConstants.XML_SIGN_USER_AGREEMENT_UIN_XPATH);
            // The UIN is looked up only when an agreement exists; an agreement without a UIN
            // leaves userAgreementUin unset.
            if (uinElement != null) {
                dto.setUserAgreementUin(uinElement.getTextContent());
            }
        }
    }
    
    /**
     * Verifies with the embedded certificate if there is one, otherwise with the bare key, and
     * fails when neither is present.
     */
    private void checkSignatureValue(SignatureInfoDto dto) throws CryptoException  {
        try {
            // The certificate takes precedence; the bare key from KeyInfo is used only without a
            // certificate, and then there is no validity period to check.
            if (dto.getCertificate() != null) {
                boolean verified = dto.getSignature().checkSignatureValue(dto.getCertificate());
                if (!verified) {
                    throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_SIGNATURE);
                }
                LOG.debug("check signature timestamp");
                // Validity is checked at the signing time rather than now, so a certificate that
                // expired after the document was signed still passes; with no timestamp this step
                // is skipped.
                if (dto.getSignDate() != null) {
                    checkCertificateValidity(dto.getCertificate(), dto.getSignDate());
                }
            } else if (dto.getDocKey() != null) {
                boolean verified = dto.getSignature().checkSignatureValue(dto.getDocKey());
                if (!verified) {
                    throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_SIGNATURE);
                }
            } else {
                throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_XML_PUBLIC_KEY_ERROR);
            }
        }catch(Exception ex) {
            LOG.error("Faild to parse xml signature", ex);
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_SIGNATURE, ex, ex.getMessage());
        }
    }
    
    @Override
    public SignatureInfoDto[] getCertificatesFromXml(byte[] data) throws CryptoException {
        Document document = XMLUtils.readXml(data, true);
        return getCertificatesFromXml(document);
    }
    
    /**
     * Collects each signature that shares the parent of the first signature found. For example, if
     * the first two found sit under the root and a third sits inside a child element, two DTOs are
     * returned. No signature value is checked here.
     */
    private SignatureInfoDto[] getCertificatesFromXml(Document document) throws CryptoException {
        CryptoFactory.checkInitialized();
        List<SignatureInfoDto> certs = new ArrayList<SignatureInfoDto>();
        Element nsContext = XMLUtils.createDSctx(document);
        NodeList list = XMLUtils.selectNodeList(document, nsContext);
        Node docNode = null;
        for(int i=0; i<list.getLength(); i++) {
            Element signElement = (Element)list.item(i);
            Node parentNode = signElement.getParentNode();
            if (docNode == null) {
                docNode = parentNode;
            }
            if (parentNode.equals(docNode)) {
                SignatureInfoDto dto = extractSignatureInfo(signElement);
                extractAgreement(signElement, dto);
                certs.add(dto);
            }
        }
        // An empty node list gives an empty array, not null.
        return certs.toArray(new SignatureInfoDto[certs.size()]);
    }

    @Override
    public byte[] verifyCertificate(X509Certificate cert) throws CryptoException {
        // Delegates to the configured verifier, which is this instance when none is configured;
        // the result is null on every path.
        getVerifyCertificateService().verifyX509Certificate(cert);
        return null;
    }

    @Override
    public void verifyX509Certificate(X509Certificate cert) throws CryptoException {

        CryptoFactory.checkInitialized();

        // The cast requires the service that CertUtil picks for the certificate to extend
        // AbstractCryptoService; that service's configuration decides which revocation checks run
        // below.
        AbstractCryptoService service = (AbstractCryptoService)CertUtil.getService(cert);
        VerifyXmlConfig config = service.getConfig();
        
        long timeStart = System.currentTimeMillis();
        
        LOG.debug("Start verify certificate '" + cert.getSubjectDN().getName() + "'.");
        
        // check expiration
        LOG.debug("Verify validity expiration.");
        
        // Expiration is checked first by algorithm family, then the general validity period at the
        // current time, because checkCertificateValidity treats a null date as now.
        verifyCertificateExpiration(cert);
            
        checkCertificateValidity(cert, null);
        
        LOG.debug("Verify certificate trusted.");
        // verify trusted
        X509Certificate rootCert = verifyCertificateTrusted(cert);
        
        // Revocation checks run only with a root in hand; OCSP runs before CRL, and each is
        // enabled separately in config, so both, either or neither may run.
        if (rootCert != null) {
            if (config.isUseOcsp()) {
                // Nothing returned by checkRevocation is inspected here, so only an exception from
                // it stops verification.
                service.getOcspService().checkRevocation(cert);
            } else {
                LOG.debug("useOcsp not set. skipping check");
            }

            if (config.isUseCrl()) {
                LOG.debug("useCRL set. starting check");
                if (service.getCrlService().isCertificateRevoked(cert)) {
                    LOG.debug("'" + cert.getSubjectDN().getName() + "' - Revoked");
                    throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERT_ALREADY_REVOKED);
                }

                LOG.debug("'" + cert.getSubjectDN().getName() + "' - Good");
            } else {
                LOG.debug("useCRL not set. skipping check");
            }

        }

        LOG.debug("Certificate verify executed for " + (System.currentTimeMillis() - timeStart)+" ms");
    }

    @Override
    public void verifyCertificateExpiration(X509Certificate certificate) throws CryptoException {
        // GOST and RSA certificates go to separate CertUtil period checks; any certificate that
        // isCertGost rejects takes the RSA path.
        if (CertUtil.isCertGost(certificate)) {
            CertUtil.checkGostCertPeriodValidity(certificate);
        } else {
           CertUtil.checkRsaCertPeriodValidity(certificate);
        }
    }

    /**
     * @return always null
     */
    @Override
    public byte[] verifyCertificate(byte[] certData, CryptoProvider provider) throws CryptoException {

        // Decodes the bytes with the named provider before verifying; provider must not be null,
        // since its name is read.
        ByteArrayInputStream bis = new ByteArrayInputStream(certData);
        X509Certificate cert = CertUtil.readCertificate(bis, provider.name());
        return verifyCertificate(cert);
    }

    /**
     * Validates PKCS7 signature
     */
    @Override
    public boolean verifyPKCS7Message(byte[] message, CryptoProvider provider) throws CryptoException {

        boolean result = false;
        // Only GAMMA94 and KALKAN are handled; any other provider leaves result false, so the
        // message is reported as unverified rather than rejected with an exception.
        switch(provider) {
            case GAMMA94: result = GammaVerifyServiceImpl.getInstance().verifyPKCS7Message(message);
                break;
            case KALKAN: result = KalkanVerifyServiceImpl.getInstance().verifyPKCS7Message(message);
                break;
        }

        return result;
    }

    /**
     * проверяет, подписан ли доверительным сертификатом, возвращает сертификат КУЦ
     */
    @Override
    public X509Certificate verifyCertificateTrusted(X509Certificate cert) throws CryptoException {

        CryptoFactory.checkInitialized();

        LOG.debug("checking whether signed with trusted certificate...");
        // The root is found by the certificate's authority id; a null root from that lookup is
        // reported as an untrusted root.
        X509Certificate rootCert = CertUtil.getRootDTOByAuthorityId(cert).getRootCertificate();
        if (rootCert == null) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE_UNTRUSTED_ROOT);
        }

        LOG.debug("cache hit. checking certificate signature");
        // Checks the certificate's signature against the root's public key, and for non-Kalkan
        // providers also the root's self-signature, before returning the root.
        verifyCert(cert, rootCert);
        return rootCert;
    }

    @Override
    public void verifyCertificatePolicies(X509Certificate cert) throws CryptoException {

        CryptoFactory.checkInitialized();

        AbstractCryptoService service = (AbstractCryptoService) CertUtil.getService(cert);
        // Only certificates whose service has the KALKAN provider have their policies checked; any
        // other provider is rejected outright.
        if (!service.getProvider().equals(CryptoProvider.KALKAN)) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERT_POLICY_VERIFY, "Not NCA certificate");
        }
        verifyCertificatePolicies(cert, service);
    }

    @Override
    public void checkCertificateValidity(X509Certificate cert, Date date) throws CryptoException {

        LOG.debug("checking validity period");
        // A null date means now; checkSignatureValue passes the signing time instead.
        date = date != null ? date : new Date();

        try {
            // Both not-yet-valid and expired certificates throw here; the rethrown exception
            // carries the key algorithm, the subject and both validity bounds formatted with
            // DD_MM_YYYY_DOTS.
            cert.checkValidity(date);

        } catch (Exception e) {
            LOG.error("Certificate not valid ! : {}", e.getLocalizedMessage());
           throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE_CHECKING_VALIDITY, 
                    e.getMessage(), cert.getPublicKey().getAlgorithm(), cert.getSubjectDN().getName(), 
                    DateFormatEnum.DD_MM_YYYY_DOTS.format(cert.getNotBefore()), DateFormatEnum.DD_MM_YYYY_DOTS.format(cert.getNotAfter()));
        }
    }
    
    private void checkRootCertificateValidity(X509Certificate rootCert, Date date) throws CryptoException {

        LOG.debug("checking validity period for root certificate: " + rootCert.getSubjectDN());
        date = date != null ? date : new Date();

        try {
            rootCert.checkValidity(date);
        } catch (Exception e) {
            LOG.error("Root certificate not valid ! : {}", e.getLocalizedMessage());
           throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_ROOT_CERTIFICATE_VALIDITY_PERIOD, 
                    e, e.getMessage());
        }
    }

    // проверяем соответствие политикам сертификации но только для некг
    private void verifyCertificatePolicies(X509Certificate cert, AbstractCryptoService service) throws CryptoException {

        List<String> list = service.getPolicyIdentifiers(cert);
        // Each policy OID must map to a known CertificatePolicy, and the first unknown OID aborts
        // with that OID in the message; a certificate with no policies passes.
        for (String policyOid : list) {
            if (null == CertificatePolicy.getByOid(policyOid)) {
                throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERT_POLICY_VERIFY, policyOid);
            }
        }
    }

    /**
     * Validates certificate for necessary extensions to sign OCSP responses
     */
    public void verifyOcspCertificate(X509Certificate cert) throws CryptoException {
        LOG.debug("verifyOcspCertificate started");

        // The provider selects which per-provider caches are used; both maps are keyed by the
        // subject key identifier computed below.
        CryptoProvider provider = CertUtil.getCryptoProvider(cert);
        CryptoService service = CertUtil.getCryptoService(provider);

        BigInteger certId;
        try {
            certId = service.getSubjectKeyId(cert);
        } catch (IOException e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE, e, e.getMessage());
        }

        LOG.debug("checking sign cache entry for key=" + certId);
        // A certificate already in the sign cache is accepted with no further checks, so later
        // calls for the same key skip everything below.
        if (CertUtil.getCertSignMap(provider).containsKey(certId)) {
            LOG.debug("cache hit. certificate trusted");

        } else {

            LOG.debug("checking whether signed with root certificate...");
            LOG.debug("checking root cache entry for key=" + certId);
            X509Certificate equalRootCert = CertUtil.getCertRootMap(provider).get(certId);

            // A root-cache hit means a root shares this key id; the certificate is verified
            // against that root, and the OCSP key-usage check is not applied on this branch.
            if (equalRootCert != null) {
                LOG.debug("cache hit. checking certificate signature");
                verifyCert(cert, equalRootCert);

            } else {
                // Otherwise the full trust check runs, and the certificate must also carry the key
                // usage needed for OCSP, or an invalid-key error is raised.
                verifyCertificateTrusted(cert);

                LOG.debug("checking OCSP key usage");
                // check antother keyext
                if (!service.getOcspService().hasKeyUsage(cert)) {
                    throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_INVALID_KEY);
                }
            }

            LOG.debug("adding sign cache entry key=" + certId);
            // The entry is added only after the checks above succeed; any exception leaves the
            // cache unchanged.
            CertUtil.getCertSignMap(provider).put(certId, cert);
        }

        LOG.debug("verifyOcspCertificate finished");
    }
    
    private void verifyCert(X509Certificate cert, X509Certificate rootCertificate) throws CryptoException {

        // The provider name is taken from the certificate itself, as CertUtil resolves it.
        CryptoProvider provider = CertUtil.getCryptoProvider(cert);
        String providerName = provider.name();
        verifyCert(cert, rootCertificate, providerName);
    }
    
    private void verifyCert(X509Certificate cert, X509Certificate rootCertificate, String providerName) throws CryptoException {
        
        //todo: choose correct provider for computation
        String methodName = "verifyCert";
        LOG.debugMethodStarts(methodName);
        LOG.debugDuringMethodFlow(methodName, "User certificate s/n: {}, root certificate s/n: {}, provider: {}", 
                CommonUtils.integerToHex(cert.getSerialNumber()), CommonUtils.integerToHex(rootCertificate.getSerialNumber()), providerName);
        try {
            // With a provider name, both verifications use that JCA provider; the root's
            // self-signature check is skipped when the name equals the Kalkan constant.
            if (providerName != null && providerName.length() > 0) {
                LOG.debugDuringMethodFlow(methodName, " checking user certificate");
                cert.verify(rootCertificate.getPublicKey(), providerName);
                if(!providerName.equals(SecurityConstants.KALKAN_PROVIDER)){
                    LOG.debugDuringMethodFlow(methodName," checking root certificate");
                    rootCertificate.verify(rootCertificate.getPublicKey(), providerName);
                }
            } else {
                // Without a name, Certificate.verify picks a provider from the installed JCA
                // providers.
                LOG.warn(methodName, " providerName is null, using default !");
                LOG.debugDuringMethodFlow(methodName, " checking user certificate");
                cert.verify(rootCertificate.getPublicKey());
                if(!SecurityConstants.KALKAN_PROVIDER.equals(providerName)){
                    LOG.debugDuringMethodFlow(methodName," checking root certificate");
                    rootCertificate.verify(rootCertificate.getPublicKey());
                }
            }
        }  catch (CertificateException e) {
            LOG.error("Error during creating X509 certificate", e);
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE_CHECKING_VALIDITY, e, e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            LOG.error("No such cryptographycal algorithm", e);
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_ALGORITHM, e, e.getMessage());
        } catch (InvalidKeyException e) {
            LOG.error("Invalid key", e);
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_INVALID_KEY, e,   e.getMessage());
        } catch (NoSuchProviderException e) {
            LOG.error("No such cryptographycal provider. Check that your provider is in classpath", e);
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_PROVIDER, e, e.getMessage());
        } catch (SignatureException e) {
            LOG.error("Certificate signature not valid", e);
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_SIGNATURE, e, e.getMessage());
        }
    }
    /**
     * Validates xml signature
     * @param is - input stream of signed xml document
     * @param signature - signature value
     */
    @Override
    public boolean verifyXmlStream(InputStream is, byte[] signature) throws CryptoException {
        // Delegates to the Gamma singleton; no provider is chosen here.
        return GammaVerifyServiceImpl.getInstance().verifyXmlStream(is, signature);
    }

    /**
     * See {@link com.telvatra.crypto.api.VerifyCertificateService#checkUserAndRootCertsCompliance(java.lang.String, java.lang.String, java.lang.String)}
     */
    @Override
    public boolean checkUserAndRootCertsCompliance(String signCertPath, String exchangeCertPath, String gdmsKeyStorePath) throws CryptoException {
        // Like getRootCertificateStructures, this is handed to the Gamma singleton unchanged.
        return GammaVerifyServiceImpl.getInstance().checkUserAndRootCertsCompliance(signCertPath, exchangeCertPath, gdmsKeyStorePath);
    }

    /**
     * See {@link com.telvatra.crypto.api.VerifyCertificateService#getRootCertificateStructures(java.lang.String, java.util.List)}
     */
    @Override
    public List getRootCertificateStructures(String pathToMGDKeyStore, List personalCertStructs) throws CryptoException {
        return GammaVerifyServiceImpl.getInstance().getRootCertificateStructures(pathToMGDKeyStore, personalCertStructs);
    }

    @Override
    public void checkCertificateForSignature(X509Certificate certificate) throws CryptoException {
    	//todo: choose correct provider for computation
    	String methodName = "checkCertificateForSignature";
        
        // One timestamp is taken up front, so the logged date and the checked date are the same.
        Date actualDate = new Date();
        
    	LOG.debugMethodStarts(methodName, "certificate: s/n={}, pub. key alg={}, date to check={}", 
                CommonUtils.integerToHex(certificate.getSerialNumber()), certificate.getPublicKey().getAlgorithm(), actualDate);

    	//checking validity
        try {
            checkCertificateValidity(certificate, actualDate);
            LOG.debugDuringMethodFlow(methodName, "Certificate validity is OK !");
        }
        catch (CryptoException e) {
            // The validity failure is rethrown with the certificate's details but without the
            // original exception as its cause.
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE_CHECKING_VALIDITY, 
                    certificate.getPublicKey().getAlgorithm(), certificate.getSubjectDN().getName(), 
                    DateFormatEnum.DD_MM_YYYY_DOTS.format(certificate.getNotBefore()), DateFormatEnum.DD_MM_YYYY_DOTS.format(certificate.getNotAfter()));
        }
        
        // Key usage is checked only for a certificate that is currently valid; the usage rule
        // itself is applied by CertUtil.isKeyUsageForSign.
        if ( !CertUtil.isKeyUsageForSign(certificate)) {
        	LOG.error(" key usage not contains digitalSignature and nonRepudiation usages and not contains certificateSign and cRLSign usages!");
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_WRONG_KEY_USAGE_SIGNATURE);
        }
        
        LOG.debugMethodEnds(methodName);
    }

    @Override
    public boolean checkCertificateSignature(X509Certificate userCertificate, X509Certificate rootCertificate, String providerName) {
    	// Starts true and becomes false only on a CryptoException from verifyCert; runtime
    	// exceptions still reach the caller.
    	boolean result = true;
    	String methodName = "checkCertificateSignature";
        
        LOG.debugMethodStarts(methodName);
        
        LOG.debugDuringMethodFlow(methodName, "User certificate s/n: {}, root certificate s/n: {}, provider: {}", 
                CommonUtils.integerToHex(userCertificate.getSerialNumber()), CommonUtils.integerToHex(rootCertificate.getSerialNumber()), providerName); 

        try {
			// Uses the caller's provider name as given; a null or empty name falls back to the
			// default JCA providers.
			verifyCert(userCertificate, rootCertificate, providerName);
		}
		catch (CryptoException e)
		{
			result = false;
		}
    	
        LOG.debugMethodEnds(methodName, result);
        
        return result;
    }

    @Override
    public boolean isXmlSigned(byte[] data) throws CryptoException {
        // Reports only whether a signature element is present; nothing is verified, and no
        // initialization check is made first.
        Document document = XMLUtils.readXml(data, true);
        Element nsContext = XMLUtils.createDSctx(document);
        return XMLUtils.selectSingleNode(document, nsContext) != null;
    }

    // checks signature values of the signatures placed directly under the root element; a
    // document with none there is not reported as verified
    @Override
    public boolean verifyXmlSignatureValue(byte[] data) throws CryptoException {
        CryptoFactory.checkInitialized();
        try 
        {
            String methodName = "verifyXmlSignatureValue";
            LOG.debugMethodStarts(methodName);
            Document document = XMLUtils.readXml(data, true);
            Element nsContext = XMLUtils.createDSctx(document);
            NodeList nl = XMLUtils.selectNodeList(document, nsContext);

            // Signatures are processed in the order sortSignElements returns.
            List<Element> signElements = XMLUtils.sortSignElements(nl);
            boolean verified = false;
            
            for (Element signElement : signElements){
                // Only signatures whose parent is the document element are considered; nested ones
                // are skipped without affecting the result.
                if (!isSignElementChildOfRoot(signElement)) {
                    continue;
                }
                XMLSignature signature = new XMLSignature(signElement, "");
                KeyInfo keyInfo = signature.getKeyInfo();
                X509Certificate signerCert = keyInfo.getX509Certificate();
                // A signature without an embedded certificate is an error here rather than being
                // checked with a bare key; the catch below turns the XMLSignatureException into a
                // CryptoException.
                if (signerCert == null) {
                    LOG.error("Xml document doesn't contain certificate info");
                    throw new XMLSignatureException("Xml document doesn't contain certificate info");
                }
                // The algorithm is looked up only for the debug log.
                DigitalSignatureAlgorithm signAlg = KeyStoreUtil.keyAlgorithm(signerCert.getPublicKey());
                LOG.debugDuringMethodFlow(methodName, "Signer: {}.", signerCert.getSubjectDN().getName());
                LOG.debugDuringMethodFlow(methodName, "Signer cert. s/n: {}.", CommonUtils.integerToHex(signerCert.getSerialNumber()));
                LOG.debugDuringMethodFlow(methodName, "Signer cert. public key alg. is: {}", signAlg);
                // Only the signature value is checked, not the signer's validity or trust; the
                // first invalid signature returns false, so later ones are not examined.
                if (!signature.checkSignatureValue(signerCert)){
                    LOG.debugDuringMethodFlow(methodName, "Signer's signature is not valid.");
                    LOG.debugMethodEnds(methodName, false);
                    return false;
                }
                verified = true;
            }
            LOG.debugDuringMethodFlow(methodName, "Signer's signature is valid.");
            LOG.debugMethodEnds(methodName, verified);
            return verified;
        }
        catch (XMLSecurityException e)
        {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_SEC_XMLDSIG_SIGN_CREATE_ERROR, e, e.getMessage());
        }
    }
    /**
     * Checks if given XML sign element is child element of root
     * @param signElement - element to check
     * @return TRUE if given sign element is ds:Signature of root document
     */
    private boolean isSignElementChildOfRoot(Element signElement) {
        // For <root><ds:Signature/></root>, the parent is root, the grandparent is the Document
        // node and the Document has no parent, so the result is true; one level deeper, the
        // great-grandparent is the Document and the result is false.
        return (signElement.getParentNode() != null && signElement.getParentNode().getParentNode() != null && signElement.getParentNode().getParentNode().getParentNode() == null);
    }
    
    /**
     * Resolves the verifier lazily from the configured class name; a missing property, or a
     * CryptoException while creating the instance, makes this instance the verifier.
     */
    private VerifyCertificateService getVerifyCertificateService() {
        if (verifyCertificateService == null) {
            try {
                String className = CryptoFactory.getProperty(VerifyXmlConfig.PROPERTY_VERIFY_CERTIFICATE_SERVICE_CLASS);
                if (className == null) {
                    throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE);
                }
                verifyCertificateService = (VerifyCertificateService) ReflectionUtils.getClassInstance(className);
                LOG.debug("Revocation service class implementor: "+ className);
            } catch (CryptoException e) {
                LOG.warn("Default verify certificate service class implementor is used: com.telvatra.crypto.impl.VerifyServiceImpl");
                // The fallback is stored in the static field too, so the lookup is not retried and
                // other instances also use this one.
                verifyCertificateService = this;
            }
        }
        return verifyCertificateService;
    }
}
