/*
 * Prepares Apache XML Security for GOST and RSA XML signatures through one static init call. When
 * CryptoFactory reports that it is not yet initialized, init can point the library at a bundled
 * configuration resource and then runs the library's own Init.init. It then binds three
 * signature-method URIs to this package's SignatureAlgorithmSpi classes and installs the Kalkan
 * and Gamma JCA providers if they are absent. Last, initApacheXmlSignature gives JCEMapper an
 * in-memory table that maps six algorithm URIs to JCA names. The static replaceConfig flag is read
 * only inside init, so setReplaceConfig must be called before init to have any effect.
 */
package com.telvatra.crypto.xmldsig;

import com.telvatra.crypto.CryptoFactory;
import com.telvatra.crypto.util.SecurityConstants;
import com.telvatra.log.Logger;
import com.telvatra.utils.exception.CryptoException;
import com.telvatra.utils.exception.CryptoExceptionKeyHolder;

import java.security.Security;

import javax.xml.parsers.DocumentBuilderFactory;

import kz.gamma.gost94.jce.provider.GammaTechProvider;
import kz.gov.pki.kalkan.jce.provider.KalkanProvider;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.algorithms.SignatureAlgorithm;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JCPXMLDSigInit {

    private static final Logger LOG = Logger.getLogger(JCPXMLDSigInit.class);

    /**
     * System property that Init.init reads to find its XML configuration resource; it has to be
     * set before Init.init for the bundled file to be used.
     */
    private static final String ALGORITHMS_CONFIG_PROPERTY = "org.apache.xml.security.resource.config";

    /**
     * Defaults to true and is only read when init gets past the CryptoFactory check, so changing
     * it afterwards does not alter an initialization already done.
     */
    private static boolean replaceConfig = true;

    /**
     * Does nothing when CryptoFactory.isInitialized() is true. Any failure before
     * initApacheXmlSignature is logged and rethrown as CryptoException, including Errors such as a
     * missing provider class, so callers see a single checked exception type.
     */
    public static void init() throws CryptoException {
        if (!CryptoFactory.isInitialized()) {
            LOG.debug("Initializing JCPXMLDSigInit...");
            try {
                // When false, the property is left as it is, so Init.init uses whatever value it
                // already has or the library's default configuration.
                if (replaceConfig) {
                    System.setProperty(ALGORITHMS_CONFIG_PROPERTY, "/com/telvatra/crypto/xmldsig/resources/config.xml");
                }
                // Must run before the register calls and the JCEMapper setup, because it loads the
                // library defaults that those steps then extend.
                Init.init();
                // Each register binds a signature-method URI to an SPI class name, which the
                // library instantiates for signatures that use that URI. Register throws if the
                // URI is already bound, and that exception ends up in the catch below.
                SignatureAlgorithm.register(SecurityConstants.GOST_XMLSIGN_METHOD_URI, SignatureGost34310.class.getCanonicalName());
                SignatureAlgorithm.register(SecurityConstants.RSA_XMLSIGN_METHOD_URI, SignatureRsa.class.getCanonicalName());
                SignatureAlgorithm.register(SecurityConstants.RSA_SHA256_XMLSIGN_METHOD_URI, SignatureRsaSha256.class.getCanonicalName());

                // Each provider is added only when none of that name is installed, so a repeated
                // run finds it and skips it; addProvider appends it at the lowest preference.
                if (Security.getProvider(SecurityConstants.KALKAN_PROVIDER) == null) {
                    Security.addProvider(new KalkanProvider());
                }

                if (Security.getProvider(GammaTechProvider.PROVIDER_NAME) == null) {
                    Security.addProvider(new GammaTechProvider());
                }
            } catch (Throwable ex) {
                LOG.error("Failed to initialize JCPXMLDSigInit", ex);
                throw new CryptoException(ex);
            }
            // Runs outside the try above, so its failures arrive through its own CryptoException
            // with a specific message id instead of the generic wrapping.
            initApacheXmlSignature();

            LOG.debug("Initializing JCPXMLDSigInit...OK");
        }
    }

    /**
     * Builds, as a DOM, the equivalent of a configuration file's JCEAlgorithmMappings section and
     * hands it to JCEMapper, which records each Algorithm element's URI together with its JCEName
     * and AlgorithmClass.
     */
    private static void initApacheXmlSignature() throws CryptoException {
        String methodName = "initApacheXmlSignature";
        LOG.debugMethodStarts(methodName);
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // JCEMapper finds the Algorithms and Algorithm children by the configuration
            // namespace, so the factory must be namespace-aware and every element is created in
            // configURI.
            dbf.setNamespaceAware(true);
            String configURI = "http://www.xmlsecurity.org/NS/#configuration";

            Document document = dbf.newDocumentBuilder().newDocument();
            Element mappingsElement = document.createElementNS(configURI, "JCEAlgorithmMappings");
            Element algorithmsElement = document.createElementNS(configURI, "Algorithms");

            // Each Algorithm entry below follows the same pattern: URI is the identifier used in
            // XML signatures, AlgorithmClass separates digests from signatures, and JCEName is the
            // name later handed to the JCA.
            Element gostDigestConfigElement = document.createElementNS(configURI, "Algorithm");
            gostDigestConfigElement.setAttribute("URI", SecurityConstants.GOST34311_DIGEST_METHOD_URI);
            gostDigestConfigElement.setAttribute("Description", "GOST 34.311 Digest");
            gostDigestConfigElement.setAttribute("AlgorithmClass", "MessageDigest");
            gostDigestConfigElement.setAttribute("RequirementLevel", "OPTIONAL");
            gostDigestConfigElement.setAttribute("JCEName", SecurityConstants.DIGEST_GOST3411);
            algorithmsElement.appendChild(gostDigestConfigElement);

            Element gostSignatureConfigElement = document.createElementNS(configURI, "Algorithm");
            gostSignatureConfigElement.setAttribute("URI", SecurityConstants.GOST_XMLSIGN_METHOD_URI);
            gostSignatureConfigElement.setAttribute("Description", "GOST 341094 Digital Signature Algorithm with GOST 34311 Digest");
            gostSignatureConfigElement.setAttribute("AlgorithmClass", "Signature");
            gostSignatureConfigElement.setAttribute("RequirementLevel", "OPTIONAL");
            gostSignatureConfigElement.setAttribute("JCEName", SecurityConstants.GOST3410);
            algorithmsElement.appendChild(gostSignatureConfigElement);

            Element rsaSignatureConfigElement = document.createElementNS(configURI, "Algorithm");
            rsaSignatureConfigElement.setAttribute("URI", SecurityConstants.RSA_XMLSIGN_METHOD_URI);
            rsaSignatureConfigElement.setAttribute("Description", "RSA with SHA1");
            rsaSignatureConfigElement.setAttribute("AlgorithmClass", "Signature");
            rsaSignatureConfigElement.setAttribute("RequirementLevel", "OPTIONAL");
            rsaSignatureConfigElement.setAttribute("JCEName", SecurityConstants.SHA1WITHRSA);
            algorithmsElement.appendChild(rsaSignatureConfigElement);

            Element sha1DigestConfigElement = document.createElementNS(configURI, "Algorithm");
            sha1DigestConfigElement.setAttribute("URI", SecurityConstants.SHA1_CUSTOM_DIGEST_METHOD_URI);
            sha1DigestConfigElement.setAttribute("Description", "SHA1");
            sha1DigestConfigElement.setAttribute("AlgorithmClass", "MessageDigest");
            sha1DigestConfigElement.setAttribute("RequirementLevel", "OPTIONAL");
            sha1DigestConfigElement.setAttribute("JCEName", SecurityConstants.DIGEST_SHA1);
            algorithmsElement.appendChild(sha1DigestConfigElement);

            Element rsaSha256SignatureConfigElement = document.createElementNS(configURI, "Algorithm");
            rsaSha256SignatureConfigElement.setAttribute("URI", SecurityConstants.RSA_SHA256_XMLSIGN_METHOD_URI);
            rsaSha256SignatureConfigElement.setAttribute("Description", "RSA Signature with SHA-256 message digest");
            rsaSha256SignatureConfigElement.setAttribute("AlgorithmClass", "Signature");
            rsaSha256SignatureConfigElement.setAttribute("RequirementLevel", "OPTIONAL");
            rsaSha256SignatureConfigElement.setAttribute("JCEName", SecurityConstants.SHA256WITHRSA);
            algorithmsElement.appendChild(rsaSha256SignatureConfigElement);

            Element sha256DigestConfigElement = document.createElementNS(configURI, "Algorithm");
            sha256DigestConfigElement.setAttribute("URI", SecurityConstants.SHA256_CUSTOM_DIGEST_METHOD_URI);
            sha256DigestConfigElement.setAttribute("Description", "SHA-1 message digest with 256 bit");
            sha256DigestConfigElement.setAttribute("AlgorithmClass", "MessageDigest");
            sha256DigestConfigElement.setAttribute("RequirementLevel", "RECOMMENDED");
            sha256DigestConfigElement.setAttribute("JCEName", SecurityConstants.DIGEST_SHA256);
            algorithmsElement.appendChild(sha256DigestConfigElement);

            mappingsElement.appendChild(algorithmsElement);

            // Makes JCEAlgorithmMappings the document element; JCEMapper.init receives that
            // element, not the document.
            document.appendChild(mappingsElement);

            JCEMapper.init(mappingsElement);
        } catch (Exception ex) {
            LOG.error("Failed to initialize Apache XML Signature", ex);
            // Only Exception is caught here, so an Error raised during parser setup propagates
            // unwrapped.
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_APACHED_SIGNATURE_ERROR, ex);
        }
        LOG.debugMethodEnds(methodName);
    }

    /**
     * Affects only later init calls that get past the CryptoFactory check.
     */
    public static void setReplaceConfig(boolean replaceConfig) {
        JCPXMLDSigInit.replaceConfig = replaceConfig;
    }
}
