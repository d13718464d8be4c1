package com.telvatra.crypto;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

import kz.gamma.gost94.jce.provider.GammaTechProvider;
import kz.gov.pki.kalkan.asn1.ASN1EncodableVector;
import kz.gov.pki.kalkan.asn1.ASN1Sequence;
import kz.gov.pki.kalkan.asn1.DERBitString;
import kz.gov.pki.kalkan.asn1.DERInteger;
import kz.gov.pki.kalkan.asn1.DERNull;
import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;
import kz.gov.pki.kalkan.asn1.DERSequence;
import kz.gov.pki.kalkan.asn1.x509.AlgorithmIdentifier;
import kz.gov.pki.kalkan.asn1.x509.AuthorityKeyIdentifier;
import kz.gov.pki.kalkan.asn1.x509.BasicConstraints;
import kz.gov.pki.kalkan.asn1.x509.ExtendedKeyUsage;
import kz.gov.pki.kalkan.asn1.x509.GeneralName;
import kz.gov.pki.kalkan.asn1.x509.GeneralNames;
import kz.gov.pki.kalkan.asn1.x509.KeyPurposeId;
import kz.gov.pki.kalkan.asn1.x509.KeyUsage;
import kz.gov.pki.kalkan.asn1.x509.PolicyInformation;
import kz.gov.pki.kalkan.asn1.x509.SubjectKeyIdentifier;
import kz.gov.pki.kalkan.asn1.x509.SubjectPublicKeyInfo;
import kz.gov.pki.kalkan.asn1.x509.Time;
import kz.gov.pki.kalkan.asn1.x509.V2TBSCertListGenerator;
import kz.gov.pki.kalkan.asn1.x509.V3TBSCertificateGenerator;
import kz.gov.pki.kalkan.asn1.x509.X509Extensions;
import kz.gov.pki.kalkan.asn1.x509.X509ExtensionsGenerator;
import kz.gov.pki.kalkan.asn1.x509.X509Name;
import kz.gov.pki.kalkan.jce.provider.KalkanProvider;

import com.telvatra.crypto.api.LdapServletDelegate;
import com.telvatra.crypto.config.VerifyXmlConfig;
import com.telvatra.crypto.util.SecurityConstants;

/**
 * Keys and certificates made for the tests with the relocated BouncyCastle: GOST certificates are
 * signed under the signature OIDs that the library knows for each provider.
 */
public final class TestPki {

    /**
     * Root names the library knows: the ECGOST and RSA ones for KALKAN, the other for GAMMA94.
     */
    public static final String KALKAN_ROOT = SecurityConstants.NATIONAL_CA_TEST_ECGOST_2015_SUBJECT_RFC2253;
    public static final String KALKAN_RSA_ROOT = SecurityConstants.NATIONAL_CA_TEST_RSA_2015_SUBJECT_RFC2253;
    public static final String GAMMA_ROOT = SecurityConstants.TAX_COMMITEE_CA_TEST_SUBJECT_RFC2253;
    /**
     * A subject with Cyrillic text and a SERIALNUMBER attribute, used for user certificates.
     */
    public static final String USER = "CN=ТЕСТОВ ТЕСТ,SERIALNUMBER=IIN123456789012,C=KZ";
    /**
     * 86,400,000 ms.
     */
    public static final long DAY = 24L * 3600 * 1000;

    /**
     * Starts from the current time so serials differ between runs. incrementAndGet keeps them
     * unique within a run, across threads as well.
     */
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    static {
        // Adds each provider only when none is installed under that name.
        if (Security.getProvider("KALKAN") == null) {
            Security.addProvider(new KalkanProvider());
        }
        if (Security.getProvider(GammaTechProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new GammaTechProvider());
        }
    }

    private TestPki() {
    }

    /** A key kind: its generator, signature algorithm and the signature OID put in certificates. */
    public enum Kind {
        ECGOST("ECGOST3410", "KALKAN", "ECGOST34310", "1.2.398.3.10.1.1.1.2"),
        GOST94("GOST3410", "GAMMA94", "GOST3410", "1.3.6.1.4.1.6801.1.2.2"),
        RSA("RSA", "KALKAN", "SHA1withRSA", "1.2.840.113549.1.1.5");

        final String keyAlgorithm;
        final String provider;
        final String signatureAlgorithm;
        final String signatureOid;

        Kind(String keyAlgorithm, String provider, String signatureAlgorithm, String signatureOid) {
            this.keyAlgorithm = keyAlgorithm;
            this.provider = provider;
            this.signatureAlgorithm = signatureAlgorithm;
            this.signatureOid = signatureOid;
        }

        /**
         * A new key pair each call: 1024 bits for RSA, 512 passed for both GOST kinds.
         */
        public KeyPair keys() throws Exception {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(keyAlgorithm, provider);
            generator.initialize(this == RSA ? 1024 : 512);
            return generator.generateKeyPair();
        }
    }

    /** One certificate with its key, made by {@link #issue}. */
    public static final class Issued {
        public final X509Certificate certificate;
        public final KeyPair keys;
        public final Kind kind;

        Issued(X509Certificate certificate, KeyPair keys, Kind kind) {
            this.certificate = certificate;
            this.keys = keys;
            this.kind = kind;
        }

        public PrivateKey key() {
            return keys.getPrivate();
        }
    }

    /** Starts the library with the configuration of each provider and the LDAP delegate. */
    public static void init(VerifyXmlConfig kalkan, VerifyXmlConfig gamma, LdapServletDelegate delegate) throws Exception {
        // Both providers are always configured, even when a test needs only one.
        EnumMap<CryptoProvider, VerifyXmlConfig> config = new EnumMap<CryptoProvider, VerifyXmlConfig>(CryptoProvider.class);
        config.put(CryptoProvider.KALKAN, kalkan);
        config.put(CryptoProvider.GAMMA94, gamma);
        CryptoFactory.init(config, delegate);
    }

    /** A certificate authority name that the library knows for the kind. */
    public static String rootName(Kind kind) {
        return kind == Kind.GOST94 ? GAMMA_ROOT : kind == Kind.RSA ? KALKAN_RSA_ROOT : KALKAN_ROOT;
    }

    /** A user certificate of the kind under a new root. */
    public static Issued user(Kind kind, String policyOid) throws Exception {
        return user(root(kind, rootName(kind)), USER, policyOid);
    }

    public static Issued root(Kind kind, String subject) throws Exception {
        return selfSigned(kind, subject, subject);
    }

    /** A root whose authority key identifier holds its key identifier alone, as many roots have. */
    public static Issued rootByKeyId(Kind kind, String subject) throws Exception {
        return selfSigned(kind, subject, null);
    }

    /** A self-signed CA; the issuer is its subject, or null as {@link #certificate} takes it. */
    private static Issued selfSigned(Kind kind, String subject, String issuer) throws Exception {
        KeyPair keys = kind.keys();
        // Valid from a day before now for 3650 days, so it can be used at once.
        return new Issued(certificate(kind, subject, keys.getPublic(), issuer, keys, true, new Date(System.currentTimeMillis() - DAY),
                new Date(System.currentTimeMillis() + 3650 * DAY), null), keys, kind);
    }

    /** An intermediate CA certified by the issuer. */
    public static Issued ca(Issued issuer, String subject) throws Exception {
        // The intermediate takes the issuer's kind, so a whole chain is of one kind.
        KeyPair keys = issuer.kind.keys();
        return new Issued(certificate(issuer.kind, subject, keys.getPublic(), issuer, issuer.keys, true,
                new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 1000 * DAY), null), keys, issuer.kind);
    }

    /**
     * Valid from a day before now for 365 days.
     */
    public static Issued user(Issued issuer, String subject, String policyOid) throws Exception {
        return user(issuer, subject, policyOid, new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 365 * DAY));
    }

    public static Issued user(Issued issuer, String subject, String policyOid, Date from, Date to) throws Exception {
        KeyPair keys = issuer.kind.keys();
        return new Issued(certificate(issuer.kind, subject, keys.getPublic(), issuer, issuer.keys, false, from, to, policyOid),
                keys, issuer.kind);
    }

    /** Builds and signs a version 3 certificate; the issuer key signs under the kind's OID. */
    /** The subject of the issued certificate as it is encoded there. */
    public static X509Name name(Issued issued) throws Exception {
        // Taken from the subject's encoding, not from its string. An issuer name written with it
        // keeps the exact encoding of the issuing certificate.
        return X509Name.getInstance(ASN1Sequence.fromByteArray(issued.certificate.getSubjectX500Principal().getEncoded()));
    }

    public static X509Certificate certificate(Kind kind, String subject, PublicKey subjectKey, Object issuer, KeyPair issuerKeys,
            boolean ca, Date from, Date to, String policyOid) throws Exception {
        // CA certificates get keyCertSign and cRLSign; others get digitalSignature and
        // nonRepudiation.
        return certificate(kind, subject, subjectKey, issuer, issuerKeys, ca, from, to, policyOid,
                ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign : KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
    }

    /** As above, with the given key usage bits. */
    /**
     * As above, with the given key usage bits. The issuer is the issuing certificate, or the
     * subject's own name for a self-signed one; the authority key identifier names both the key
     * and the issuer's name and serial number. A null issuer makes a self-signed one whose
     * authority key identifier names the key alone.
     */
    public static X509Certificate certificate(Kind kind, String subject, PublicKey subjectKey, Object issuer, KeyPair issuerKeys,
            boolean ca, Date from, Date to, String policyOid, int keyUsage, KeyPurposeId... purposes) throws Exception {
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        BigInteger serial = BigInteger.valueOf(SERIAL.incrementAndGet());
        // From an Issued, its encoded subject. From null, the subject itself. Otherwise the string
        // must be a distinguished name.
        X509Name issuerName = issuer instanceof Issued ? name((Issued) issuer) : new X509Name(issuer == null ? subject : (String) issuer);
        // With no issuing certificate, the authority key identifier carries the new certificate's
        // own serial.
        BigInteger issuerSerial = issuer instanceof Issued ? ((Issued) issuer).certificate.getSerialNumber() : serial;
        tbs.setSerialNumber(new DERInteger(serial));
        tbs.setIssuer(issuerName);
        tbs.setSubject(new X509Name(subject));
        tbs.setStartDate(new Time(from));
        tbs.setEndDate(new Time(to));
        // RSA identifiers carry NULL parameters and GOST ones carry none. The same identifier goes
        // into the TBS part and the outer signature field, and the two must match.
        AlgorithmIdentifier signatureId = kind == Kind.RSA
                ? new AlgorithmIdentifier(new DERObjectIdentifier(kind.signatureOid), DERNull.INSTANCE)
                : new AlgorithmIdentifier(new DERObjectIdentifier(kind.signatureOid));
        tbs.setSignature(signatureId);
        // Assumes the key encodes as a SubjectPublicKeyInfo sequence; the cast fails otherwise.
        tbs.setSubjectPublicKeyInfo(new SubjectPublicKeyInfo((ASN1Sequence) ASN1Sequence.fromByteArray(subjectKey.getEncoded())));
        X509ExtensionsGenerator extensions = new X509ExtensionsGenerator();
        extensions.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifier(keyId(subjectKey)));
        // issuerKeys is the subject's own pair for a self-signed certificate, so both identifiers
        // then hold the same value.
        extensions.addExtension(X509Extensions.AuthorityKeyIdentifier, false, issuer == null ? new AuthorityKeyIdentifier(keyId(issuerKeys.getPublic()))
                : new AuthorityKeyIdentifier(keyId(issuerKeys.getPublic()), new GeneralNames(new GeneralName(issuerName)), issuerSerial));
        if (ca) {
            // Critical, with cA true and no path length limit.
            extensions.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
        }
        extensions.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(keyUsage));
        if (purposes.length > 0) {
            // Critical, and only when purposes are given.
            extensions.addExtension(X509Extensions.ExtendedKeyUsage, true, new ExtendedKeyUsage(new Vector<KeyPurposeId>(List.of(purposes))));
        }
        if (policyOid != null) {
            // One policy, without qualifiers.
            extensions.addExtension(X509Extensions.CertificatePolicies, false,
                    new DERSequence(new PolicyInformation(new DERObjectIdentifier(policyOid))));
        }
        tbs.setExtensions(extensions.generate());
        kz.gov.pki.kalkan.asn1.x509.TBSCertificateStructure tbsCertificate = tbs.generateTBSCertificate();
        // The signature covers these DER bytes. The same structure goes into the certificate
        // below, so the bytes signed are the bytes encoded.
        byte[] tbsEncoded = tbsCertificate.getDEREncoded();
        Signature signer = Signature.getInstance(kind.signatureAlgorithm, kind.provider);
        signer.initSign(issuerKeys.getPrivate());
        signer.update(tbsEncoded);
        ASN1EncodableVector certificate = new ASN1EncodableVector();
        certificate.add(tbsCertificate);
        certificate.add(signatureId);
        certificate.add(new DERBitString(signer.sign()));
        // Read back through the kind's provider, which must accept the encoding.
        return read(new DERSequence(certificate).getDEREncoded(), kind.provider);
    }

    /** A CRL of the issuer that lists the given serial numbers, signed under the issuer kind's OID. */
    public static X509CRL crl(Issued issuer, int number, BigInteger... revoked) throws Exception {
        return crl(issuer, issuer.keys, number, revoked);
    }

    /** As {@link #crl(Issued, int, BigInteger...)}, but signed with the given key pair. */
    public static X509CRL crl(Issued issuer, KeyPair signer, int number, BigInteger... revoked) throws Exception {
        return crl(issuer, signer, new Date(System.currentTimeMillis() + DAY), number, revoked);
    }

    /**
     * As {@link #crl(Issued, KeyPair, int, BigInteger...)}, with this update a day and an hour before the next; a negative
     * number leaves the CRL number out.
     */
    public static X509CRL crl(Issued issuer, KeyPair signer, Date nextUpdate, int number, BigInteger... revoked) throws Exception {
        Kind kind = issuer.kind;
        V2TBSCertListGenerator tbs = new V2TBSCertListGenerator();
        AlgorithmIdentifier signatureId = kind == Kind.RSA
                ? new AlgorithmIdentifier(new DERObjectIdentifier(kind.signatureOid), DERNull.INSTANCE)
                : new AlgorithmIdentifier(new DERObjectIdentifier(kind.signatureOid));
        tbs.setSignature(signatureId);
        tbs.setIssuer(name(issuer));
        // A day and an hour before nextUpdate. With the default nextUpdate of now plus a day,
        // thisUpdate falls an hour before now.
        tbs.setThisUpdate(new Time(new Date(nextUpdate.getTime() - DAY - 3600 * 1000)));
        tbs.setNextUpdate(new Time(nextUpdate));
        for (BigInteger serial : revoked) {
            // Each entry is dated a minute before now.
            tbs.addCRLEntry(new DERInteger(serial), new Time(new Date(System.currentTimeMillis() - 60 * 1000)), 0);
        }
        X509ExtensionsGenerator extensions = new X509ExtensionsGenerator();
        // Names the issuer's key even when a different pair signs. A CRL signed with a wrong key
        // therefore still points at the issuer.
        extensions.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifier(keyId(issuer.keys.getPublic())));
        // Zero is written; only a negative number leaves CRLNumber out.
        if (number >= 0) {
            extensions.addExtension(X509Extensions.CRLNumber, false, new DERInteger(number));
        }
        tbs.setExtensions(extensions.generate());
        kz.gov.pki.kalkan.asn1.x509.TBSCertList tbsList = tbs.generateTBSCertList();
        Signature signature = Signature.getInstance(kind.signatureAlgorithm, kind.provider);
        signature.initSign(signer.getPrivate());
        signature.update(tbsList.getDEREncoded());
        ASN1EncodableVector crl = new ASN1EncodableVector();
        crl.add(tbsList);
        crl.add(signatureId);
        crl.add(new DERBitString(signature.sign()));
        return (X509CRL) CertificateFactory.getInstance("X.509", kind.provider)
                .generateCRL(new ByteArrayInputStream(new DERSequence(crl).getDEREncoded()));
    }

    public static X509Certificate read(byte[] encoded, String provider) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509", provider).generateCertificate(new ByteArrayInputStream(encoded));
    }

    /** The key identifier of RFC 5280 method 1: SHA-1 of the subject public key bits. */
    public static byte[] keyId(PublicKey key) throws Exception {
        // 20 bytes taken over the key bits without the BIT STRING's unused-bits byte. Subject and
        // authority identifiers of the same key are therefore equal, which lets chains link.
        return MessageDigest.getInstance("SHA-1").digest(
                new SubjectPublicKeyInfo((ASN1Sequence) ASN1Sequence.fromByteArray(key.getEncoded())).getPublicKeyData().getBytes());
    }
}
