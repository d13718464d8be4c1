/*
 * Implements the crypto service for the GAMMA94 provider on the kz.gamma.gost94 ASN.1, CMS and
 * X.509 classes. It reads key identifiers, policy OIDs and algorithm OIDs out of certificates,
 * compares and splits distinguished names, builds signed certification requests and unpacks PKCS#7
 * signed messages. Certificate chains are built recursively: each issuer certificate is fetched
 * through an LDAP servlet delegate until a self-signed root is reached. Names parsed for
 * comparison or part lookup all pass through one helper. That helper adds the short keys s and g
 * to the library's default lookup table, so every such call shares the map.
 */
package com.telvatra.crypto.impl.gamma94;

import com.telvatra.crypto.CertificateType;
import com.telvatra.crypto.CryptoFactory;
import com.telvatra.crypto.CryptoProvider;
import com.telvatra.crypto.api.LdapServletDelegate;
import com.telvatra.crypto.asn1.cms.X509NameEnum;
import com.telvatra.crypto.config.VerifyXmlConfig;
import com.telvatra.crypto.impl.AbstractCryptoService;
import com.telvatra.crypto.impl.gamma94.asn1.CertificatePolicies;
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

import kz.gamma.gost94.asn1.ASN1InputStream;
import kz.gamma.gost94.asn1.ASN1OctetString;
import kz.gamma.gost94.asn1.ASN1Sequence;
import kz.gamma.gost94.asn1.DERObject;
import kz.gamma.gost94.asn1.DERObjectIdentifier;
import kz.gamma.gost94.asn1.DEROctetString;
import kz.gamma.gost94.asn1.DERSequence;
import kz.gamma.gost94.asn1.DERUTCTime;
import kz.gamma.gost94.asn1.cms.Attribute;
import kz.gamma.gost94.asn1.cms.AttributeTable;
import kz.gamma.gost94.asn1.x509.AuthorityKeyIdentifier;
import kz.gamma.gost94.asn1.x509.PolicyInformation;
import kz.gamma.gost94.asn1.x509.X509CertificateStructure;
import kz.gamma.gost94.asn1.x509.X509Extensions;
import kz.gamma.gost94.asn1.x509.X509Name;
import kz.gamma.gost94.cms.CMSException;
import kz.gamma.gost94.cms.CMSProcessable;
import kz.gamma.gost94.cms.CMSSignedData;
import kz.gamma.gost94.cms.SignerInformation;
import kz.gamma.gost94.cms.SignerInformationStore;
import kz.gamma.gost94.jce.PKCS10CertificationRequest;
import kz.gamma.gost94.openssl.PEMWriter;
import kz.gamma.gost94.x509.extension.AuthorityKeyIdentifierStructure;
import kz.gamma.gost94.x509.extension.SubjectKeyIdentifierStructure;

/***
 * Класс, реализующий криптосервис для провайдера GAMMA94
 */
public class CryptoServiceImpl extends AbstractCryptoService {

    private static final Logger LOG = Logger.getLogger(CryptoServiceImpl.class);

    public CryptoServiceImpl(VerifyXmlConfig config) throws CryptoException {
        // Hands the base class the GAMMA94 provider and a fresh CRL, PKCS#12 parser, TSP and OCSP
        // service, one of each per instance of this service.
        super(CryptoProvider.GAMMA94, config, new CrlServiceImpl(), new PKCS12CertParserImpl(), new TspServiceImpl(), new OcspServiceImpl());
    }

    @Override
    public String getAlgorithmOID(X509Certificate certificate) {
        // Re-parses the certificate's DER encoding with the library's own structure. It returns
        // the OID of the subject public key algorithm, not the signature algorithm. Any failure,
        // including a cast error on malformed input, is logged and turned into null, so callers
        // must handle a null result.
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

    @Override
    public BigInteger getAuthorityKeyId(X509Extension cert) throws IOException {
        byte[] keyIdData = getAuthorityKeyIdData(cert);
        // BigInteger reads the identifier bytes as signed two's complement, so a leading byte of
        // 0x80 or above gives a negative number. For example, bytes 0x80 0x01 give -32767. An
        // empty identifier makes the constructor throw NumberFormatException.
        return new BigInteger(keyIdData);
    }

    @Override
    public byte[] getAuthorityKeyIdData(X509Extension cert) throws IOException {
        // getExtensionValue returns the extension wrapped in an outer DER OCTET STRING. The
        // structure class parses this wrapped form and extracts the keyIdentifier field.
        byte[] extValue = cert.getExtensionValue(X509Extensions.AuthorityKeyIdentifier.getId());
        AuthorityKeyIdentifierStructure keyId = new AuthorityKeyIdentifierStructure(extValue);
        return keyId.getKeyIdentifier();
    }

    @Override
    public BigInteger getSubjectKeyId(X509Extension cert) throws IOException {
        byte[] data = cert.getExtensionValue(X509Extensions.SubjectKeyIdentifier.getId());
        SubjectKeyIdentifierStructure id = new SubjectKeyIdentifierStructure(data);
        byte[] keyIdData = id.getKeyIdentifier();
        // Same signed reading as getAuthorityKeyId, so the two results compare equal only when the
        // identifier bytes are identical.
        return new BigInteger(keyIdData);
    }

    @Override
    public List<byte[]> getCerts(byte[] sequenceEncoded) throws CryptoException {
        ByteArrayInputStream bis = new ByteArrayInputStream(sequenceEncoded);
        ASN1InputStream ais = new ASN1InputStream(bis);
        try {
            // Expects one ASN.1 SEQUENCE whose every element is an OCTET STRING. Each element's
            // raw octets become one list entry, in sequence order. Only IOException is converted
            // to CryptoException; an element of another type fails with an unchecked
            // ClassCastException.
            ASN1Sequence certsSequence = (ASN1Sequence) ais.readObject();

            List<byte[]> res = new ArrayList<byte[]>();
            Enumeration certsEnum = certsSequence.getObjects();
            while (certsEnum.hasMoreElements()) {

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

    @Override
    public void buildCertChain(URL contextURL, String servletName, X509Certificate cert, CertificateFactory certFactory, List<X509Certificate> res, int connectionTimeout, int connectionRetryCount) throws CryptoException {
        try {
            // The certificate is added before its issuer is resolved, so res fills from leaf to
            // root. On a three-level chain it ends as leaf, intermediate, root.
            res.add(cert);

            Principal principal = cert.getSubjectDN();
            Principal issuerPrincipal = cert.getIssuerX500Principal();
            BigInteger serialNumber = cert.getSerialNumber();

            byte[] authorityKeyIDData = cert.getExtensionValue(X509Extensions.AuthorityKeyIdentifier.getId());
            AuthorityKeyIdentifier keyIDStruct = new AuthorityKeyIdentifierStructure(authorityKeyIDData);
            // The AKI's authorityCertSerialNumber names the issuer certificate's serial number.
            // For a self-signed root it equals the certificate's own serial, which is what the
            // check below relies on.
            BigInteger parentSerialNumber = keyIDStruct.getAuthorityCertSerialNumber();

            // Both principals are re-parsed into X509Name first. This lets the subject DN and the
            // X500 issuer principal, which are different Principal types, compare by attribute
            // values rather than by object type.
            boolean principalEquals = principalEquals(issuerPrincipal, principal);
            // An Authority Key Identifier that names no issuer serial number leaves the other two
            // conditions to decide.
            boolean serialNumberEquals = parentSerialNumber == null || CommonUtils.equalsObjects(serialNumber, parentSerialNumber);
            // Passes the same certificate twice, so its own Authority Key Identifier is compared
            // with its own Subject Key Identifier, as condition 3 below requires.
            boolean keyIdentifierEquals = CertUtil.equalsCertAuthorityIdAndTrustSubjectId(cert, cert);

            //1. Serial Number равен серийному номеру издателя из Authority Key Identifier.
            //2. ISSUER – самоподписанный,то есть сам себя подписал, отсюда его ISSUER сам
            //3. Идентификатор ключа – Authority Key Identifier равен Subject Key Identifier
            if (serialNumberEquals && principalEquals && keyIdentifierEquals) {
                LOG.debug("Root certificate added " + principal.getName());
                // A root has no parent to check against, so its signature is verified with its own
                // public key. The recursion stops here.
                cert.verify(cert.getPublicKey()); //Self verification
            } else {
                LOG.debug("Certificate added " + principal.getName());
                String parentDN = issuerPrincipal.getName();

                // The delegate is asked for the issuer by DN and by the serial number taken from
                // the AKI. That serial may be null when the AKI gives none.
                LdapServletDelegate delegate = CryptoFactory.getLdapDelegate().getInstance(servletName, connectionTimeout, connectionRetryCount, false);

                byte[] parentCertData = delegate.queryCert(parentDN, parentSerialNumber, true);

                ByteArrayInputStream bis = new ByteArrayInputStream(parentCertData);
                X509Certificate parentCert = CertUtil.readCertificate(bis, getProvider().name());

                // Verifies the current certificate against the fetched parent before recursing. A
                // chain whose links do not verify therefore fails with SignatureException before
                // any higher certificate is fetched.
                cert.verify(parentCert.getPublicKey());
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

    @Override
    public byte[] generateLdapRequestData(CertificateType certType, PublicKey publicKeyPKCS10, PrivateKey privateKeyPKCS10,
                                          PrivateKey privateKey, X509Certificate certificate) throws CryptoException {
        try {
            // The request's subject is copied from the existing certificate's subject DN, so the
            // new request keeps the same identity.
            X509Name subjectName = new X509Name(certificate.getSubjectDN().toString());

            // The request is signed with the new key pair (privateKeyPKCS10 and publicKeyPKCS10),
            // with no extra attributes. The signature algorithm is chosen from the certificate
            // type.
            PKCS10CertificationRequest pkcs10Req = new PKCS10CertificationRequest(
                    CertUtil.getSignatureAlgorithm(certType, CryptoProvider.GAMMA94),
                    subjectName,
                    publicKeyPKCS10,
                    null,
                    privateKeyPKCS10);

            // Checks the freshly built request's own signature. A key pair whose halves do not
            // match fails here with the LDAP request key instead of being sent out.
            if (!pkcs10Req.verify()) {
                throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_LDAP_REQUEST);
            }

            // The encoded request is wrapped in a PKCS#7 signature made with the current key and
            // certificate, so the receiver can tie the new key to the existing holder.
            return GammaSignServiceImpl.getInstance().signWithPKCS12InPKCS7(pkcs10Req.getEncoded(), privateKey, certificate);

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
    }

    @Override
    public List<String> getPolicyIdentifiers(X509Certificate cert) throws CryptoException {
        List<String> result = new ArrayList<String>();

        // A certificate without this extension has no policies to give.
        byte[] data = cert.getExtensionValue(X509Extensions.CertificatePolicies.getId());
        if (data == null) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERT_POLICY_VERIFY, "No certificate policies");
        }
        // the extension OCTET STRING is encapsulated in
        // another OCTET STRING
        DEROctetString derOctetString = (DEROctetString) getDerObject(data);
        // After the outer OCTET STRING is removed, the inner bytes must decode to a SEQUENCE; any
        // other type fails with a ClassCastException.
        DERSequence seq = (DERSequence) getDerObject(derOctetString.getOctets());
        CertificatePolicies policies = CertificatePolicies.getInstance(seq);
        for (PolicyInformation info : policies.getPolicyInformation()) {
            // Identifiers are returned in the order the policies appear in the extension,
            // duplicates included.
            result.add(info.getPolicyIdentifier().toString());
        }
        return result;
    }

    @Override
    public boolean isSubjectNamesEquals(String subject1, String subject2) {
        // Both strings are parsed with the same lookup table, so names that differ only in how
        // they spell an attribute key, such as s versus ST, can still compare equal.
        X509Name name1 = createX509Name(subject1);
        X509Name name2 = createX509Name(subject2);
        return name1.equals(name2);
    }

    @Override
    public String getIssuerDn(List personalCertificates) {
        // The raw list is cast unchecked, so an element that is not an X509CertificateStructure
        // fails only when the first element is used. An empty list throws
        // IndexOutOfBoundsException.
        List<X509CertificateStructure> list = (List<X509CertificateStructure>) personalCertificates;
        // Only the first certificate's issuer is read, rendered with the library's default
        // attribute symbols.
        return list.get(0).getIssuer().toString(true, X509Name.DefaultSymbols);
    }

    private DERObject getDerObject(byte[] data) throws CryptoException {
        try {
            ByteArrayInputStream inStream = new ByteArrayInputStream(data);
            ASN1InputStream is = new ASN1InputStream(inStream);
            // Reads only the first ASN.1 object in the bytes; any trailing data is ignored.
            return is.readObject();
        } catch (IOException ex) {
            LOG.error("Error during reading certificate policy data.", ex);
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE, ex, ex.getMessage());
        }
    }

    private boolean principalEquals(Principal p1, Principal p2) {
        // A null principal becomes a null name, so two null principals count as equal and one null
        // against a non-null does not.
        X509Name n1 = p1 == null ? null : new X509Name(p1.getName());
        X509Name n2 = p2 == null ? null : new X509Name(p2.getName());
        return equalsX509Name(n1, n2);
    }

    private boolean equalsX509Name(X509Name n1, X509Name n2) {
        if (n1 == null) {
            return n2 == null;
        }
        return n1.equals(n2);
    }

    private X509Name createX509Name(String name) {
        // Puts s and g into the library's default lookup table itself rather than a copy, mapped
        // to ST and GIVENNAME. Subjects written with these short keys therefore parse.
        Hashtable lookUp = X509Name.DefaultLookUp;
        lookUp.put("s", X509Name.ST);
        lookUp.put("g", X509Name.GIVENNAME);
        return new X509Name(true, lookUp, name);
    }

    private DERObjectIdentifier convertX509Name(X509NameEnum name) {
        // Maps each supported name part to the library's attribute OID. Any enum constant not
        // listed here yields null.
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
            default:
                return null;
        }
    }

    @Override
    public CryptoProvider getProviderFromPKCS7(byte[] message) throws CryptoException {
        try {
            final String methodName = "getProviderFromPKCS7";
            LOG.debugMethodStarts(methodName);
            CMSSignedData cmsSignedData = new CMSSignedData(message);
            CertStore certs = cmsSignedData.getCertificatesAndCRLs("Collection", getProvider().name());
            // When several signers exist, only the first one returned by the signer collection is
            // used.
            Collection<SignerInformation> signers = cmsSignedData.getSignerInfos().getSigners();
            if (signers.isEmpty()) {
                throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_X509_CERT_READ);
            }
            SignerInformation signer = signers.iterator().next();
            LOG.debugDuringMethodFlow(methodName, "Getting provider of signer: {}", signer.getSID().toString());

            // Finds the signer's certificate among those embedded in the message by its signer ID
            // and takes the first match. If none is embedded, next() throws
            // NoSuchElementException.
            Collection<? extends Certificate> certCollection = certs.getCertificates(signer.getSID());

            Iterator<? extends Certificate> certIterator = certCollection.iterator();
            X509Certificate cert = (X509Certificate) certIterator.next();
            LOG.debugMethodEnds(methodName, true);
            // The provider is derived from the signer certificate, not from the provider used to
            // parse the message.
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

    @Override
    public SignatureInfoDto[] getCertificatesFromPKCS7(byte[] data) throws CryptoException {
        try {
            List<SignatureInfoDto> signInfos = new ArrayList<SignatureInfoDto>();
            CMSSignedData cmsSignedData = new CMSSignedData(data);
            CertStore certs = cmsSignedData.getCertificatesAndCRLs("Collection", getProvider().name());
            SignerInformationStore signers = cmsSignedData.getSignerInfos();

            // Builds one entry per signer, in the order the signer store returns them, each paired
            // with the first embedded certificate that matches its signer ID.
            for (Object o : signers.getSigners()) {
                SignerInformation signer = (SignerInformation) o;
                Collection<? extends Certificate> certCollection = certs.getCertificates(signer.getSID());

                Iterator<? extends Certificate> certIterator = certCollection.iterator();
                X509Certificate cert = (X509Certificate) certIterator.next();

                AttributeTable signedAttributes = signer.getSignedAttributes();
                // Reads the signed attribute with this OID and takes its first value as a UTCTime.
                // A signer without signed attributes or without this attribute has no sign date; a
                // value in another time type fails with an unchecked exception.
                Attribute attribute = signedAttributes == null ? null : signedAttributes.get(new DERObjectIdentifier(SecurityConstants.SIGN_TIMESTAMP_OID));
                DERUTCTime derTime = attribute == null ? null : (DERUTCTime) attribute.getAttrValues().getObjectAt(0);
                Date signDate = derTime == null ? null : derTime.getDate();

                signInfos.add(new SignatureInfoDto(cert, signDate));
            }

            // A message with no signers yields an empty array rather than an error.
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
            // A detached signature carries no content, so null is returned and logged as a warning
            // instead of throwing.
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
        // Returns the first value when the attribute occurs more than once. For example, a DN with
        // two OU parts gives the first OU as parsed. An absent attribute gives null.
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
            // OutputStreamWriter buffers its output and uses the platform default charset. The
            // bytes reach baos only when the writer is flushed or closed.
            pemWrt = new PEMWriter(new OutputStreamWriter(baos));
            pemWrt.writeObject(pemObject);
            // The returned stream is the same object the finally block fills. Closing the writer
            // flushes the PEM text into baos before the caller receives it.
            return baos;
        } catch (IOException e) {
            LOG.error("Error during writing PEMObject. Check is it realy PEM encoded object", e);
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_GENERAL_ERROR, e, e.getMessage());
        } finally {
            if (pemWrt != null) {
                try {
                    pemWrt.close();
                } catch (IOException e) {
                    // A failure while closing is only logged, so the caller still gets the stream,
                    // possibly with incomplete content.
                    LOG.error(e);
                }
            }
        }
    }
}
