/*
 * Holds shared constants for the crypto layer: provider names, XML-DSig algorithm URIs, JCA
 * algorithm names and OIDs, keystore types and file names, XPath expressions into a signature
 * element, and issuer distinguished names. Most values are compile-time constants that the
 * compiler inlines into callers. The two provider names, taken from an enum, and the two paths
 * built with File.separator are not. Those few are set when this class initializes, so changing
 * them takes effect without recompiling callers.
 */
package com.telvatra.crypto.util;

import com.telvatra.crypto.CryptoProvider;

import java.io.File;

public class SecurityConstants {
    /**
     * Built with name(), so each equals its enum constant's identifier. Because it is a method
     * call, it is not a compile-time constant and cannot label a switch case.
     */
    public static final String GAMMATECH_PROVIDER = CryptoProvider.GAMMA94.name();
    public static final String KALKAN_PROVIDER = CryptoProvider.KALKAN.name();
    public static final String GOST_ROOT_CERT_ALIAS = "uc-root-gost";

    public static final String GOST_XMLSIGN_METHOD_URI = "http://www.w3.org/2001/04/xmldsig-more#gost34310-gost34311";
    public static final String GOST34311_DIGEST_METHOD_URI = "http://www.w3.org/2001/04/xmldsig-more#gost34311";
    public static final String RSA_XMLSIGN_METHOD_URI = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha1";
    public static final String RSA_SHA256_XMLSIGN_METHOD_URI = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
    public static final String SHA1_CUSTOM_DIGEST_METHOD_URI = "http://www.w3.org/2001/04/xmldsig-more#sha1";
    public static final String SHA256_CUSTOM_DIGEST_METHOD_URI = "http://www.w3.org/2001/04/xmlenc#sha256";

    public static final String GOST3410 = "GOST3410";
    /**
     * Holds the same string as OID_GOST3410_PUBLIC_KEY_ALG, so an equality test on this value
     * alone cannot tell the signature algorithm from the public-key algorithm.
     */
    public static final String OID_GOST3410_SIG_ALG = "1.3.6.1.4.1.6801.1.2.2";
    public static final String ECGOST3410 = "ECGOST3410";
    public static final String OID_ECGOST3410_SIG_ALG = "1.2.398.3.10.1.1.1.2";
    public static final String OID_ECGOST3410_IOLA_SIG_ALG = "1.3.6.1.4.1.6801.1.5.8";

    public static final String OID_GOST3410_PUBLIC_KEY_ALG = "1.3.6.1.4.1.6801.1.2.2";
    public static final String ECGOST34310 = "ECGOST34310";
    public static final String RSA = "RSA";
    /**
     * Several spellings name the same RSA signature algorithms, differing in case or wording. JCA
     * getInstance lookups ignore case, but String.equals against these constants does not.
     */
    public static final String SHA1WITHRSA = "SHA1WITHRSA";
    public static final String SHA1RSA = "sha1RSA";
    public static final String SHA256RSA = "sha256RSA";
    public static final String SHA256WITHRSA = "SHA256withRSA";
    public static final String SHA256WITHRSAENCRYPTION = "SHA256WithRSAEncryption";
    public static final String OID_SHA256WITHRSAENCRYPTION_SIG_ALG = "1.2.840.113549.1.1.11";
    public static final String OID_SHA1WITHRSA_SIG_ALG = "1.2.840.113549.1.1.5";
    /**
     * Digest names mix styles, SHA1 without a hyphen and SHA-256 with one, so exact string
     * comparisons need the spelling as written.
     */
    public static final String DIGEST_GOST3411 = "GOST3411";
    public static final String DIGEST_SHA1 = "SHA1";
    public static final String DIGEST_SHA256 = "SHA-256";
    public static final String X509_CERTIFICATE = "X.509";
    public static final String LDAP_CA_CERT_ATTR_NAME = "cACertificate";
    public static final String LDAP_USER_CERT_ATTR_NAME = "userCertificate";
    public static final String LDAP_SIMPLE_AUTH = "SIMPLE";
    public static final String OID_RSA_PUBLIC_KEY_ALG = "1.2.840.113549.1.1.1";
    /**
     * 1.3.14.3.2.26 is the standard SHA-1 digest OID.
     */
    public static final String OID_IDSHA1_DIGEST_ALG_GAMMA = "1.3.14.3.2.26";
    public static final String OID_GOST3411_DIGEST_ALG_GAMMA = "1.3.6.1.4.1.6801.1.2.1";
    public static final String OID_ECGOST3410_PUBLIC_KEY_ALG = "1.2.398.3.10.1.1.1.1";
    public static final String OID_ECGOST3410_PUBLIC_KEY_ALG_WITH_PARAMS_0 = "1.2.398.3.10.1.3.1.1.0";
    public static final String OID_ECGOST3410_PUBLIC_KEY_ALG_WITH_PARAMS_1 = "1.2.398.3.10.1.1.1.1.1";
    /**
     * PKCS12 and JKS are standard KeyStore.getInstance types.
     */
    public static final String PKCS12_KEY_STORE = "PKCS12";
    public static final String JKS_KEY_STORE = "JKS";
    public static final String P7B_CERT_STORE = "P7B";
    public static final String MGD_STORE = "MGD";
    public static final String PKCS12_EXTENSION = "p12";
    /**
     * Still a compile-time constant, because it concatenates two constants; its value is ".p12".
     */
    public static final String PKCS12_EXTENSION_WITH_DOT = "." + PKCS12_EXTENSION;
    public static final String PKCS7_EXTENSION_WITH_DOT = ".p7b";

    public static final String TRUSTED_CERTS_FILE_EXT = ".cer";
    /**
     * PEM armor lines that bracket a Base64-encoded X.509 CRL in text form.
     */
    public static final String DER_FILE_START_LINE = "-----BEGIN X509 CRL-----";
    public static final String DER_FILE_END_LINE = "-----END X509 CRL-----";
    /**
     * Counts of days. Converted to milliseconds, 30 days is 2 592 000 000 ms, which is beyond int
     * range, so the long type avoids overflow in that arithmetic.
     */
    public static final long RSA_CERTIFICATE_EXPARE_DAYS = 30;
    public static final long AUTHENTICATION_CERTIFICATE_EXPARE_DAYS = 7;
    public static final long GOST_CERTIFICATE_EXPARE_DAYS = 3;

    public static final String SIGNING_TIME_ATTR_STR = "signingTime";
    public static final String XML_SIGN_TIMESTAMP_TAG = "timestamp";

    public static final String SIGNING_USER_AGREEMENT_ATTR_STR = "userAgreement";
    public static final String XML_SIGN_USER_AGREEMENT_TAG = "userAgreementContent";
    public static final String XML_SIGN_USER_AGREEMENT_CONFIRMATION_CODE_TAG = "confirmCode";
    /**
     * These XPath expressions are relative to a ds:Signature element and use the ds prefix. The
     * evaluating XPath therefore needs a NamespaceContext that binds ds to the XML-DSig namespace,
     * or nothing matches.
     */
    public static final String XML_SIGN_USER_AGREEMENT_XPATH = "ds:Object/ds:SignatureProperties/ds:SignatureProperty/userAgreementContent";

    public static final String XML_SIGN_USER_AGREEMENT_UIN_XPATH = "ds:Object/ds:SignatureProperties/ds:SignatureProperty/userAgreementContent/user-agreement/rnn";

    public static final String XML_SIGN_TIMESTAMP_XPATH = "ds:Object/ds:SignatureProperties/ds:SignatureProperty/timestamp";
    /**
     * Matches the DigestValue of every ds:Reference. Evaluated as a string, XPath returns only the
     * first, so signatures with several references yield just one digest.
     */
    public static final String XML_SIGN_DIGEST_XPATH = "ds:SignedInfo/ds:Reference/ds:DigestValue";
    public static final String XML_SIGN_CANONICALIZATION_METHOD_XPATH = "ds:SignedInfo/ds:CanonicalizationMethod";

    /**
     * A prefixed qualified name, so matching it literally only works when the document uses the ds
     * prefix.
     */
    public static final String XML_SIGN_SIGNED_INFO_TAG = "ds:SignedInfo";
    public static final String XML_SIGN_ALGORITHM_TAG = "Algorithm";
    /**
     * A primitive int, unlike the boxed Integer key lengths further down.
     */
    public static final int KEY_SIZE = 512;
    public static final String WINDOWS_KEY_STORE_PERSONAL_TYPE = "Windows-MY";
    /**
     * Package-private, visible only inside com.telvatra.crypto.util. Windows-MY and Windows-ROOT
     * are keystore types of the SunMSCAPI provider, which exists only on Windows JDKs.
     */
    static final String WINDOWS_KEY_STORE_ROOT_TYPE = "Windows-ROOT";
    public static final String SUN_CRYPTO_PROVIDER = "SunMSCAPI";
    public static final String SUN_CRYPTO_PROVIDER2 = "SUN";
    /**
     * The standard PKCS#9 signingTime attribute OID, the numeric counterpart of
     * SIGNING_TIME_ATTR_STR.
     */
    public static final String SIGN_TIMESTAMP_OID = "1.2.840.113549.1.9.5";
    public static final String OID_RSA_1024_PUBLIC_KEY_ALG_GAMMA = "1.3.6.1.4.1.6801.1.5.20";
    public static final String OID_RSA_1536_PUBLIC_KEY_ALG_GAMMA = "1.3.6.1.4.1.6801.1.5.21";

    public static final String TRUST_KEYSTORE_FILE = "trust.jks";
    /**
     * Relative path resolved against the process working directory. On Unix the trust directory
     * becomes "../cert/trust"; on Windows it becomes "..\cert\trust".
     */
    public static final String ROOT_KEYSTORE_PATH = ".." + File.separator + "cert";
    public static final String ROOT_CERTS_PATH_ON_CLIENT = ROOT_KEYSTORE_PATH + File.separator + "trust";

    /**
     * JCEKS is the keystore type that the SunJCE provider supplies.
     */
    public static final String JAVA_KEY_STORE = "JCEKS";
    public static final String SUNJCE_PROVIDER = "SunJCE";
    public static final String IBM_PROVIDER = "IBMJCE";

    public static final String RSA_ROOT_CERT_ALIAS = "uc-root-rsa";
    public static final String RSA_SERVER_CERT_ALIAS = "sono-server-rsa";

    public static final String NCA_RSA_SERVER_CERT_NAME = "NCA_SONO_SERVER_RSA.cer";
    public static final String NCA_ECGOST_ROOT_CERT_NAME = "NCA_GOST.cer";

    public static final String TCCA_GOST_ROOT_CERT_NAME = "TCCA_GOST.cer";
    public static final String TCCA_RSA_SERVER_CERT_NAME = "TCCA_SONO_SERVER_RSA.cer";

    public static final String TCCA_RSA_ROOT_CERT_NAME = "TCCA_RSA.cer";
    public static final String NCA_RSA_ROOT_CERT_NAME = "NCA_RSA.cer";

    public static final String MGD_BIN = "MGD00001.bin";

    /**
     * Boxed Integer. 512 and 1024 lie outside the Integer cache range of -128 to 127, so compare
     * with equals, not ==.
     */
    public static final Integer GOST3410_KEY_LENGTH = 512;
    public static final Integer RSA_KEY_LENGTH = 1024;

    public static final String SHA1WITHRSAENC = "SHA1WithRSAEncryption";

    public static final String CERTEX_OCSP_SERVICE = "1.3.6.1.4.1.6801.11.1.1";
    public static final String HASH_ALG_FOR_OCSP_OID = "1.3.6.1.4.1.6801.1.1.1";

    /**
     * The standard X.509 authority key identifier extension OID.
     */
    public static final String AUTHORITY_KEY_OID = "2.5.29.35";
    /**
     * Status strings are case-sensitive under String.equals.
     */
    public static final String CERTIFICATE_STATUS_GOOD = "Good";
    public static final String CERTIFICATE_STATUS_REVOKED = "Revoked";
    public static final String CERTIFICATE_STATUS_UNKNOWN = "Unknown";

    /**
     * RFC 2253 strings compared with String.equals must match attribute order and comma spacing
     * exactly. This one lists CN first, while the next one lists C first.
     */
    public static final String TAX_COMMITEE_CA_SUBJECT_RFC2253 = "CN=GOSTCA,O=NALOG3,C=KZ";
    public static final String TAX_COMMITEE_CA_TEST_SUBJECT_RFC2253 = "C=KZ,O=Nalog,CN=TESTCA";
    public static final String TAX_COMMITEE_CA_TEST_2015_SUBJECT_RFC2253 = "C=KZ,O=Республика Казахстан,CN=Корневой удостоверяющий центр";

    public static final String TAX_COMMITEE_CA_RSA_2015_SUBJECT_RFC2253 = "C=KZ,O=РМК «МЕМЛЕКЕТТІК ТЕХНИКАЛЫҚ ҚЫЗМЕТ»,CN=НЕГІЗГІ КУӘЛАНДЫРУШЫ ОРТАЛЫҚ (RSA)";
    public static final String TAX_COMMITEE_CA_GOST_2015_SUBJECT_RFC2253 = "C=KZ,O=РМК «МЕМЛЕКЕТТІК ТЕХНИКАЛЫҚ ҚЫЗМЕТ»,CN=НЕГІЗГІ КУӘЛАНДЫРУШЫ ОРТАЛЫҚ (GOST)";

    public static final String NATIONAL_CA_SUBJECT_RFC2253 = "CN=Национальный Удостоверяющий Центр,O=АО Национальные Информационные Технологии,C=KZ";
    public static final String NATIONAL_CA_RSA_SUBJECT_RFC2253 = "C=KZ,ST=Астана,L=Астана,O=Национальный удостоверяющий центр Республики Казахстан,OU=Инфраструктура открытых ключей,CN=НУЦ РК (RSA)";
    public static final String NATIONAL_CA_ECGOST_SUBJECT_RFC2253 = "C=KZ,ST=Астана,L=Астана,O=Национальный удостоверяющий центр Республики Казахстан,OU=Инфраструктура открытых ключей,CN=НУЦ РК (ГОСТ)";

    public static final String NATIONAL_CA_RSA_2015_SUBJECT_RFC2253 = "CN=ҰЛТТЫҚ КУӘЛАНДЫРУШЫ ОРТАЛЫҚ (RSA),O=РМК «МЕМЛЕКЕТТІК ТЕХНИКАЛЫҚ ҚЫЗМЕТ»,ST=АСТАНА,L=АСТАНА,C=KZ";
    public static final String NATIONAL_CA_ECGOST_2015_SUBJECT_RFC2253 = "CN=ҰЛТТЫҚ КУӘЛАНДЫРУШЫ ОРТАЛЫҚ (GOST),O=РМК «МЕМЛЕКЕТТІК ТЕХНИКАЛЫҚ ҚЫЗМЕТ»,ST=АСТАНА,L=АСТАНА,C=KZ";

    public static final String NATIONAL_CA_TEST_RSA_2015_SUBJECT_RFC2253 = "C=KZ,L=АСТАНА,ST=АСТАНА,O=РГП ГТС,OU=ТЕСТОВЫЙ УДОСТОВЕРЯЮЩИЙ ЦЕНТР,CN=НУЦ 2.0 (RSA)";
    public static final String NATIONAL_CA_TEST_ECGOST_2015_SUBJECT_RFC2253 = "C=KZ,L=АСТАНА,ST=АСТАНА,O=РГП ГТС,OU=ТЕСТОВЫЙ УДОСТОВЕРЯЮЩИЙ ЦЕНТР,CN=НУЦ 2.0 (GOST)";

    /**
     * These DNs carry only CN and C, unlike the fuller subjects above.
     */
    public static final String NATIONAL_CA_RSA_2018_SUBJECT_RFC2253 = "CN=ҰЛТТЫҚ КУӘЛАНДЫРУШЫ ОРТАЛЫҚ (RSA),C=KZ";
    public static final String NATIONAL_CA_ECGOST_2018_SUBJECT_RFC2253 = "CN=ҰЛТТЫҚ КУӘЛАНДЫРУШЫ ОРТАЛЫҚ (GOST),C=KZ";

}
