/*
 * Supplies X.509 certificate and CMS/PKCS#7 helpers built on the Kalkan provider. It decodes
 * certificate extensions such as key identifiers and certificate policies, and compares
 * distinguished names. It also builds and checks an issuer chain by fetching each parent
 * certificate through an LDAP servlet delegate, produces a PKCS#10 request wrapped in a PKCS#7
 * signature, and reads signers, signing times and content from PKCS#7 messages. The constructor
 * hands the provider and four helper services to the base class. getProvider() from that base
 * supplies the provider name used when reading certificates and building CMS certificate stores.
 */
package com.telvatra.crypto.impl.kalkan;

import com.telvatra.crypto.CertificateType;
import com.telvatra.crypto.CryptoFactory;
import com.telvatra.crypto.CryptoProvider;
import com.telvatra.crypto.api.LdapServletDelegate;
import com.telvatra.crypto.asn1.cms.X509NameEnum;
import com.telvatra.crypto.config.VerifyXmlConfig;
import com.telvatra.crypto.impl.AbstractCryptoService;
import com.telvatra.crypto.impl.kalkan.asn1.CertificatePolicies;
import com.telvatra.crypto.model.SignatureInfoDto;
import com.telvatra.crypto.util.CertUtil;
import com.telvatra.crypto.util.SecurityConstants;
import com.telvatra.log.Logger;
import com.telvatra.utils.CommonUtils;
import com.telvatra.utils.exception.CryptoException;
import com.telvatra.utils.exception.CryptoExceptionKeyHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.cert.X509Extension;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import kz.gov.pki.kalkan.asn1.ASN1InputStream;
import kz.gov.pki.kalkan.asn1.ASN1OctetString;
import kz.gov.pki.kalkan.asn1.ASN1Sequence;
import kz.gov.pki.kalkan.asn1.DERObject;
import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;
import kz.gov.pki.kalkan.asn1.DEROctetString;
import kz.gov.pki.kalkan.asn1.DERSequence;
import kz.gov.pki.kalkan.asn1.DERUTCTime;
import kz.gov.pki.kalkan.asn1.cms.Attribute;
import kz.gov.pki.kalkan.asn1.cms.AttributeTable;
import kz.gov.pki.kalkan.asn1.x509.AuthorityKeyIdentifier;
import kz.gov.pki.kalkan.asn1.x509.PolicyInformation;
import kz.gov.pki.kalkan.asn1.x509.X509CertificateStructure;
import kz.gov.pki.kalkan.asn1.x509.X509Extensions;
import kz.gov.pki.kalkan.asn1.x509.X509Name;
import kz.gov.pki.kalkan.jce.PKCS10CertificationRequest;
import kz.gov.pki.kalkan.jce.provider.cms.CMSException;
import kz.gov.pki.kalkan.jce.provider.cms.CMSProcessable;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.kalkan.jce.provider.cms.SignerInformation;
import kz.gov.pki.kalkan.jce.provider.cms.SignerInformationStore;
import kz.gov.pki.kalkan.openssl.PEMWriter;
import kz.gov.pki.kalkan.x509.extension.AuthorityKeyIdentifierStructure;
import kz.gov.pki.kalkan.x509.extension.SubjectKeyIdentifierStructure;

public class CryptoServiceImpl extends AbstractCryptoService {
	
	private static final Logger LOG = Logger.getLogger(CryptoServiceImpl.class);

	/**
	 * Passes the KALKAN provider, the XML verification config and fresh CRL, PKCS#12 parser, TSP
	 * and OCSP service instances to the base class, so each service object belongs to this
	 * instance.
	 */
	public CryptoServiceImpl(VerifyXmlConfig config) throws CryptoException {
		super(CryptoProvider.KALKAN, config, new CrlServiceImpl(), new PKCS12CertParserImpl(), new TspServiceImpl(), new OcspServiceImpl());
	}
	
	/**
	 * Returns the dotted OID of the subject public key algorithm, which is not the signature
	 * algorithm. It gets this by re-parsing the certificate's DER encoding as a certificate
	 * structure. Any failure, including a cast or parse error, is logged and turned into a null
	 * result instead of an exception.
	 */
	public String getAlgorithmOID(X509Certificate certificate) {
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(certificate.getEncoded());
			ASN1InputStream ais = new ASN1InputStream(bis);
			ASN1Sequence seq = (ASN1Sequence) ais.readObject();
			X509CertificateStructure x509CertificateStructure = new X509CertificateStructure(seq);
			return x509CertificateStructure.getSubjectPublicKeyInfo().getAlgorithmId().getObjectId().getId();
		} catch (Exception e) {
			LOG.error("Failed to get algorithm OID: ", e);
			return null;
		}
		
	}

	
	/**
	 * The key identifier bytes are read as a signed big-endian two's-complement number, so a
	 * leading byte of 0x80 or more gives a negative value. For example, the bytes 80 01 become
	 * -32767.
	 */
	public BigInteger getAuthorityKeyId(X509Extension cert) throws IOException {
		byte[] keyIdData = getAuthorityKeyIdData(cert);
		return new BigInteger(keyIdData);
	}
	
	/**
	 * getExtensionValue returns the extension wrapped in an OCTET STRING, and the Kalkan structure
	 * class unwraps it before exposing the keyIdentifier field.
	 */
	public byte[] getAuthorityKeyIdData(X509Extension cert) throws IOException {
		byte[] extValue = cert.getExtensionValue(X509Extensions.AuthorityKeyIdentifier.getId());
		AuthorityKeyIdentifierStructure keyId = new AuthorityKeyIdentifierStructure(extValue);
		return keyId.getKeyIdentifier();
	}
	

	/**
	 * Reads the subject key identifier the same way as the authority one above, with the same
	 * signed BigInteger conversion, so the results of the two methods can be compared directly.
	 */
	public BigInteger getSubjectKeyId(X509Extension cert) throws IOException {
		byte[] data = cert.getExtensionValue(X509Extensions.SubjectKeyIdentifier.getId());
		SubjectKeyIdentifierStructure id = new SubjectKeyIdentifierStructure(data);
		byte[] keyIdData = id.getKeyIdentifier();
		return new BigInteger(keyIdData);
	}

	/**
	 * Expects the input to be one DER SEQUENCE whose elements are all OCTET STRINGs. It returns
	 * their contents in sequence order, one byte array per element, and an empty sequence gives an
	 * empty list. Only IOException is turned into CryptoException; an element of another type
	 * fails with a ClassCastException.
	 */
	public List<byte[]> getCerts(byte[] sequenceEncoded) throws CryptoException {
		ByteArrayInputStream bis = new ByteArrayInputStream(sequenceEncoded);
		ASN1InputStream ais = new ASN1InputStream(bis);
		try {
			ASN1Sequence certsSequence = (ASN1Sequence) ais.readObject();
			List<byte[]> res = new ArrayList<byte[]>();
			Enumeration certsEnum = certsSequence.getObjects();
			while (certsEnum.hasMoreElements()){
				ASN1OctetString certOctetString = (ASN1OctetString) certsEnum.nextElement();
				byte[] data = certOctetString.getOctets();
				res.add(data);
			}
			return res;
		} catch (IOException e) {
			LOG.error("Failed to get certs", e);
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE, e, e.getMessage());
		}
	}

	/**
	 * Appends cert to res and then recurses towards the root, so res ends up ordered from leaf to
	 * root, with one entry added per recursion level. Each non-root certificate is checked against
	 * its parent's public key before the parent is processed. The root is checked against its own
	 * key. The cert must carry both the subject and authority key identifier extensions.
	 */
	public void buildCertChain(URL contextURL, String servletName, X509Certificate cert, CertificateFactory certFactory, List<X509Certificate> res,
							   int connectionTimeout, int connectionRetryCount) throws CryptoException {
		try {
			// The add comes before any check, so on failure res still holds the certificates
			// reached so far, including the one whose check failed.
			res.add(cert);
			Principal principal = cert.getSubjectDN();
			Principal issuerPrincipal = cert.getIssuerX500Principal();
			byte[] subjectKeyIDData = cert.getExtensionValue(X509Extensions.SubjectKeyIdentifier.getId());
			SubjectKeyIdentifierStructure subjectKeyIDStruct = new SubjectKeyIdentifierStructure(subjectKeyIDData);
			byte[] subjectKeyIdentifier = subjectKeyIDStruct.getKeyIdentifier();
			BigInteger serialNumber = cert.getSerialNumber();

			byte[] authorityKeyIDData = cert.getExtensionValue(X509Extensions.AuthorityKeyIdentifier.getId());
			AuthorityKeyIdentifier keyIDStruct = new AuthorityKeyIdentifierStructure(authorityKeyIDData);
			byte[] parentKeyIdentifier = keyIDStruct.getKeyIdentifier();
			BigInteger parentSerialNumber = keyIDStruct.getAuthorityCertSerialNumber();
			// All three root conditions must hold at once. A certificate whose issuer matches its
			// subject but whose key identifiers differ is still treated as issued by someone else,
			// and its parent is fetched. An authority key identifier that names no serial number
			// leaves the other two conditions to decide.
			boolean principalEquals = principalEquals(issuerPrincipal, principal);
			// A null parentSerialNumber counts as a match here.
			boolean serialNumberEquals = parentSerialNumber == null || CommonUtils.equalsObjects(serialNumber, parentSerialNumber);
			boolean keyIdentifierEquals = CommonUtils.equalsObjects(subjectKeyIdentifier, parentKeyIdentifier);
			/**
			 * Root certificate: Issuer DN and Subject DN are equal,
			 * serialNumber equals the authority key identifier's 'authorityCertSerialNumber', if it has one,
			 * subject key identifier equals the authority key identifier's 'keyIdentifier'.
			 */
			if (serialNumberEquals && principalEquals && keyIdentifierEquals) {
				LOG.debug("Root certificate added " + principal.getName());
				// A self-issued root must also verify with its own public key; a signature
				// mismatch raises SignatureException, which is mapped below.
				cert.verify(cert.getPublicKey());
			}else {
				LOG.debug("Certificate added " + principal.getName());
				String parentDN = issuerPrincipal.getName();
				
				// The parent is looked up by the issuer DN and, when present, the authority
				// certificate serial number. A null serial is passed through unchanged.
				LdapServletDelegate delegate = CryptoFactory.getLdapDelegate().getInstance(servletName, connectionTimeout, connectionRetryCount, false);
				byte[] parentCertData = delegate.queryCert(parentDN, parentSerialNumber, true);
				ByteArrayInputStream bis = new ByteArrayInputStream(parentCertData);
				// The fetched parent is parsed with this service's provider, so its public key can
				// be used directly by cert.verify on the next line.
				X509Certificate parentCert = CertUtil.readCertificate(bis, getProvider().name());
				cert.verify(parentCert.getPublicKey());
				// Recursion ends only when a certificate passes all three root conditions; each
				// level performs one delegate query.
				buildCertChain(contextURL, servletName, parentCert, certFactory, res, connectionTimeout, connectionRetryCount);
			}
		} catch (CertificateException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE, e, e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_ALGORITHM, e, e.getMessage());
		} catch (InvalidKeyException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_INVALID_KEY, e, e.getMessage());
		} catch (NoSuchProviderException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_PROVIDER, e, e.getMessage());
		} catch (SignatureException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_SIGNATURE, e, e.getMessage());
		} catch (Exception e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE, e, e.getMessage());
		}
	}

	/**
	 * Two key pairs are involved. privateKeyPKCS10 signs a PKCS#10 request for publicKeyPKCS10
	 * under the subject DN of certificate, with no attributes. The encoded request is then wrapped
	 * in a PKCS#7 signature made with privateKey and certificate.
	 */
	public byte[] generateLdapRequestData(CertificateType certType, PublicKey publicKeyPKCS10, PrivateKey privateKeyPKCS10, PrivateKey privateKey, X509Certificate certificate) throws CryptoException {
		byte[] result = null;
		try {
			X509Name subjectName = new X509Name(certificate.getSubjectDN().toString());
			PKCS10CertificationRequest pkcs10Req = new PKCS10CertificationRequest(CertUtil.getSignatureAlgorithm(certType, CryptoProvider.KALKAN), subjectName, publicKeyPKCS10, null, privateKeyPKCS10);
			// The request's self-signature is checked at once, so a public key that does not match
			// privateKeyPKCS10 stops the method before the PKCS#7 step.
			if(!pkcs10Req.verify()) {
				throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_LDAP_REQUEST);
			}
			result = KalkanSignServiceImpl.getInstance().signWithPKCS12InPKCS7(pkcs10Req.getEncoded(), privateKey, certificate);
		} catch (NoSuchAlgorithmException e) {
			LOG.error("Error during generate Ldap request.", e);
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_LDAP_REQUEST, e, e.getMessage());
		} catch (NoSuchProviderException e) {
			LOG.error("Error during generate Ldap request.", e);
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_LDAP_REQUEST, e, e.getMessage());
		} catch (InvalidKeyException e) {
			LOG.error("Error during generate Ldap request.", e);
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_LDAP_REQUEST, e, e.getMessage());
		} catch (SignatureException e) {
			LOG.error("Error during generate Ldap request.", e);
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_LDAP_REQUEST, e, e.getMessage());
		}
		return result;
	}

	/**
	 * Returns each policy OID in the certificate policies extension as a dotted string, in
	 * extension order. A certificate without that extension is rejected with a policy-verification
	 * error rather than getting an empty list.
	 */
	public List<String> getPolicyIdentifiers(X509Certificate cert) throws CryptoException {
		List<String> result = new ArrayList<String>();
		byte[] data = cert.getExtensionValue(X509Extensions.CertificatePolicies.getId());
		if (data == null) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERT_POLICY_VERIFY, "No certificate policies");
		}
		// Two decoding passes are needed: the extension value is an OCTET STRING, and its contents
		// hold the DER SEQUENCE of policy information entries.
		DEROctetString derOctetString = (DEROctetString) getDerObject(data);
		DERSequence seq = (DERSequence) getDerObject(derOctetString.getOctets());
		CertificatePolicies policies = CertificatePolicies.getInstance(seq);
		for (PolicyInformation info : policies.getPolicyInformation()) {
			result.add(info.getPolicyIdentifier().toString());
		}
		return result;
	}

	/**
	 * Both names are parsed with the same extended lookup table, so S= and G= keys are recognized
	 * in either string. Equality is then decided by X509Name.equals on the parsed attributes, not
	 * by comparing the strings.
	 */
	public boolean isSubjectNamesEquals(String subject1, String subject2) {
		X509Name name1 = createX509Name(subject1);
		X509Name name2 = createX509Name(subject2);
		return name1.equals(name2);
	}

	/**
	 * The raw list must hold X509CertificateStructure objects. Only the first element is read, so
	 * an empty list throws IndexOutOfBoundsException. The issuer is printed in reversed order with
	 * the default attribute symbols.
	 */
	public String getIssuerDn(List personalCertificates) {
		@SuppressWarnings("unchecked")
		List<X509CertificateStructure> list = personalCertificates;
		return list.get(0).getIssuer().toString(true, X509Name.DefaultSymbols);
	}
	
	/**
	 * Reads one ASN.1 object from the start of data; any bytes after it are not read.
	 */
	private DERObject getDerObject(byte[] data) throws CryptoException {
		try {
			ByteArrayInputStream inStream = new ByteArrayInputStream(data);
			ASN1InputStream is = new ASN1InputStream(inStream);
			return is.readObject();
		} catch (IOException ex) {
			LOG.error("Error during reading certificate policy data.", ex);
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE, ex, ex.getMessage());
		}
	}
	/**
	 * Both principals are re-parsed from their getName() strings, so differences in formatting
	 * that parse to the same attributes still compare equal.
	 */
	private boolean principalEquals(Principal p1, Principal p2) {
		X509Name n1 = p1 == null ? null : new X509Name(p1.getName());
		X509Name n2 = p2 == null ? null : new X509Name(p2.getName());
		return equalsX509Name(n1, n2);
	}
	
	/**
	 * Two null names are equal; a null and a non-null name are not.
	 */
	private boolean equalsX509Name(X509Name n1, X509Name n2) {
		if (n1 == null)
			return n2 == null;
		return n1.equals(n2);
	}
	
	/**
	 * The S and G keys are put into the table that X509Name.DefaultLookUp refers to, not into a
	 * copy, so later parses that use that table also accept them. The true flag asks X509Name to
	 * reverse the attribute order while parsing.
	 */
	private X509Name createX509Name(String name) {
		@SuppressWarnings("unchecked")
		Hashtable<String, DERObjectIdentifier> lookUp = X509Name.DefaultLookUp;
		lookUp.put("s", X509Name.ST);
		lookUp.put("g", X509Name.GIVENNAME);
		return new X509Name(true, lookUp, name);
	}

	/**
	 * Maps each listed enum constant to the matching X509Name OID; any other constant yields null.
	 */
	private DERObjectIdentifier convertX509Name(X509NameEnum name) {
		switch (name) {
			case C:
				return X509Name.C;
			case O:
				return X509Name.O;
			case OU:
				return X509Name.OU;
			case T:
				return X509Name.T;
			case CN:
				return X509Name.CN;
			case SN:
				return X509Name.SN;
			case STREET:
				return X509Name.STREET;
			case SERIALNUMBER:
				return X509Name.SERIALNUMBER;
			case L:
				return X509Name.L;
			case ST:
				return X509Name.ST;
			case SURNAME:
				return X509Name.SURNAME;
			case GIVENNAME:
				return X509Name.GIVENNAME;
		}
		return null;
	}

	@Override
	public CryptoProvider getProviderFromPKCS7(byte[] message) throws CryptoException {
		try {
			String methodName = "getProviderFromPKCS7";
			LOG.debugMethodStarts(methodName);
			CMSSignedData cmsSignedData = new CMSSignedData(message);
			CertStore certs = cmsSignedData.getCertificatesAndCRLs("Collection", getProvider().name());
			@SuppressWarnings("unchecked")
			Collection<SignerInformation> signers = cmsSignedData.getSignerInfos().getSigners();
			if (signers.isEmpty()) {
				throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_X509_CERT_READ);
			}
			SignerInformation signer = signers.iterator().next();
			LOG.debugDuringMethodFlow(methodName, "Getting provider of signer: {}", signer.getSID().toString());  

			Collection<? extends Certificate> certCollection = certs
					.getCertificates(signer.getSID());
			Iterator<? extends Certificate> certIterator = certCollection.iterator();
			X509Certificate cert = (X509Certificate) certIterator.next();
			LOG.debugMethodEnds(methodName, true);
			return CertUtil.getCryptoProvider(cert);
		} catch (CMSException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_SIG_VERIFY_PKCS_CERT_STORE, e, e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_SIG_VERIFY_PKCS, e, e.getMessage());
		} catch (NoSuchProviderException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_SIG_VERIFY_PKCS, e, e.getMessage());
		} catch (CertStoreException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_SIG_VERIFY_PKCS_CERT_STORE, e, e.getMessage());
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public SignatureInfoDto[] getCertificatesFromPKCS7(byte[] data) throws CryptoException {
		try {
			List<SignatureInfoDto> signInfos = new ArrayList<SignatureInfoDto>();
			CMSSignedData cmsSignedData = new CMSSignedData(data);
			CertStore certs = cmsSignedData.getCertificatesAndCRLs("Collection", getProvider().name());
			SignerInformationStore signers = cmsSignedData.getSignerInfos();
			for (Object o : signers.getSigners()) {
				SignerInformation signer = (SignerInformation) o;
				Collection<? extends Certificate> certCollection = certs
						.getCertificates(signer.getSID());
				Iterator<? extends Certificate> certIterator = certCollection.iterator();
				X509Certificate cert = (X509Certificate) certIterator.next();

	            AttributeTable signedAttributes = signer.getSignedAttributes();
	            // A signer without signed attributes or without a signing time has no sign date.
	            Attribute attribute = signedAttributes == null ? null : signedAttributes.get(new DERObjectIdentifier(SecurityConstants.SIGN_TIMESTAMP_OID));
	            // Only the first value of the attribute is used, and it must be a UTCTime; a
	            // GeneralizedTime value would fail the cast.
	            DERUTCTime derTime = attribute == null ? null : (DERUTCTime)attribute.getAttrValues().getObjectAt(0);
	            Date signDate = derTime == null ? null : derTime.getDate();
				signInfos.add(new SignatureInfoDto(cert, signDate));
			}
			// A message with no signers gives an empty array, not an exception.
			return signInfos.toArray(new SignatureInfoDto[signInfos.size()]);
		} catch (CMSException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_SIGNATURE, e, e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_ALGORITHM, e, e.getMessage());
		} catch (NoSuchProviderException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_PROVIDER, e, e.getMessage());
		} catch (CertStoreException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_XML_SIGNATURE, e, e.getMessage());
		} catch (ParseException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_SIGNATURE, e, e.getMessage());
		}
	}

	@Override
	public byte[] getContentFromPKCS7Message(byte[] message) throws CryptoException {
		try {
			CMSSignedData s = new CMSSignedData(message);
			CMSProcessable signedContent = s.getSignedContent();
			if (signedContent == null) {
				LOG.warn("PKCS#7 message doesn't contains signed content.");
				return null;
			}
			return (byte[]) signedContent.getContent();
		} catch (CMSException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_XML_SIGNATURE, e, e.getMessage());
		}
	}
	
	@Override
	public String getSubjectPart(String subjectDN, X509NameEnum name) {
		X509Name subjectName = createX509Name(subjectDN);
		DERObjectIdentifier id = convertX509Name(name);
		// Both a null and an empty value list are treated as the attribute being missing.
		if (subjectName.getValues(id) == null || subjectName.getValues(id).isEmpty()) {
			LOG.trace("Subject {} doesn't have part {}", subjectDN, id.toString());
			return null;			
		}
		return (String) subjectName.getValues(id).get(0);
	}
	
	@Override
	public OutputStream printPEMObject(Object pemObject) throws CryptoException {
		PEMWriter pemWrt = null;
		try {
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        pemWrt = new PEMWriter(new OutputStreamWriter(baos));
	        pemWrt.writeObject(pemObject);
	        return baos;
		} catch (IOException e) {
			LOG.error("Error during writing PEMObject. Check is it realy PEM encoded object", e);
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_GENERAL_ERROR, e, e.getMessage());
		} finally {
			if (pemWrt != null) {
				try {
					pemWrt.close();
				} catch (IOException e) {
					// A failure while closing is only logged, so the stream is still returned,
					// possibly missing text that was not flushed.
					LOG.error(e);
				}
			}
		}
	}
	

	
}
