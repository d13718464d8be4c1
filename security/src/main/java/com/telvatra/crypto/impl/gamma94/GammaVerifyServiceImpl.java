/*
 * Verifies signed data and certificate links using the provider named in SecurityConstants.
 * verifyPKCS7Message parses a CMS message, takes its first signer, finds that signer's certificate
 * inside the message and checks the signature. verifyXmlStream checks each selected XML signature
 * in two steps: it recomputes the digest of the streamed data and compares it with the DigestValue
 * text, then canonicalizes SignedInfo and verifies the signature with the KeyInfo certificate's
 * key. The remaining methods turn X.509 certificates into structures and look them up among root
 * certificates read from a key store file through OldBinStorage.
 */
package com.telvatra.crypto.impl.gamma94;

import com.telvatra.crypto.CryptoFactory;
import com.telvatra.crypto.CryptoProvider;
import com.telvatra.crypto.DigitalSignatureAlgorithm;
import com.telvatra.crypto.impl.gamma94.bin.BinStorage;
import com.telvatra.crypto.impl.gamma94.bin.OldBinStorage;
import com.telvatra.crypto.util.CertUtil;
import com.telvatra.crypto.util.SecurityConstants;
import com.telvatra.encoders.UrlBase64Encoder;
import com.telvatra.log.Logger;
import com.telvatra.utils.FileUtils;
import com.telvatra.utils.XMLUtils;
import com.telvatra.utils.exception.CryptoException;
import com.telvatra.utils.exception.CryptoExceptionKeyHolder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kz.gamma.gost94.asn1.cryptopro.GammaObjectIndentifiers;
import kz.gamma.gost94.asn1.oiw.OIWObjectIdentifiers;
import kz.gamma.gost94.asn1.x509.X509CertificateStructure;
import kz.gamma.gost94.cms.CMSException;
import kz.gamma.gost94.cms.CMSSignedData;
import kz.gamma.gost94.cms.SignerInformation;

import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GammaVerifyServiceImpl {

	private static final Logger LOG = Logger.getLogger(GammaVerifyServiceImpl.class);
	
    /**
     * Provider name passed to the CMS parsing, signer verification, certificate reading and
     * Signature lookups below; the digest call uses CryptoProvider.GAMMA94 instead.
     */
    private final static String provider = SecurityConstants.GAMMATECH_PROVIDER;
    /**
     * Shared instance built at class load; the constructor is public, so callers may still create
     * their own.
     */
    private final static GammaVerifyServiceImpl INSTANCE = new GammaVerifyServiceImpl();

    public GammaVerifyServiceImpl(){
    	// nop
    }
    public static GammaVerifyServiceImpl getInstance() throws CryptoException {
    	// The returned service is discarded; the call is made only for its effect, and a
    	// CryptoException it throws reaches the caller instead of the instance.
    	CryptoFactory.getCryptoService(CryptoProvider.GAMMA94);
        return INSTANCE;
    }

    /**
     * Verifies the first signer of a PKCS#7 signed message against its embedded certificate.
     * @param message PKCS#7 signed data
     * @return true if the signature is valid
     * @throws CryptoException
     */
	public boolean verifyPKCS7Message(byte[] message) throws CryptoException {
        try {
        	final String methodName = "verifyPKCS7Message";
        	LOG.debugMethodStarts(methodName);
			CMSSignedData cmsSignedData = new CMSSignedData(message);
			// The "Collection" store type builds a CertStore from the certificates and CRLs
			// carried inside the message itself.
			CertStore certs = cmsSignedData.getCertificatesAndCRLs("Collection", provider);
			Collection<SignerInformation> signers = cmsSignedData.getSignerInfos().getSigners();
			// No signers is reported with the same certificate-read key as a missing signer
			// certificate.
			if(signers.isEmpty()){
				throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_X509_CERT_READ);
			}
			// Only the first signer is checked, so further signers in the message have no effect
			// on the result.
			SignerInformation signer = signers.iterator().next();
        	LOG.debugDuringMethodFlow(methodName, "Verifying sign in gamma94: {}", signer.getSID().toString());
			// Certificates are matched against the signer's identifier; only the first match is
			// used for verification.
			Collection<? extends Certificate> certCollection = certs.getCertificates(signer.getSID());
			Iterator<? extends Certificate> certIterator = certCollection.iterator();
			if (!certIterator.hasNext()) {
				throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_X509_CERT_READ);
			}
			X509Certificate cert = (X509Certificate) certIterator.next();
			if (signer.verify(cert, provider)) {
				return true;
			} else {
	        	LOG.debugDuringMethodFlow(methodName, "Sign of signer {} is false", signer.getSID().toString());	
	        	LOG.debugMethodEnds(methodName, false);			
				return false;
			}			
		} catch (CMSException cmse) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_SIG_VERIFY_PKCS_CERT_STORE, cmse, cmse.getMessage());
		} catch (NoSuchAlgorithmException nsae) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_SIG_VERIFY_PKCS, nsae,  nsae.getMessage());
		} catch (NoSuchProviderException nspe) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_SIG_VERIFY_PKCS, nspe,  nspe.getMessage());
		} catch (CertStoreException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_SIG_VERIFY_PKCS_CERT_STORE, e,  e.getMessage());
		} catch (CertificateExpiredException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_SIG_VERIFY_PKCS_CERT_EXPIRED, e,  e.getMessage());
		} catch (CertificateNotYetValidException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_SIG_VERIFY_PKCS_CERT_NOT_YET_VALID, e,  e.getMessage());
		}
	}

    /**
     * Verifies every XML signature in the given signature document against the data read from the stream.
     */
    public boolean verifyXmlStream(InputStream is, byte[] signature) {
        // Starting at false means an empty signature list, or an exception before any check,
        // yields false.
        boolean result = false;
        try {
            // The data is read once, as each signature digests it again.
            byte[] data = is.readAllBytes();
            Document origXml = XMLUtils.readXml(signature, true);
            Element nsContext = XMLUtils.createDSctx(origXml);
            NodeList nodeList = XMLUtils.selectNodeList(origXml, nsContext);
            // Signature elements are found through the ds namespace context and then ordered by
            // sortSignElements; the loop stops at the first failure.
            List<Element> signElements = XMLUtils.sortSignElements(nodeList);
            Iterator signElementIterator = signElements.iterator();
            while(signElementIterator.hasNext()) {

                Element signElement = (Element) signElementIterator.next();
                // An empty base URI is given, so the signature is built from the element alone.
                XMLSignature sig = new XMLSignature(signElement, "");

                KeyInfo keyInfo = sig.getKeyInfo();
                X509Certificate docCert = keyInfo.getX509Certificate();
                // The key algorithm name picks the digest: GOST3410 gives the GOST R 34.11 OID,
                // RSA gives the SHA-1 OID, and any other name throws an IOException, which the
                // catch below turns into a printed trace.
                String signAlgorithm = docCert.getPublicKey().getAlgorithm();

                String digestAlgorithm;

                if(DigitalSignatureAlgorithm.GOST3410.name().equals(signAlgorithm)) {
                    digestAlgorithm = GammaObjectIndentifiers.gostR3411.getId();
                }
                else if(DigitalSignatureAlgorithm.RSA.name().equals(signAlgorithm)) {
                    digestAlgorithm = OIWObjectIdentifiers.idSHA1.getId();
                }
                else {
                    throw new IOException("not supported public key algorithm");
                }

                // Check data digest
                byte[] digest = CryptoFactory.getSignService().calculateDataDigest(new ByteArrayInputStream(data), digestAlgorithm, CryptoProvider.GAMMA94);
                String digestStr = new String(UrlBase64Encoder.encode(digest));

                Element digestValue = XMLUtils.selectSingleNode(signElement, SecurityConstants.XML_SIGN_DIGEST_XPATH);
                String signedDigest = digestValue.getTextContent();

                // A digest mismatch ends the loop with false before the signature itself is
                // checked.
                if(!digestStr.equals(signedDigest)) {
                    result = false;
                    break;
                }

                // Check sign
                String canonAlg = XMLUtils.selectSingleNode(signElement, SecurityConstants.XML_SIGN_CANONICALIZATION_METHOD_XPATH).getAttribute(SecurityConstants.XML_SIGN_ALGORITHM_TAG);
                Element signedInfo = XMLUtils.selectSingleNode(signElement, SecurityConstants.XML_SIGN_SIGNED_INFO_TAG);
                Canonicalizer canonicalizer = Canonicalizer.getInstance(canonAlg);
                byte[] canonicalBytes = canonicalizer.canonicalizeSubtree(signedInfo);
                String canonicalString = new String(canonicalBytes, "UTF-8").replace(" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"", "");

                BufferedInputStream bufin = new BufferedInputStream(new ByteArrayInputStream(canonicalString.getBytes("UTF-8")));
                // The Signature is looked up by the key's algorithm name, GOST3410 or RSA here,
                // from the configured provider.
                Signature gostSig = Signature.getInstance(signAlgorithm, provider);
                gostSig.initVerify(docCert.getPublicKey());

                byte[] buffer = new byte[4096];
                int len;
                // available() on a byte-array source reports the exact bytes left, so 5000
                // canonical bytes are fed as 4096 and then 904.
                while (bufin.available() != 0) {
                    len = bufin.read(buffer);
                    gostSig.update(buffer, 0, len);
                }

                bufin.close();

                // getSignatureValue gives the decoded SignatureValue bytes; a failed check stops
                // the loop, so true needs every checked signature to pass.
                result = gostSig.verify(sig.getSignatureValue());
                if(!result) {
                    break;
                }
            }
        }
        catch(Exception e) {
            // Exceptions are not rethrown; the trace is printed and result is returned with
            // whatever value it holds at that point.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Both personal certificates must be found in the root list read from the key store, which
     * also receives them as input; find returns -1 when there is no match.
     */
    public boolean checkUserAndRootCertsCompliance(String signCertPath, String exchangeCertPath, String gdmsKeyStorePath) throws CryptoException {
        // Declared outside the try so the finally block can close whichever stream was opened.
        FileInputStream signCertFis = null;
        FileInputStream exchCertFis = null;
        try {
            signCertFis = new FileInputStream(signCertPath);
            exchCertFis = new FileInputStream(exchangeCertPath);

            X509CertificateStructure signCertStructure = getCertificateStructure(signCertFis);
            X509CertificateStructure exchangeCertStructure = getCertificateStructure(exchCertFis);

            ArrayList<X509CertificateStructure> personalCerts = new ArrayList<X509CertificateStructure>();
            personalCerts.add(signCertStructure);
            personalCerts.add(exchangeCertStructure);

            ArrayList<X509CertificateStructure> rootCerts = OldBinStorage.readRootCertificates(gdmsKeyStorePath, OldBinStorage.ROOT_PART_NAME, OldBinStorage.ROOT_CERTIFICATE_ATTRIBUTE, personalCerts);

            int signCertIndex = OldBinStorage.find(rootCerts, signCertStructure);
            int exchCertIndex = OldBinStorage.find(rootCerts, exchangeCertStructure);

            //check out result
            if(signCertIndex != -1 && exchCertIndex!= -1) return true;
            // Reached when either index is -1, for example a sign index of 0 with an exchange
            // index of -1.
            LOG.debug("Correspond root certificate not found. signCertIndex = {}, exchCertIndex = {}", signCertIndex, exchCertIndex);
            return false;
        }
        catch (CertificateException e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_MGD_READ, e, e.getMessage());
        }
        catch (NoSuchProviderException e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_PROVIDER, e, e.getMessage());
        }
        catch (IOException e) {
            // A missing certificate file raises FileNotFoundException, an IOException, and so is
            // reported with the key store read key; CryptoExceptions from getCertificateStructure
            // pass through unchanged.
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_MGD_READ, e, e.getMessage());
        }
        finally {
            FileUtils.safeClose(signCertFis, "signCertFis");
            FileUtils.safeClose(exchCertFis, "exchCertFis");
        }
    }

    /**
     * The certificate is read with the provider and its DER encoding is parsed again into a
     * structure; the stream is left open for the caller to close.
     */
    public X509CertificateStructure getCertificateStructure(InputStream is) throws CryptoException {
        X509Certificate cert = CertUtil.readCertificate(is, provider);
        try {
            return BinStorage.readCertificateStructure(cert.getEncoded());
        } catch (IOException e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE, e, e.getMessage());
        } catch (CertificateEncodingException e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE, e, e.getMessage());
        }
    }

    /**
     * Returns the sign structure first and the exchange structure second, the same order
     * checkUserAndRootCertsCompliance builds; each call goes through getInstance, so the
     * CryptoFactory call runs again.
     */
    public List getPersonalCertificatesStructures(InputStream signCertIs, InputStream exchCertIs) throws CryptoException {
        List personalCertificates = new ArrayList();

        personalCertificates.add(GammaVerifyServiceImpl.getInstance().getCertificateStructure(signCertIs));
        personalCertificates.add(GammaVerifyServiceImpl.getInstance().getCertificateStructure(exchCertIs));

        return personalCertificates;
    }

    /**
     * Static form of the root lookup, with the same exception mapping as
     * checkUserAndRootCertsCompliance; the personal structures, such as the list from
     * getPersonalCertificatesStructures, are passed through unchanged.
     */
    public static ArrayList<X509CertificateStructure> getRootCertificateStructures(String pathToMGDKeyStore, List personalCertStructs) throws CryptoException {
        ArrayList<X509CertificateStructure> rootCertificates = null;

        try {
            rootCertificates = OldBinStorage.readRootCertificates(pathToMGDKeyStore, OldBinStorage.ROOT_PART_NAME, OldBinStorage.ROOT_CERTIFICATE_ATTRIBUTE, personalCertStructs);
        }
        catch (CertificateException e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_MGD_READ, e, e.getMessage());
        }
        catch (NoSuchProviderException e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_PROVIDER, e, e.getMessage());
        }
        catch (IOException e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_MGD_READ, e, e.getMessage());
        }

        return rootCertificates;
    }
}
