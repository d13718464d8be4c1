/*
 * Builds enveloped XML signatures and reads them back, and passes PKCS#7 and request signing to
 * provider-specific singletons. The private signXml does the XML work for every public XML signing
 * method. It parses the bytes and counts existing signatures to choose the new id. It appends the
 * signature element to the root or to a node found by a path, then adds a whole-document
 * reference, a signing-time property and, optionally, a user-agreement property, each with its own
 * reference, before signing with the key and serializing. The default certificate and key are
 * instance state set through setters and used only by the one- and two-argument signXml.
 * getContentFromSignedXml and getCertificateFromXml parse signed XML back, and calculateDataDigest
 * streams input through a JCA MessageDigest chosen by algorithm and provider.
 */
package com.telvatra.crypto.impl;

import com.telvatra.crypto.CryptoFactory;
import com.telvatra.crypto.CryptoProvider;
import com.telvatra.crypto.api.SignService;
import com.telvatra.crypto.impl.gamma94.GammaSignServiceImpl;
import com.telvatra.crypto.impl.kalkan.KalkanSignServiceImpl;
import com.telvatra.crypto.util.CertUtil;
import com.telvatra.crypto.util.KeyStoreUtil;
import com.telvatra.crypto.util.SecurityConstants;
import com.telvatra.log.Logger;
import com.telvatra.time.DateFormatEnum;
import com.telvatra.utils.CommonUtils;
import com.telvatra.utils.StringUtils;
import com.telvatra.utils.XMLUtils;
import com.telvatra.utils.exception.CryptoException;
import com.telvatra.utils.exception.CryptoExceptionKeyHolder;
import com.telvatra.xpath.XPathAPI;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.SignatureProperties;
import org.apache.xml.security.signature.SignatureProperty;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SignServiceImpl implements SignService {

	private static final Logger LOG = Logger.getLogger(SignServiceImpl.class);
	/**
	 * 4096 bytes are read from the stream on each pass of the digest loop.
	 */
	private static final int BUFFER_SIZE = 0x1000;

	/**
	 * Signer certificate for the one- and two-argument signXml; while it is null those methods
	 * throw instead of signing.
	 */
	private X509Certificate defaultCert;
	private PrivateKey defaultKey;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] signXml(byte[] xml, X509Certificate cert, PrivateKey key, String storeTo) throws CryptoException {
		// The root element holds the signature when storeTo is empty; lookups go through XMLUtils
		// and no agreement property is added.
		return signXml(xml, cert, key, storeTo, false, null, null);
	}

	@Override
	public byte[] signXmlWithXPath(byte[] xml, X509Certificate cert, PrivateKey key, String storeTo)
			throws CryptoException {
		// Same as signXml, except that both the existing-signature search and the storeTo lookup
		// go through XPathAPI.
		return signXml(xml, cert, key, storeTo, true, null, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] signXmlWithAgreement(byte[] xml, X509Certificate cert, PrivateKey key, String userAgreement, String operationCode) throws CryptoException {
		// A null or whitespace-only agreement or code is rejected before any parsing, so the
		// shared signer only receives an agreement when it is non-blank.
		if(StringUtils.isEmptyStringTrim(userAgreement)) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_XML_SIGNATURE, "illegal user agreement");
		}
		if(StringUtils.isEmptyStringTrim(operationCode)) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_XML_SIGNATURE, "illegal or empty operation code");
		}
		// storeTo is null, so the signature is placed in the root element.
		return signXml(xml, cert, key, null, false, userAgreement, operationCode);
	}

	
	/**
	 * Sign xml using certificate, private key and <b>storeTo</b> param, where <b>storeTo</b> is xpath for specifying
	 * the node where the signature should be stored.
	 * 
	 * @param xml - content to sign
	 * @param cert - signer certificate
	 * @param key - signer private key
	 * @param storeTo - xpath of the signature holder node; the first child of the document if empty
	 * @param useXPathAPI - use XPathAPI instead of XMLUtils for node lookup
	 * @param userAgreement - user agreement xml, or null
	 * @param operationCode - operation confirmation code
	 * @return signed xml
	 */
	private byte[] signXml(byte[] xml, X509Certificate cert, PrivateKey key, String storeTo, boolean useXPathAPI, String userAgreement, String operationCode) throws CryptoException {
		CryptoFactory.checkInitialized();
		
		final String methodName = "signXml";
		
		// Logging runs outside the try block, so a null cert or key raises a NullPointerException
		// rather than a CryptoException.
		LOG.debugMethodStarts(methodName, "Certificate s/n: {}.", CommonUtils.integerToHex(cert.getSerialNumber()));
		
		LOG.debugDuringMethodFlow(methodName, "Private key alg.: {}.", key.getAlgorithm());
		
		try {
			LOG.debugDuringMethodFlow(methodName, "create document from byte array...");
			Document origXml = XMLUtils.readXml(xml, true);
			LOG.debugDuringMethodFlow(methodName, "create document from byte array... ok");

			LOG.debugDuringMethodFlow(methodName, "find signatures already added to xml...");
			// If document contains some signature - increase signature id counter
			int id = 1;
			
			NodeList nodeList = null;
			if (useXPathAPI) {
				nodeList = XPathAPI.selectSignatureNodeList(origXml);
			} else {
				Element nsContext = XMLUtils.createDSctx(origXml);
				nodeList = XMLUtils.selectNodeList(origXml, nsContext);
			}
			// Ids follow the count of existing signatures: with two already present, id becomes 3
			// and sigId is "3"; a null or empty list keeps id 1.
			if (null != nodeList && 0 < nodeList.getLength()) {
				id += nodeList.getLength();
			}
			String sigId = String.valueOf(id);
			LOG.debugDuringMethodFlow(methodName, "find signatures already added to xml...ok");
			
			LOG.debugDuringMethodFlow(methodName, "initialize signature...");
			
			// Initialize signature
			String digestMethod = KeyStoreUtil.getDigestUriForXmlSignature(key);
			// Both URIs are derived from the private key, so every reference digest added below
			// belongs to the same algorithm family as the signature.
			String signMethod = KeyStoreUtil.getSignatureUriForXmlSignature(key);

			LOG.debugDuringMethodFlow(methodName, "signature method: {}", signMethod);
			LOG.debugDuringMethodFlow(methodName, "digest method: {}", digestMethod);
			
			Node holder;
			// If the path lookup yields null, appendChild below fails and the catch block turns
			// that into a CryptoException.
			if (StringUtils.isEmptyString(storeTo)) {
				holder = origXml.getDocumentElement();
			} else {
				
				if (useXPathAPI) {
					holder = XPathAPI.selectSingleNode(origXml, storeTo);
				} else {
					holder = XMLUtils.selectSingleNode(origXml, storeTo);
				}			    
			}
			
			// The empty base URI matches the empty reference URI below; the element exists in
			// origXml but joins the tree only when appended to holder.
			XMLSignature xmlSignature = new XMLSignature(origXml, "", signMethod);
			holder.appendChild(xmlSignature.getElement());
			LOG.debugDuringMethodFlow(methodName, "initialize signature... ok");
			
			LOG.debugDuringMethodFlow(methodName, "add transforms...");
			
			// Initialize transformers
			Transforms transforms = new Transforms(origXml);
			// The enveloped-signature transform drops the signature element from the digested
			// content, so placing the signature inside the signed document does not change its own
			// digest; the empty URI references the whole document.
			transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
			transforms.addTransform(Transforms.TRANSFORM_C14N_WITH_COMMENTS);			
			xmlSignature.addDocument("", transforms, digestMethod);
			
			LOG.debugDuringMethodFlow(methodName, "add transforms... ok");
			
			// Add signature to xml itself
			xmlSignature.setId(sigId);
			xmlSignature.addKeyInfo(cert);
			
			LOG.debugDuringMethodFlow(methodName, "add sign date...");
			// The returned SignatureProperties is kept so the agreement property joins the same
			// Object element instead of needing another one.
			SignatureProperties props = addSignDate(origXml, sigId, xmlSignature, digestMethod);
			LOG.debugDuringMethodFlow(methodName, "add sign date... ok");
			
			if(userAgreement != null) {
				LOG.debugDuringMethodFlow(methodName, "add user agreement...");
				addUserAgreement(origXml, sigId, xmlSignature, props, userAgreement, operationCode, digestMethod);
				LOG.debugDuringMethodFlow(methodName, "add user agreement... ok");
			}
			
			LOG.debugDuringMethodFlow(methodName, "sign document...");
			// sign computes digests for every reference added above, so all references, key info
			// and objects must be in place before this call.
			xmlSignature.sign(key);
			LOG.debugDuringMethodFlow(methodName, "sign document... ok");
			
			LOG.debugMethodEnds(methodName);
			
			// return signed xml
			return XMLUtils.xmlToByteArray(xmlSignature.getDocument());
		} catch (Exception e) {
			LOG.error("Failed to sign xml", e);
			// Every failure inside the try, including a CryptoException from the helpers, is
			// logged and wrapped in a new CryptoException carrying the XML signature message id.
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_XML_SIGNATURE, e, e.getMessage());
		}
	}

	/** {@inheritDoc} */
	@Override
	public byte[] signXml(byte[] xml, String storeTo) throws CryptoException {
		// The certificate is checked first, so when neither default is set the certificate message
		// id is reported.
		if(null == defaultCert) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_DEFAULT_SIGN_CERT_NOT_SET);
		}
		if(null == defaultKey) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_DEFAULT_SIGN_KEY_NOT_SET);
		}
		return signXml(xml, defaultCert, defaultKey, storeTo);		
	}
		
	/** {@inheritDoc} */
	@Override
	public byte[] signXml(byte[] xml) throws CryptoException {
		// A null storeTo puts the signature in the root element, signed with the default
		// certificate and key.
		return signXml(xml, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] signWithPKCS12InPKCS7(byte[] data, PrivateKey privateKey, X509Certificate certificate) throws CryptoException {
		CryptoFactory.checkInitialized();
		
		// The provider comes from the certificate, not the key, and selects the singleton that
		// does the PKCS#7 work; any other provider value yields null.
		CryptoProvider provider = CertUtil.getCryptoProvider(certificate);
		switch (provider) {
			case GAMMA94:
				return GammaSignServiceImpl.getInstance().signWithPKCS12InPKCS7(data, privateKey, certificate);
			case KALKAN:
				return KalkanSignServiceImpl.getInstance().signWithPKCS12InPKCS7(data, privateKey, certificate);
			default:
				return null;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void setDefaultCertificate(X509Certificate cert) {
		this.defaultCert = cert;
	}

	/** {@inheritDoc} */
	@Override
	public void setDefaultPrivateKey(PrivateKey key) {
		this.defaultKey = key;
	}

	@Override
	public byte[] signPKCS7WithGOST3410Key(byte[] data, PrivateKey privateKey, X509Certificate certificate) throws CryptoException {
		CryptoFactory.checkInitialized();
		// The Gamma implementation handles this whatever the certificate's provider.
		return GammaSignServiceImpl.getInstance().signPKCS7WithGOST3410Key(data, privateKey, certificate);
	}

	@Override
	public byte[] signRequest(byte[] request, PrivateKey existingPrivateKey, X509Certificate existingCertificate) throws CryptoException {
		CryptoFactory.checkInitialized();
		// The Gamma implementation handles request signing whatever the certificate's provider.
		return GammaSignServiceImpl.getInstance().signRequest(request, existingPrivateKey, existingCertificate);
	}
	
	/**
	 * Element in no namespace, declared so: it stays out of a default namespace of the document
	 */
	private static Element createElementWithoutNamespace(Document document, String name) {
		Element element = document.createElementNS(null, name);
		element.setAttributeNS(Constants.NamespaceSpecNS, "xmlns", "");
		return element;
	}

	/**
	 * Sign xml with current time
	 */
	private SignatureProperties addSignDate(Document document, String sigId, XMLSignature xmlSignature, String digestMethod) throws CryptoException {

		// The property's id is SIGNING_TIME_ATTR_STR and its target is the signature id; the
		// reference added below points at that id.
		SignatureProperty prop = new SignatureProperty(document, "#" + sigId, SecurityConstants.SIGNING_TIME_ATTR_STR);
		Node timestampEl = createElementWithoutNamespace(document, SecurityConstants.XML_SIGN_TIMESTAMP_TAG);
		Date signDate = new Date();
		// The time is taken once per call and formatted as day, month and year with dashes, then
		// time with colons and the zone.
		timestampEl.setTextContent(DateFormatEnum.DD_MM_YYYY_DASHES_HH_MM_SS_COLONS_TIME_ZONE.format(signDate));
		prop.appendChild(timestampEl);

		SignatureProperties props = new SignatureProperties(document);
		props.addSignatureProperty(prop);

		Element properties = props.getElement();

		try {
			// Append Object to signature section 
			ObjectContainer obj = new ObjectContainer(document);
			obj.appendChild(properties);
			xmlSignature.appendObject(obj);

			// Add transforms to this object in signature
			Transforms transformsForSignDate = new Transforms(document);
			// The same two transforms as the whole-document reference are applied to this
			// same-document reference.
			transformsForSignDate.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
			transformsForSignDate.addTransform(Transforms.TRANSFORM_C14N_WITH_COMMENTS);
			// The URI "#" + SIGNING_TIME_ATTR_STR resolves to the property created above.
			xmlSignature.addDocument("#" + SecurityConstants.SIGNING_TIME_ATTR_STR, transformsForSignDate, digestMethod);
			
			return props;   
		} catch (Exception e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_XML_SIGNATURE, e, e.getMessage());
		}
	}

	/**
	 * Sign xml with user agreement data
	 */
	private void addUserAgreement(Document document, String sigId, XMLSignature xmlSignature, SignatureProperties props, String userAgreement, String operationCode, String digestMethod) throws CryptoException {				
		
		LOG.debugDuringMethodFlow("addUserAgreement", "create document from byte array...");
		// The agreement string is parsed as a document of its own, and its first child is
		// deep-imported, because a node cannot be appended to a different document.
		Document origXml = XMLUtils.readXml(userAgreement.getBytes(), true);
		Node userAgreementNode = document.importNode(origXml.getFirstChild(), true);
		LOG.debugDuringMethodFlow("addUserAgreement", "create document from byte array... ok");
		
		// Its target is the same signature id as the sign-date property.
		SignatureProperty prop = new SignatureProperty(document, "#" + sigId, SecurityConstants.SIGNING_USER_AGREEMENT_ATTR_STR);
		Node confirmationCodeEl = createElementWithoutNamespace(document, SecurityConstants.XML_SIGN_USER_AGREEMENT_CONFIRMATION_CODE_TAG);
		confirmationCodeEl.setTextContent(operationCode);
		
		Node userAgreementContentEl = createElementWithoutNamespace(document, SecurityConstants.XML_SIGN_USER_AGREEMENT_TAG);
		userAgreementContentEl.appendChild(userAgreementNode);
		
		// Inside the property, the confirmation code comes first, then the agreement wrapper.
		prop.appendChild(confirmationCodeEl);
		prop.appendChild(userAgreementContentEl);

		// The property is added to the SignatureProperties already held in the signature's Object,
		// so no new ObjectContainer is created.
		props.addSignatureProperty(prop);
		
		try {			
			// Add transforms to this object in signature
			Transforms transformsForUserAgreement = new Transforms(document);
			transformsForUserAgreement.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
			transformsForUserAgreement.addTransform(Transforms.TRANSFORM_C14N_WITH_COMMENTS);
			
			// This second same-document reference points at the agreement property id; it must
			// exist before signXml calls sign.
			xmlSignature.addDocument("#" + SecurityConstants.SIGNING_USER_AGREEMENT_ATTR_STR, transformsForUserAgreement, digestMethod);
		} catch (Exception e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_XML_SIGNATURE, e, e.getMessage());
		}
	}


	@Override
	public byte[] calculateDataDigest(InputStream is, String digestAlgorithm, CryptoProvider cryptoProvider) throws Exception {
		CryptoFactory.getCryptoService(cryptoProvider);
		try {
			BufferedInputStream bufin = new BufferedInputStream(is);
			byte[] buffer = new byte[BUFFER_SIZE];
			// The provider name is the enum constant's name, so those names must match JCA
			// provider names registered with the runtime.
			MessageDigest messageDigest = MessageDigest.getInstance(digestAlgorithm, cryptoProvider.name());
			messageDigest.digest();
			LOG.debug("Reading data to digesting...");
			int len;
			// read returns -1 at end of stream; only len bytes of each chunk are fed in, so a
			// short final read adds no leftover buffer bytes.
			while ((len = bufin.read(buffer)) != -1) {
				messageDigest.update(buffer, 0, len);
			}
			bufin.close();
			LOG.debug("Reading data to digesting...OK");
			// digest() returns the hash and resets the MessageDigest.
			return messageDigest.digest();
		} catch (NoSuchAlgorithmException e) {
			// Each checked failure is rethrown as a plain Exception that wraps the cause.
			throw new Exception(e);
		} catch (NoSuchProviderException e) {
			throw new Exception(e);
		} catch (IOException e) {
			throw new Exception(e);
		} 
	}

	@Override
	public byte[] calculateDataDigest(InputStream is, X509Certificate certificate) throws Exception {
		String signAlgorithm = certificate.getPublicKey().getAlgorithm();
		CryptoProvider cryptoProvider = CertUtil.getCryptoProvider(certificate);
		String digestAlgorithm = "";
		// The digest is chosen from the public key algorithm: GOST3410 picks the GOST3411 constant
		// and RSA the SHA1 constant, while the provider comes from the certificate.
		if (SecurityConstants.GOST3410.equals(signAlgorithm)) {
			digestAlgorithm = SecurityConstants.OID_GOST3411_DIGEST_ALG_GAMMA;
		} else if (SecurityConstants.RSA.equals(signAlgorithm)) {
			digestAlgorithm = SecurityConstants.OID_IDSHA1_DIGEST_ALG_GAMMA;
		} else {
			// Any other key algorithm fails with an IOException, which this method passes on
			// unwrapped.
			throw new IOException("not supported public key algorithm");
		}
		return calculateDataDigest(is, digestAlgorithm, cryptoProvider);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] getContentFromSignedXml(byte[] message) throws CryptoException {
		try {
			Document document = XMLUtils.readXml(message, true);
			Element nsContext = XMLUtils.createDSctx(document);
			NodeList nl = XMLUtils.selectNodeList(document, nsContext);
			
			// Signatures take the order given by sortSignElements, and content is returned from
			// the last one in that order.
			List<Element> signElements = XMLUtils.sortSignElements(nl);
			if (signElements.isEmpty()) {
				throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_XML_SIGNATURE, "No signature");
			}
			
			int i;
			// Each signature before the last is removed from the root element when its KeyInfo
			// carries a certificate; those without one stay in place.
			for (i = 0; i < signElements.size() - 1; i++) {
				Element signElement = signElements.get(i);
				XMLSignature signature = new XMLSignature(signElement, "");
				KeyInfo keyInfo = signature.getKeyInfo();
				X509Certificate docCert = keyInfo.getX509Certificate();
				
				if (docCert != null) {
					document.getDocumentElement().removeChild(signElement);
				}
			}
			
			Element signElement = signElements.get(i);
			XMLSignature signature = new XMLSignature(signElement, "");
			// The result is the signed content of the first reference in the last signature's
			// SignedInfo, taken after the earlier signatures were removed.
			return signature.getSignedInfo().getSignedContentItem(0);
		} catch (XMLSecurityException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_XML_SIGNATURE, e, e.getMessage());
		}
	}
	
	
	@Override
	public X509Certificate getCertificateFromXml(byte[] data) throws CryptoException {
		
		try {
			Document doc = XMLUtils.readXml(data, true);
			Element nsContext = XMLUtils.createDSctx(doc);
			// A single signature node is selected, so with several signatures only the one that
			// selectSingleNode returns is examined.
			Element signElement = XMLUtils.selectSingleNode(doc, nsContext);
			XMLSignature signature = new XMLSignature(signElement, "");
			KeyInfo keyInfo = signature.getKeyInfo();
			X509Certificate cert = keyInfo.getX509Certificate();
			
			// A missing certificate becomes an XMLSignatureException, so the catch below wraps it
			// like any parse failure.
			if (null == cert) {
				throw new XMLSignatureException("Xml document doesn't contain certificate info");
			}
		
			return cert;
		} catch (Exception ex) {
			LOG.error("Faild to parse xml signature", ex);
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_XML_SIGNATURE, ex, ex.getMessage());
		}
	}

}
