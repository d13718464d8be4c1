/*
 * Gathers static helpers for X.509 certificates: pulling twelve-digit identifiers out of the
 * subject DN, counting days to expiry, classifying key usage, and choosing a CryptoProvider from a
 * key algorithm or an issuer DN. It also fetches certificate data from a servlet or LDAP and posts
 * revocation requests over HTTP. Trusted root certificates are cached per provider in rootMap,
 * keyed by subject key id; getCertRootMap loads them on first use from a local folder, a folder
 * inside a jar or a comma-separated list of URLs. Lookups that iterate rootMap directly see only
 * providers already loaded that way, while findRootCertificate triggers loading for each provider
 * it checks. Many operations delegate to the CryptoService from CryptoFactory, picking KALKAN when
 * it is registered and GAMMA94 otherwise.
 */
package com.telvatra.crypto.util;

import com.telvatra.crypto.CertificateType;
import com.telvatra.crypto.CryptoFactory;
import com.telvatra.crypto.CryptoProvider;
import com.telvatra.crypto.DigitalSignatureAlgorithm;
import com.telvatra.crypto.api.CryptoService;
import com.telvatra.crypto.asn1.cms.X509NameEnum;
import com.telvatra.crypto.config.VerifyXmlConfig;
import com.telvatra.crypto.impl.AbstractCryptoService;
import com.telvatra.crypto.impl.gamma94.GammaKeyStoreImpl;
import com.telvatra.crypto.model.KeyUsage;
import com.telvatra.crypto.model.RootCertificateDTO;
import com.telvatra.encoders.Base64Encoder;
import com.telvatra.log.Logger;
import com.telvatra.time.DateFormatEnum;
import com.telvatra.utils.CommonUtils;
import com.telvatra.utils.FileUtils;
import com.telvatra.utils.HttpUtils;
import com.telvatra.utils.StringUtils;
import com.telvatra.utils.exception.CryptoException;
import com.telvatra.utils.exception.CryptoExceptionKeyHolder;
import com.telvatra.utils.ldap.LdapUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.cert.X509Extension;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

public class CertUtil {

	/**
	 * Logger
	 */
	private static final Logger LOG = Logger.getLogger(CertUtil.class);

	/**
	 * Each pattern captures exactly twelve digits in group 1. The IIN and BIN forms require the
	 * literal prefix right after the attribute name, so 'SERIALNUMBER=' followed by twelve digits
	 * alone does not match.
	 */
	private static final String CERTEX_RNN_REGEXP = "CN=(\\d{12})";
	private static final String NCA_IIN_REGEXP    = "SERIALNUMBER=IIN(\\d{12})";
	private static final String NCA_BIN_REGEXP    = "OU=BIN(\\d{12})";
	
	/**
	 * Query parameter names and request type values that getCertSequenceEncoded and getCertData
	 * send to the certificate servlet.
	 */
	private static final String SERVLET_REQUEST_TYPE_PARAM  = "requestType";
	private static final String SERVLET_DN_PARAM  = "DN";
	private static final String SERVLET_PARENT_DN_PARAM  = "parentDN";
	private static final String SERVLET_ROOT_PARAM = "root";
	private static final String SERVLET_PARENT_SERIALNUMBER_PARAM  = "rparentSerialNumber";
	private static final String SERVLET_REQUEST_CERTS  = "GET_CERTS";
	private static final String SERVLET_REQUEST_CERT_DATA  = "GET_CERT_DATA";
	
	/**
	 * Markers for a trusted-cert path that points into a jar. JAR_EXT detects such a path,
	 * JAR_DELIMETER separates the jar part from the folder inside it, and JAR is compared with the
	 * protocol of the resource URL.
	 */
	private static final String JAR = "jar";
	private static final String JAR_EXT = ".jar!";	
	private static final String JAR_DELIMETER = ".jar!/";
	
	/**
	 * Per-provider cache of trusted root certificates keyed by subject key id, filled lazily by
	 * getCertRootMap. A provider has no entry here until that method has run for it.
	 */
	private static EnumMap<CryptoProvider, Map<BigInteger, X509Certificate>> rootMap = new EnumMap<CryptoProvider, Map<BigInteger, X509Certificate>>(
			CryptoProvider.class);

	/**
	 * Per-provider maps handed out by getCertSignMap; this class only creates them empty, and
	 * callers add to the map they receive.
	 */
	private static EnumMap<CryptoProvider, Map<BigInteger, X509Certificate>> signMap = new EnumMap<CryptoProvider, Map<BigInteger, X509Certificate>>(
			CryptoProvider.class);
	
	/**
	 * Returns the twelve digits that follow 'CN=' in the subject DN, or null for a null
	 * certificate or no match.
	 */
	public static String getRnn( X509Certificate cert ){
		return runRegexp(cert, CERTEX_RNN_REGEXP);
	}

	public static String getIin( X509Certificate cert ){
		return runRegexp(cert, NCA_IIN_REGEXP);
	}

	public static String getBin( X509Certificate cert ){
		return runRegexp(cert, NCA_BIN_REGEXP);
	}
	
	/**
	 * Compiles the pattern on each call and returns group 1 of the first match in the subject DN.
	 * For a subject of 'SERIALNUMBER=IIN123456789012, O=Example' with NCA_IIN_REGEXP, the result
	 * is '123456789012'.
	 */
	private static String runRegexp(X509Certificate cert, String regexp) {
		if (cert == null) {
			return null;
		}
		String text = cert.getSubjectDN().getName();
		Pattern pattern = Pattern.compile(regexp);
		Matcher matcher = pattern.matcher(text);
		// only the first occurrence is used
		boolean found = matcher.find();
		if (found) {
			return matcher.group(1);
		}
		return null;
	}

	/**
	 * Scans the RFC 2253 name for the first attribute whose type is exactly 'CN' and returns its
	 * value, or null when there is none. The certificate must not be null.
	 */
	public static String getAlias( X509Certificate cert ){
		String result = null;
		  Principal   principal = cert.getSubjectX500Principal();
		  String principalName = principal.getName();
		  // For 'CN=alpha,O=beta' the first token is 'CN=alpha'; splitting it on '=' gives 'CN'
		  // and then 'alpha', which becomes the result. The value ends at the next '=' or ','
		  // because both act as delimiters.
		  StringTokenizer tokenizer = new StringTokenizer(principalName, ",");
		  while (tokenizer.hasMoreElements()) {
		    String token = (String) tokenizer.nextElement();
		    StringTokenizer values = new StringTokenizer(token, "=");
		    if ( values.nextElement().equals("CN") ){
				try {
					result = new String( values.nextElement().toString().getBytes("UTF-8"),"UTF-8" );
					break;
				} catch (UnsupportedEncodingException e) {
					LOG.error( e.getMessage(), e );
				}
		    }
		  }		
		return  result;
	}
	
	/**
	 * Not implemented, always returns null
	 * @param cert
	 * @param oid
	 * @return
	 */
	public static String getInfo( X509Certificate cert , String oid) {
		return null;
	}
	
	/**
	 * make alias from String and certificate
	 * @param prefix
	 * @param certificate
	 * @return
	 */
	public static String makeAlias(String prefix, X509Certificate certificate) {
		// Joins the prefix, a dash and the serial number in decimal: prefix 'sign' with serial 255
		// gives 'sign-255'. Neither argument may be null.
		return new StringBuilder(prefix).append("-").append(certificate.getSerialNumber()).toString();
	}
	
	/**
	 * Uses only the BIN, IIN or RNN, with the subject DN fallback disabled, and appends the
	 * labelled expiry date in brackets. Returns null when none of the three identifiers is
	 * present.
	 */
	public static String getCertInfoWithDate( X509Certificate cert ){
		String result = getCertInfo(cert, true);
		if (result != null) {
			String certificateExpireDate = getCertificateExpireDate(cert);
			result = result + " [Действителен до: " + certificateExpireDate + " ]";
		}

		return result;
	}
		
	/**
	 * Get cert info - BIN/IIN/RNN, or subjectDN if none found and withoutSubjects=false
	 * @param cert certificate 
	 * @param withoutSubjects if true, subject DN is never returned
	 * @return
	 */
	public static String getCertInfo( X509Certificate cert , boolean  withoutSubjects){
		// Tries BIN first, then IIN, then RNN, so a certificate carrying both a BIN and an IIN
		// reports the BIN.
		String result = getBin( cert );
		
		if ( StringUtils.isEmptyStringTrim(result) ){
			result = getIin( cert );
		}
		if ( StringUtils.isEmptyStringTrim(result) ){
			result = getRnn( cert );
		}
		
		// Only a null result falls back to the full subject DN. The regex helpers return either
		// null or twelve digits, so an empty string never reaches this point.
		if ( result == null && !withoutSubjects ){
			result = cert.getSubjectDN().getName();
		}
		
		return result;
	}


	/**
	 * Get certificate expire date as String
	 * @param cert
	 * @return
	 */
	public static String getCertificateExpireDate( X509Certificate cert ){
		// A null certificate yields an empty string rather than null, so callers such as
		// getCertInfoWithDate can concatenate the result directly.
		String result = "";
		if ( cert != null ) {
			Date certExpireDate = cert.getNotAfter();
			result = DateFormatEnum.DD_MM_YYYY_DOTS.format(certExpireDate); 
		}
		return result;
	}
	
	/**
	 * Counts the remaining days by stepping one calendar day at a time from now until notAfter is
	 * passed, so any part of a day counts as a whole day. An already expired certificate, or one
	 * expiring exactly now, gives 0. The certificate must not be null.
	 */
	public static long getCertificateExpireDaysCount( X509Certificate cert ){
		String logMsg = "Get certificate expire days count...";
		LOG.debug(logMsg);
		long days = 0L;
		//Current date
		Date currentDate = new Date();
		//End date
		Date certExpireDate = cert.getNotAfter();
		if (currentDate.before(certExpireDate)){
			Calendar cal1 = new GregorianCalendar();
			Calendar cal2 = new GregorianCalendar();
			cal1.setTime(currentDate);
			cal2.setTime(certExpireDate);
	        // With 2.5 days left, now+1d and now+2d are still before expiry but now+3d is not, so
	        // the loop stops at 3. With exactly 2 days left it stops at 2.
	        do{
	            cal1.add(Calendar.DAY_OF_YEAR, 1);
	            days++;
	        }
	        while(cal1.getTime().before(cal2.getTime()));	    
		}
		logMsg = logMsg  +"ok Days = "+days;
		LOG.debug(logMsg);
        return days;
	}	
	
	/**
	 * Check cert period validity - RSA version
	 * @param certificate
	 * @throws CryptoException if check not passed
	 */
	public static void checkRsaCertPeriodValidity(X509Certificate certificate) throws CryptoException {
		// Certificates that isKeyUsageForSSL classifies as SSL fail when the remaining days are at
		// or below AUTHENTICATION_CERTIFICATE_EXPARE_DAYS. All other certificates fail at 3 days
		// or fewer. Passing means simply returning.
		long days = getCertificateExpireDaysCount(certificate);
		if (CertUtil.isKeyUsageForSSL(certificate)){
			if ( days <= SecurityConstants.AUTHENTICATION_CERTIFICATE_EXPARE_DAYS){
				throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE_RSA_CHECKING_VALIDITY_EXPIRES_SOON_7D);			
			}
		}else{
			// With 3 days left this throws; with 4 it returns normally. Because the day count
			// rounds partial days up, 2.1 days left counts as 3 and fails.
			if ( days <= 3){
				throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE_CHECKING_VALIDITY_EXPIRES_SOON_3D);			
			}
		}
	}	
	
	/**
	 * Check cert period validity - GOST version
	 * @param certificate
	 * @throws CryptoException if check not passed
	 */
	public static void checkGostCertPeriodValidity(X509Certificate certificate) throws CryptoException {
		// Passes only when more than GOST_CERTIFICATE_EXPARE_DAYS days remain. Otherwise it throws
		// with the same message id as the non-SSL RSA branch.
		long daysCount = CertUtil.getCertificateExpireDaysCount(certificate);
		if ( daysCount > SecurityConstants.GOST_CERTIFICATE_EXPARE_DAYS){
			return;
		}
		throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE_CHECKING_VALIDITY_EXPIRES_SOON_3D);
	}
		
	public static String getCN(X509Certificate certificate) throws CryptoException{
		// Extracts the CN from the subject DN string through LdapUtils, which may throw
		// CryptoException.
		String dnname = certificate.getSubjectDN().getName();
		return LdapUtils.getCN(dnname);
	}
	
	public static String getAlgorithmOID(X509Certificate certificate) {
		CryptoService service;
		// GAMMA94 is tried first, and KALKAN only if the GAMMA94 service cannot be obtained. If
		// neither is available, the error is logged and null is returned.
		try {
			service = CryptoFactory.getCryptoService(CryptoProvider.GAMMA94);
		} catch (CryptoException e) {
			try {
				service = CryptoFactory.getCryptoService(CryptoProvider.KALKAN);
			} catch (CryptoException e1) {
				LOG.error(e);
				return null;
			}
		}
		return service.getAlgorithmOID(certificate);
	}
	
	public static CryptoProvider getCryptoProvider(X509Certificate certificate) throws CryptoException{
		// Chooses the provider from the public key algorithm: ECGOST variants map to KALKAN and
		// GOST3410 maps to GAMMA94. RSA keys are resolved through the issuer DN, and any other
		// algorithm throws.
		DigitalSignatureAlgorithm alg = KeyStoreUtil.keyAlgorithm(certificate.getPublicKey());
		switch (alg) {
		case ECGOST3410:
		case ECGOST34310:
			return CryptoProvider.KALKAN;
		case GOST3410:
			return CryptoProvider.GAMMA94;
		case RSA:
			return CertUtil.getCryptoProviderByIssuerDN(certificate);
		default:
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_PROVIDER);
		}
	}	
	
	/**
	 * Get DTO of the trusted root certificate whose subject key id matches the authority key id of the extension
	 * @param extension just put in extension any kind of object, used just to get AID
	 * @return
	 * @throws CryptoException 
	 */
	public static RootCertificateDTO getRootDTOByAuthorityId(X509Extension extension) throws CryptoException {
		// Walks only the providers already present in rootMap, so roots of a provider whose cache
		// has not yet been loaded are not considered. The first root whose subject key id equals
		// the extension's authority key id wins; if none matches, the untrusted-root exception is
		// thrown.
		for ( Map.Entry<CryptoProvider, Map<BigInteger, X509Certificate>> entry : rootMap.entrySet()) {
			for (Entry<BigInteger, X509Certificate> trustEntry : entry.getValue().entrySet()) {
		        X509Certificate rootCert = trustEntry.getValue();
		        if (equalsCertAuthorityIdAndTrustSubjectId(extension, rootCert)) {
		        	// The provider comes from the root's own subject DN, and getSigAlg then
		        	// adjusts the signature algorithm read from that root.
		        	CryptoProvider provider = getCryptoProviderByDN(rootCert.getSubjectX500Principal());
		    		DigitalSignatureAlgorithm alg = getSigAlg(rootCert, provider);
		            return new RootCertificateDTO( provider, alg, rootCert);
		        }
		    }
		}
		throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE_UNTRUSTED_ROOT);
	}

	private static DigitalSignatureAlgorithm getSigAlg(X509Certificate cert,
			CryptoProvider provider) throws CryptoException {
		// A root held by KALKAN whose signature OID maps to GOST3410 is reported as ECGOST3410
		// instead, so the DTO carries the algorithm that provider uses.
		DigitalSignatureAlgorithm alg = KeyStoreUtil.getAlgorithm(cert.getSigAlgOID());
		if (DigitalSignatureAlgorithm.GOST3410.equals(alg) && CryptoProvider.KALKAN.equals(provider)) {
			alg = DigitalSignatureAlgorithm.ECGOST3410;
		}
		return alg;
	}
	
	
	public static CryptoProvider getCryptoProviderByIssuerDN(X509Certificate certificate) throws CryptoException{
		X500Principal x500Principal = certificate.getIssuerX500Principal();
		return getCryptoProviderByDN(x500Principal);		
	}

	public static CryptoProvider getCryptoProviderByIssuerDN(X509CRL crl) throws CryptoException{
		X500Principal x500Principal = crl.getIssuerX500Principal();
		return getCryptoProviderByDN(x500Principal);		
	}

	private static CryptoProvider getCryptoProviderByDN(X500Principal x500Principal)
			throws CryptoException {
		// The RFC 2253 form is compared against the known CA subject constants. TCCA names are
		// checked before NCA names, so a name matching both lists resolves to GAMMA94. A name in
		// neither list throws, with that name as the message argument.
		String name = x500Principal.getName("RFC2253");
		if (CertUtil.isTccaIssuer(name)) {
			return CryptoProvider.GAMMA94;
		} else if (CertUtil.isNcaIssuer(name)) {
			return CryptoProvider.KALKAN;
		} else {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_UNKNOWN_CA_SUBJECT, name);
		}
	}
	
	/**
	 * Check that certificate was issued by TCCA
	 * @param certIssuer certificate issuer
	 * @return
	 * @throws CryptoException 
	 */
	private static boolean isTccaIssuer(String certIssuer) throws CryptoException {
		// Each comparison goes through isSubjectNamesEquals, so matching follows the default
		// provider service's rules rather than String.equals. All five comparisons are evaluated
		// before the results are combined.
		boolean isTcca = CertUtil.isSubjectNamesEquals(certIssuer, 
				SecurityConstants.TAX_COMMITEE_CA_SUBJECT_RFC2253);
		boolean isTccaRsa2015 = CertUtil.isSubjectNamesEquals(certIssuer, 
				SecurityConstants.TAX_COMMITEE_CA_RSA_2015_SUBJECT_RFC2253);
		boolean isTccaGost2015 = CertUtil.isSubjectNamesEquals(certIssuer, 
				SecurityConstants.TAX_COMMITEE_CA_GOST_2015_SUBJECT_RFC2253);
		boolean isTccaTest = CertUtil.isSubjectNamesEquals(certIssuer, 
				SecurityConstants.TAX_COMMITEE_CA_TEST_SUBJECT_RFC2253);
		boolean isTccaTest2015 = CertUtil.isSubjectNamesEquals(certIssuer, 
				SecurityConstants.TAX_COMMITEE_CA_TEST_2015_SUBJECT_RFC2253);
		return isTcca || isTccaRsa2015 || isTccaGost2015 || isTccaTest || isTccaTest2015;
	}

	/**
	 * Check that certificate was issued by NCA
	 * @param certIssuer certificate issuer
	 * @return
	 * @throws CryptoException 
	 */
	private static boolean isNcaIssuer(String certIssuer) 
			throws CryptoException {
		// Same approach as isTccaIssuer over the nine NCA subject constants; a single match is
		// enough to make the issuer an NCA one.
		boolean isNca = CertUtil.isSubjectNamesEquals(certIssuer, 
				SecurityConstants.NATIONAL_CA_SUBJECT_RFC2253);
		boolean isNcaRsa = CertUtil.isSubjectNamesEquals(certIssuer, 
				SecurityConstants.NATIONAL_CA_RSA_SUBJECT_RFC2253);
		boolean isNcaEcgost = CertUtil.isSubjectNamesEquals(certIssuer, 
				SecurityConstants.NATIONAL_CA_ECGOST_SUBJECT_RFC2253);
		boolean isNcaRsa2015 = CertUtil.isSubjectNamesEquals(certIssuer, 
				SecurityConstants.NATIONAL_CA_RSA_2015_SUBJECT_RFC2253);
		boolean isNcaEcgost2015 = CertUtil.isSubjectNamesEquals(certIssuer, 
				SecurityConstants.NATIONAL_CA_ECGOST_2015_SUBJECT_RFC2253);
		boolean isNcaTestRsa2015 = CertUtil.isSubjectNamesEquals(certIssuer, 
				SecurityConstants.NATIONAL_CA_TEST_RSA_2015_SUBJECT_RFC2253);
		boolean isNcaTestEcgost2015 = CertUtil.isSubjectNamesEquals(certIssuer, 
				SecurityConstants.NATIONAL_CA_TEST_ECGOST_2015_SUBJECT_RFC2253);
		
		boolean isNcaRsa2018 = CertUtil.isSubjectNamesEquals(certIssuer, 
				SecurityConstants.NATIONAL_CA_RSA_2018_SUBJECT_RFC2253);
		boolean isNcaEcgost2018 = CertUtil.isSubjectNamesEquals(certIssuer, 
				SecurityConstants.NATIONAL_CA_ECGOST_2018_SUBJECT_RFC2253);
		
				
		return isNca || isNcaRsa || isNcaEcgost || isNcaRsa2015 || isNcaEcgost2015 || isNcaTestRsa2015 || isNcaTestEcgost2015
				|| isNcaRsa2018 || isNcaEcgost2018;
	}

	/**
	 * Returns trusted root certificate found by its subject key id in the root maps of all providers
	 * 
	 * @param rootCertKeyId subject key id of the root certificate
	 * @return root certificate DTO
	 */
	public static RootCertificateDTO findRootCertificate( BigInteger rootCertKeyId ) throws CryptoException {
		String methodName = "findRootCertificate";
		// Loops over every CryptoProvider value and calls getCertRootMap, which loads a provider's
		// roots on first use, so one lookup may trigger loading for several providers before a
		// match. rootCertKeyId must not be null, because it is logged first.
		LOG.debugMethodStarts(methodName, rootCertKeyId.toString());
		for (CryptoProvider provider : CryptoProvider.values()) {
			if (CertUtil.getCertRootMap(provider).containsKey(rootCertKeyId)) {
				X509Certificate certificate = CertUtil.getCertRootMap(provider).get(rootCertKeyId);
				Key key = null;
				// A root whose public key cannot be read is logged and skipped, and the search
				// continues with the next provider.
				try {
					key = certificate.getPublicKey();
				} catch (Exception ex) {
					LOG.error( "Failed to process public key of root certificate for provider: " + provider);
					continue;
				}
				// The returned provider is derived again from the root's subject DN, so it can
				// differ from the provider whose map held the certificate. The algorithm comes
				// from the public key.
				provider = CertUtil.getCryptoProviderByDN(certificate
						.getSubjectX500Principal());
				return new RootCertificateDTO(provider,
						KeyStoreUtil.keyAlgorithm(key), certificate);
			}
		}
		LOG.debugDuringMethodFlow(methodName, "Required certificate was not found among obsolete NCA certificates.");
		throw new CryptoException("Root Certificate with KeyId=" + rootCertKeyId + " not found !");
	}
	
	/**
	 * Returns the first root in the provider's cache whose signature algorithm name maps to the
	 * same DigitalSignatureAlgorithm as algName, or null if none does. HashMap order is
	 * unspecified, so with several matches any one of them may be returned. Loads the provider's
	 * cache if needed.
	 */
	public static X509Certificate getRootCertByProviderAndAlg( CryptoProvider provider, String algName ) throws CryptoException{
		X509Certificate result = null;
		Map<BigInteger, X509Certificate> map = getCertRootMap(provider);
		for ( X509Certificate cert : map.values() ){
			DigitalSignatureAlgorithm alg1 = KeyStoreUtil.getAlgorithm(cert.getSigAlgName());
			DigitalSignatureAlgorithm alg2 = KeyStoreUtil.getAlgorithm(algName);
			if ( alg1.equals(alg2)){
				result = cert;
				break;
			}				
		}
		return result;
	}
	
	/**
	 * Reads certificate from file.
	 * @param certPath
	 * @param providerName
	 * @return
	 * @throws CryptoException
	 */
	public static X509Certificate readCertificate( String certPath, String providerName ) throws CryptoException {
		try {
			// The stream is opened here and handed over, and the stream overload closes it. A
			// missing file is reported with the path as the message argument.
			InputStream is = new FileInputStream(certPath);
			return readCertificate(is, providerName);
		} catch (FileNotFoundException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_X509_CERT_FILE_NOT_FOUND, e, certPath);
		}
	}

	public static X509Certificate readCertificate(byte[] byteArray,
			String providerName) throws CryptoException {
		return CertUtil
				.readCertificate(new ByteArrayInputStream(byteArray), providerName);
	}
	
	/**
	 * Reads certificate from stream, the stream is closed afterwards
	 * @param is
	 * @param providerName 
	 * @return
	 * @throws CryptoException 
	 */
	public static X509Certificate readCertificate(InputStream is, String providerName) throws CryptoException {
		// CryptoFactory must be initialized before parsing, so the check runs before the factory
		// is created.
		CryptoFactory.checkInitialized();
		try {
			CertificateFactory cf = createCertificateFactory(providerName);
			return (X509Certificate) cf.generateCertificate(is);
		} catch (CertificateException e) {
			throw new CryptoException(
					CryptoExceptionKeyHolder.MESSAGE_ID_GENERAL_ERROR, e,
					e.getMessage());
		} finally {
			// Closes the caller's stream in every case, including a parse failure, so callers must
			// not reuse it afterwards.
			FileUtils.safeClose(is, "is");
		}
	}
	
	/**
	 * @param providerName provider name, default provider is used if null
	 * @return
	 */
	public static CertificateFactory createCertificateFactory(String providerName) throws CryptoException {
		CryptoFactory.checkInitialized();
		try {
			// A null provider name lets the JCA pick the first registered provider that supports
			// X.509. A named provider that is not registered becomes a NO_SUCH_PROVIDER
			// CryptoException.
			if ( providerName == null ){
				return CertificateFactory.getInstance(SecurityConstants.X509_CERTIFICATE);
			}else{
				return CertificateFactory.getInstance(SecurityConstants.X509_CERTIFICATE, providerName);
			}
		} catch (CertificateException ex) {
			throw new CryptoException(
					CryptoExceptionKeyHolder.MESSAGE_ID_GENERAL_ERROR, ex,
					ex.getMessage());
		} catch (NoSuchProviderException ex) {
			throw new CryptoException(
					CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_PROVIDER, ex,
					ex.getMessage());
		}
	}

	/**
	 * Re-keys the loaded certificates, which arrive keyed by file name or URL, by the subject key
	 * id that the provider's service computes. Certificates whose key id cannot be computed are
	 * logged and left out.
	 */
	private static Map<BigInteger, X509Certificate> fillMap(Map<String, X509Certificate> list,
			CryptoProvider provider)
			throws CryptoException {
		LOG.debug("fillMap started");
		Map<BigInteger, X509Certificate> res = new HashMap<BigInteger, X509Certificate>();
		for (Entry<String, X509Certificate> entry : list.entrySet()) {
			X509Certificate cert = entry.getValue();
			BigInteger key = null;
			try{
				key = getCryptoService(provider).getSubjectKeyId(cert);
			}catch(Exception e){
				LOG.error("Failed to load trust cert for provider " + provider + " : " + entry.getKey());
				continue;
			}
			LOG.debug("adding root cache entry with key=" + key);
			// Two certificates with the same subject key id collapse into one entry; the one
			// iterated later replaces the earlier one.
			res.put(key, cert);
		}
		LOG.debug("fillMap finished");
		return res;
	}

	/**
	 * Make list of root certificates that used to validate incoming certificates during PKCS7 validation.
	 * Reads root certificates from the configured trusted cert path.
	 * @return root certificates, read from local path or URLs
	 */
	private static Map<String, X509Certificate> loadTrustedCerts(CryptoProvider provider)
			throws CryptoException {
		// The trusted path comes from the provider's VerifyXmlConfig. Each certificate read from a
		// folder or URL must also pass checkRootCert for this provider before it is kept.
		Map<String, X509Certificate> res = new HashMap<String, X509Certificate>();
		VerifyXmlConfig config = getCryptoService(provider).getConfig();
		String trustedCertPath = config.getTrustedCertPath();

		// An empty or blank path is not an error: the empty map is returned, and getCertRootMap
		// caches it.
		if (StringUtils.isEmptyStringTrim(trustedCertPath)) {
			LOG.debug("Trusted certificate path not specified! Root certificates will be not loaded!");
		} else if (config.isTrustedCertPathLocal()){
				readCertsFromLocalPath(provider, res, trustedCertPath);
		} else {
			// In remote mode the path is treated as comma-separated URLs. A CryptoException on one
			// URL is printed and logged and the loop goes on, so the result holds only the URLs
			// that loaded and matched the provider.
			String[] urls = trustedCertPath.split(","); 
			for ( int i = 0; i < urls.length; i++ ){
				String url = urls[i];
				LOG.debug("Reading root certificate from " + url);
				try {
					// Fetches the raw certificate bytes and parses them with the JCA provider
					// named after the enum constant.
					byte[] certData = HttpUtils.getDataFromServlet(url, null, null);
					X509Certificate cert = CertUtil.readCertificate(certData, provider.name());
					if (checkRootCert(cert, provider, url)) {
						res.put(url, cert);
					}
				} catch (CryptoException ex) {
					ex.printStackTrace(System.out);
					LOG.error("Failed to load trusted cert from " + url + " for provider: " + provider);
				}
			}			
		}
		return res;
	}

	/**
	 * Reads each file with the trusted-cert extension from the folder and adds those that pass
	 * checkRootCert to res under their entry name. A missing folder is logged and leaves res
	 * unchanged; a certificate that fails to parse or belongs to another provider is skipped.
	 */
	private static void readCertsFromLocalPath(CryptoProvider provider,
			Map<String, X509Certificate> res, String trustedCertPath)
			throws CryptoException {
		Map<String, InputStream> certificates = null;
		try {
	    	// A path containing '.jar!' is resolved as a folder inside a jar on the class path;
	    	// any other path is read from the file system.
	    	if (trustedCertPath.contains(JAR_EXT)) {
	    		certificates = readCertsFolderFromJar(trustedCertPath, SecurityConstants.TRUSTED_CERTS_FILE_EXT);
	    	} else {
	    		certificates = FileUtils.readDirectory(trustedCertPath, SecurityConstants.TRUSTED_CERTS_FILE_EXT);	    		
	    	}
	    	// Null from either reader means the folder was not found. Throwing
	    	// FileNotFoundException routes this case to the logging catch below instead of failing
	    	// the load.
	    	if (certificates == null) {
	    		throw new FileNotFoundException(trustedCertPath);
	    	}
			for (Entry<String, InputStream> entry : certificates.entrySet()) {
				LOG.debug("Reading root certificate from " + entry.getKey());
				try {
					X509Certificate cert = CertUtil.readCertificate(entry.getValue(), provider.name());
					if (checkRootCert(cert, provider, entry.getKey())) {
						res.put(entry.getKey(), cert);
					}
				} catch (CryptoException ex) {
					ex.printStackTrace(System.out);
					LOG.error("Failed to load trusted cert from local " + entry.getKey() + " for provider: " + provider
							+ ". " + ex.getMessage());
				}
			}
		} catch (FileNotFoundException e) {
			LOG.error("Failed to load trusted cert from " + trustedCertPath + " for provider: " 
						+ provider + ". File not found!");
		} finally {
			// Closes every stream in the map here, including any left unread if the loop ends
			// through an exception.
			if (certificates != null) {
				for (Entry<String, InputStream> entry : certificates.entrySet()) {
					FileUtils.safeClose(entry.getValue(), "root cert IS");
				}
			}
		}
	}
	
    /** 
     * Reading all files with specific extension in jar folder
     * @param certsDir full path as concatenation of jar name and relative path to dir inside jar package
     * @param extension file name extension
     * @return streams by entry name, or null if the folder is not found inside a jar
     * @throws CryptoException
     */
    private static Map<String, InputStream> readCertsFolderFromJar(String certsDir, String extension) 
    		throws CryptoException {
		try {
	    	// Keeps only the part after '.jar!/': for 'lib/app.jar!/certs/trusted/' the resource
	    	// folder is 'certs/trusted/'. The jar part of certsDir is not used, because the folder
	    	// is looked up through this class's class loader.
	    	String resourceFolder = certsDir.substring(certsDir.indexOf(JAR_DELIMETER) + JAR_DELIMETER.length());
	        URL dirURL = CertUtil.class.getClassLoader().getResource(resourceFolder);
	        // Null is returned when the folder is not found or is not inside a jar; the caller
	        // then reports the folder as not found.
	        if (dirURL == null || !dirURL.getProtocol().equals(JAR)) {
	        	return null;
	        }
        	/* A JAR path */
            String jarPath = dirURL.getPath().substring(5, dirURL.getPath().indexOf("!")); //strip out only the JAR file
            JarFile jar = new JarFile(java.net.URLDecoder.decode(jarPath, "UTF-8"));
            Enumeration<JarEntry> entries = jar.entries(); //gives ALL entries in jar
            Map<String, InputStream> result = new HashMap<String, InputStream>();
            while(entries.hasMoreElements()) {
                JarEntry jarEntry = entries.nextElement();
                String resource = jarEntry.getName();
                // A prefix match also takes files in nested subfolders. The folder entry itself is
                // skipped because its remainder is empty.
                if (resource.startsWith(resourceFolder)) {
                	String entry = resource.substring(resourceFolder.length());
                	// The entry name is lowercased before comparison, so 'ROOT.CER' matches an
                	// extension of '.cer', but the extension itself is used as given.
                	if (!StringUtils.isEmpty(entry) && entry.toLowerCase().endsWith(extension)) {
	                	result.put(resource, jar.getInputStream(jarEntry));
                	}
                }
            }
            return result;
		} catch (IOException e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_X509_CERT_FILE_NOT_FOUND, e, certsDir);
		}
    }
	
    /**
     * @param cert
     * @param provider for that cert to be checked
     * @param fileName
     * @return
     * @throws CryptoException
     */
	private static boolean checkRootCert(X509Certificate cert,
			CryptoProvider provider, String fileName) throws CryptoException {
		// The certificate's own subject DN decides its provider. A root belonging to another
		// provider is logged and rejected. A subject naming no known CA throws CryptoException,
		// which both loaders catch per certificate.
		CryptoProvider providerFromCert = getCryptoProviderByDN(cert.getSubjectX500Principal());
		if (provider.equals(providerFromCert)) {
			LOG.debug("Root certificate loaded " + fileName + " for provider: " + provider + " expire date: "
					+ CertUtil.getCertificateExpireDate(cert));
			return true;
		} else {
			LOG.warn("Root certificate provider " + providerFromCert + " dimatches with provider to load trust certs to: " + provider
					+ " for file: " + fileName);
			return false;
		}
	}
	
	/**
	 * Return cached map of trusted root certificates for the provider, loaded on first use.
	 * @param provider
	 * @return
	 */
	public static Map<BigInteger, X509Certificate> getCertRootMap(CryptoProvider provider) 
			throws CryptoException {
		// An empty result is cached too, so a provider with no readable roots is not reloaded on
		// later calls. The returned map is the cached instance itself.
		Map<BigInteger, X509Certificate> result = CertUtil.rootMap.get(provider);
		if (result == null) {
			LOG.debug("load trusted certifciates and filling map started for provider: " + provider);
			Map<String, X509Certificate> list = loadTrustedCerts(provider);
			result = CertUtil.fillMap(list, provider);
			rootMap.put(provider, result);
			LOG.debug("load trusted certifciates and filling map finished for provider: " + provider);
		}
		return result;
	}
	
	
	/**
	 * Merges only the providers already loaded into rootMap and re-keys by serial number, so of
	 * two roots with equal serial numbers only the one seen last is kept.
	 */
	public static Map<BigInteger, X509Certificate> getAllCertsRootMap(){
		Map<BigInteger, X509Certificate> result = new HashMap<BigInteger, X509Certificate>();
		for ( Map.Entry<CryptoProvider, Map<BigInteger, X509Certificate>> entry : rootMap.entrySet()) {
			for (Entry<BigInteger, X509Certificate> trustEntry : entry.getValue().entrySet()) {
		        X509Certificate cert = trustEntry.getValue();
		        result.put( cert.getSerialNumber(), cert );
		    }
		}
		return result;
	}
	
	/**
	 * Return cached map of signing certificates for the provider, created empty on first use.
	 * @param provider
	 * @return
	 */
	public static synchronized Map<BigInteger, X509Certificate> getCertSignMap(CryptoProvider provider)throws CryptoException {
		// The method is synchronized, so concurrent first calls for a provider share one map. The
		// caller receives the stored map and adds to it directly.
		Map<BigInteger, X509Certificate> result = CertUtil.signMap.get(provider);
		if (result == null) {
			result = new HashMap<BigInteger, X509Certificate>();
			CertUtil.signMap.put(provider, result);
		}
		return result;
	}
	
	public static CryptoService getService(X509Certificate certificate) throws CryptoException {
		// The provider is chosen from the certificate's key algorithm as in getCryptoProvider, so
		// RSA certificates also need a known issuer DN.
		return CertUtil.getCryptoService(getCryptoProvider(certificate));
	}
	
	public static CryptoService getCryptoService( CryptoProvider provider ) throws CryptoException{
		return CryptoFactory.getCryptoService(provider);
	}

	/**
	 * Proceed with key usage check of gamma and kalkan certificates
	 * @param cert
	 * @return
	 */
	public static boolean isKeyUsageForSign(X509Certificate cert){
		// Accepts end-entity signing usage (digitalSignature with nonRepudiation) or CA usage
		// (keyCertSign with cRLSign); any other combination returns false.
		KeyUsage keyUsage = KeyUsage.getUsage(cert);
		if (  ( keyUsage.isDigitalSignature() && keyUsage.isNonRepudiation() )
				||
			  ( keyUsage.isKeyCertSign() && keyUsage.isCrlSign() )
			) {
			return true;
		}	
		return false;
	}
	
	public static boolean isKeyUsageForGost(X509Certificate cert){
		KeyUsage keyUsage = KeyUsage.getUsage(cert);
		// Requires a GOST or ECGOST signature OID, a signature algorithm name equal to the public
		// key's algorithm name, and digitalSignature plus nonRepudiation. Unlike
		// isKeyUsageForSign, CA-only usage does not qualify.
		if (  ( KeyStoreUtil.isGOSTKeyAlgorithm(cert.getSigAlgOID())
			||  KeyStoreUtil.isECGOSTKeyAlgorithm(cert.getSigAlgOID()) )
			&& cert.getSigAlgName().equals( cert.getPublicKey().getAlgorithm() )
			&& keyUsage.isDigitalSignature()
			&& keyUsage.isNonRepudiation() 
		   ) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Proceed with key usage check of rsa certificates
	 * @param cert
	 * @return
	 */
	public static boolean isKeyUsageForRSA(X509Certificate cert){
		KeyUsage keyUsage = KeyUsage.getUsage(cert);
		// An RSA certificate counts only when its usage is not the SSL pattern and is either
		// signing or CA usage. A certificate with digitalSignature, nonRepudiation and
		// keyEncipherment matches the SSL pattern and is therefore rejected.
		if ( KeyStoreUtil.isRSAKeyAlgorithm(cert.getSigAlgOID())
			 &&
			 !isKeyUsageForSSL(keyUsage)
			 &&
			 (	   (keyUsage.isDigitalSignature() && keyUsage.isNonRepudiation() )
			   	   ||
			   	   ( keyUsage.isKeyCertSign() && keyUsage.isCrlSign() )
			   )
		  ) { 
			return true;
		}	
		return false;
	}
	
	
	public static boolean isKeyUsageForSSL( X509Certificate cert ){
		return isKeyUsageForSSL( KeyUsage.getUsage(cert) );
	}
	
	/**
	 * Proceed with key usage check of SSL certificates
	 * @param keyUsage
	 * @return
	 */
	private static boolean isKeyUsageForSSL( KeyUsage keyUsage ){
		// SSL usage is digitalSignature with keyEncipherment, or digitalSignature without
		// nonRepudiation. For example, digitalSignature alone counts as SSL, while
		// digitalSignature with nonRepudiation and no keyEncipherment does not.
		if ( ( keyUsage.isDigitalSignature() && keyUsage.isKeyEncipherment())
				||
			 ( keyUsage.isDigitalSignature() && !keyUsage.isNonRepudiation() )
		   ) {
			return true;
		}
		return false;
	}	
	
	
	
	
	/**
	 * Check is specified certificate is GOST signing
	 * @param cert
	 * @return
	 */
	public static boolean isCertGost( X509Certificate cert){
		// Looks only at the signature algorithm OID, not at key usage, and returns true for either
		// GOST family.
		String sigAlgOID = cert.getSigAlgOID();
		if (  KeyStoreUtil.isGOSTKeyAlgorithm(sigAlgOID) || 
			  KeyStoreUtil.isECGOSTKeyAlgorithm(sigAlgOID) 
			 
		   ) {	
			return true;
		}
		return false;
	}
	
	/**
	 * Check is specified certificate is RSA
	 * @param cert
	 * @return
	 */
	public static boolean isCertRsa( X509Certificate cert){
		return  KeyStoreUtil.isRSAKeyAlgorithm(cert.getSigAlgOID());
	}	
	
	/**
	 * Returns the enum name of the signature algorithm: the RSA name for RSA certificates, and for
	 * GOST the ECGOST3410 or GOST3410 name depending on the provider. A GOST type with any other
	 * provider falls out of the inner switch to the final null.
	 */
	public static String getSignatureName( CertificateType certType, CryptoProvider provider ){
		switch ( certType ) {
		case RSA:
				return DigitalSignatureAlgorithm.RSA.name();
		case GOST:
			switch ( provider ){
				case KALKAN :
						return DigitalSignatureAlgorithm.ECGOST3410.name();
				case GAMMA94 :
						return DigitalSignatureAlgorithm.GOST3410.name();
			} 
		}
		return null;
	}


	/**
	 * Get signature algorithm from Certificate algorithm and crypto provider
	 */
	public static String getSignatureAlgorithm(CertificateType certType, CryptoProvider provider) {
		// Differs from getSignatureName only for RSA, which maps to the SHA1WITHRSA constant
		// instead of the bare RSA name.
		switch (certType) {
		case RSA:
			return SecurityConstants.SHA1WITHRSA;
		case GOST:
			switch (provider) {
			case KALKAN:
				return DigitalSignatureAlgorithm.ECGOST3410.name();
			case GAMMA94:
				return DigitalSignatureAlgorithm.GOST3410.name();
			default:
				return null;
			}
		}
		return null;
	}
	
	/**
	 * GOST3410 and ECGOST3410 map to their own names and RSA maps to SHA1WITHRSA. Null and every
	 * other constant, ECGOST34310 included, give null.
	 */
	public static String getSignatureAlgorithm( DigitalSignatureAlgorithm algorithm ){
		if ( DigitalSignatureAlgorithm.GOST3410.equals( algorithm) ){
			return DigitalSignatureAlgorithm.GOST3410.name();
		}
		if ( DigitalSignatureAlgorithm.RSA.equals( algorithm) ){
			return SecurityConstants.SHA1WITHRSA;
		}
		if ( DigitalSignatureAlgorithm.ECGOST3410.equals( algorithm) ){
			return DigitalSignatureAlgorithm.ECGOST3410.name();
		}
		return null;
	}

	/**
	 * This method is used to get Sequance Encoded bytes for specified DN
	 * 
	 * @param contextURL
	 * @param servletName
	 * @param dn
	 * @param rootStorage
	 * @return
	 * @throws CryptoException
	 */
	public static byte[] getCertSequenceEncoded(URL contextURL, String servletName,	String dn, boolean rootStorage)
			throws CryptoException {
		// Builds a UTF-8 query with the GET_CERTS request type, the DN, and a root flag of '1' for
		// root storage or '0' otherwise. It then returns the raw response bytes from the servlet.
		String params = HttpUtils.formUrlParams( "UTF-8", 
				new String[][] { 
					{ SERVLET_REQUEST_TYPE_PARAM, SERVLET_REQUEST_CERTS},
					{ SERVLET_DN_PARAM, dn},
					{ SERVLET_ROOT_PARAM, rootStorage?"1":"0"}
				}
		);
		return HttpUtils.getDataFromServlet(contextURL, servletName, params);
	}
	
	/**
	 * This method is used to get data of specified DN-certificate
	 * 
	 * @param contextURL
	 * @param servletName
	 * @param parentDN
	 * @param parentSerialNumber
	 * @return
	 * @throws CryptoException
	 */
	public static byte[] getCertData(URL contextURL, String servletName, String parentDN, BigInteger parentSerialNumber)
			throws CryptoException {
		// Same servlet call with the GET_CERT_DATA request type, the parent DN, and the parent
		// serial number in decimal; parentSerialNumber must not be null.
		String params = HttpUtils.formUrlParams( "UTF-8", 
				new String[][] { 
					{ SERVLET_REQUEST_TYPE_PARAM, SERVLET_REQUEST_CERT_DATA},
					{ SERVLET_PARENT_DN_PARAM, parentDN},
					{ SERVLET_PARENT_SERIALNUMBER_PARAM, parentSerialNumber.toString()}
				}
		);
		
		return HttpUtils.getDataFromServlet(contextURL, servletName, params);
	}	
	
	public static List<byte[]> getCertsFromURL(URL contextURL, String servletName,	String dn, boolean rootStorage)
			throws CryptoException {
		return getCertsFromURL( contextURL, servletName, dn, rootStorage, null);
	}

	/**
	 * @param provider crypto provider, GAMMA94 if null
	 * @return
	 * @throws CryptoException
	 */
	public static List<byte[]> getCertsFromURL(URL contextURL, String servletName, String dn, boolean rootStorage, CryptoProvider provider)
			throws CryptoException {
		byte[] sequenceEncoded = getCertSequenceEncoded( contextURL, servletName, dn, rootStorage );
		// A null provider defaults to GAMMA94. That provider's service then splits the encoded
		// sequence into individual certificate encodings.
		provider = provider != null ? provider : CryptoProvider.GAMMA94;
		return getCryptoService(provider).getCerts(sequenceEncoded);
	}

	public static BigInteger getAuthorityKeyId(X509Extension cert)
			throws CryptoException {
		try {
			// Uses the default provider's service. A CryptoException passes through unchanged,
			// while any other exception is wrapped with the certificate message id.
			return CertUtil.getCryptoService(getDefaultCryptoProvider()).getAuthorityKeyId(cert);
		} catch (CryptoException e) {
			throw e; 
		} catch (Exception e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE, e, e.getMessage());
		}
	}
	
	public static BigInteger getSubjectKeyId(X509Extension cert)
			throws CryptoException {
		try {
			// Unlike getAuthorityKeyId, every exception is wrapped here, a CryptoException
			// included, so callers see the certificate message id.
			return CertUtil.getCryptoService(getDefaultCryptoProvider()).getSubjectKeyId(cert);
		} catch (Exception e) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_CERTIFICATE, e, e.getMessage());
		}
	}

	public static boolean equalsCertAuthorityIdAndTrustSubjectId(
			X509Extension extension, X509Certificate trustCert) throws CryptoException {
		// Compares the authority key id of the checked object with the subject key id of the
		// trusted certificate. getRootDTOByAuthorityId uses this to find the issuing root.
		BigInteger extensionAuthorityKeyId = CertUtil.getAuthorityKeyId(extension);
		BigInteger trustedSubjectKeyId = CertUtil.getSubjectKeyId(trustCert);
		return CommonUtils.equalsObjects(extensionAuthorityKeyId,
				trustedSubjectKeyId);
	}
	
	/**
	 * Check that string representations of subjects are equals
	 * 
	 * @param subject1
	 * @param subject2
	 * @return
	 * @throws CryptoException
	 */
	public static boolean isSubjectNamesEquals(String subject1,
			String subject2) throws CryptoException {
		// Delegates the comparison to the default provider's service, which must be an
		// AbstractCryptoService for the cast to succeed.
		return ((AbstractCryptoService) getCryptoService(getDefaultCryptoProvider()))
				.isSubjectNamesEquals(subject1, subject2);
	}
	
	/**
	 * Get the crypto provider of PKCS7 singature
	 * @param message signature data
	 * @return crypto provider type
	 * @throws CryptoException
	 */
	public static CryptoProvider getProviderFromPKCS7(byte[] message) throws CryptoException {
		// The default provider's service inspects the PKCS#7 message and reports which provider it
		// belongs to; the same cast requirement applies.
		return ((AbstractCryptoService) getCryptoService(getDefaultCryptoProvider()))
			.getProviderFromPKCS7(message);
	}

	public static boolean equalsCertIssureAndTrustSubject(X509Certificate cert,
			X509Certificate trustCert) throws CryptoException {
		// Matches the issuer of cert against the subject of trustCert through
		// isSubjectNamesEquals, so the service's name-matching rules apply rather than
		// String.equals.
		String certIssureDN = cert.getIssuerDN().getName();
		String trustSubjectDN = trustCert.getSubjectDN().getName();
		return CertUtil.isSubjectNamesEquals(certIssureDN, trustSubjectDN);
	}
	
	/**
	 * Get the defaul crypto provider: Kalkan if possible and GAMMA otherwise
	 * Default provider is specific for some operations only
	 */
	private static CryptoProvider getDefaultCryptoProvider() throws CryptoException {
		// Try Kalkan
		CryptoProvider provider = CryptoProvider.KALKAN;
		// KALKAN is preferred whenever its name is among the registered providers. Otherwise
		// GAMMA94 is returned without checking that it is registered.
		if (!CryptoFactory.getRegisteredCryptoProviders().contains(provider.name())) {
			provider = CryptoProvider.GAMMA94;
		}
		return provider;
	}
	
	public static boolean isRootCertificate(X509Certificate certificate) {
		// getBasicConstraints returns -1 when the certificate is not a CA, and the path length
		// limit otherwise. This test is therefore true for any CA certificate, intermediate ones
		// included.
		int basicConstraints = certificate.getBasicConstraints();
		
		// check if it is a root certificate
		return (basicConstraints > -1);
	}
	
	/**
	 * Get specified part of user certificate Subject Name
	 * @param subjectDN Subject DN
	 * @param name requested part
	 * @return
	 */
	public static String getSubjectPart(String subjectDN,
			X509NameEnum name) {
		String result = null;
		try {
			// Any CryptoException, such as a missing service, turns into null, so callers cannot
			// tell a failed lookup from a null answer of the service.
			CryptoProvider provider = getDefaultCryptoProvider();
			result = ((AbstractCryptoService) CertUtil.getCryptoService(provider))
				.getSubjectPart(subjectDN, name);
		} catch (CryptoException e) {
			result = null;
		}
		return result;
	}

	public static String getIssuerDn(List personalCertificates) throws CryptoException {
		// Resolves the issuer DN of the given certificate list through the default provider's
		// service; the raw List is passed on unchanged.
		CryptoProvider provider = getDefaultCryptoProvider();
		return ((AbstractCryptoService) CertUtil.getCryptoService(provider)).getIssuerDn(personalCertificates);
	}

	/**
	 * @param digitalSignatureAlgorithm
	 * @return key pair, or null for algorithms other than GOST3410 and RSA
	 * @throws CryptoException
	 */
	public static KeyPair generateKeyPair(DigitalSignatureAlgorithm digitalSignatureAlgorithm) throws CryptoException {
		// Only GOST3410 and RSA generators are asked of the GAMMA94 provider.
		if (!DigitalSignatureAlgorithm.GOST3410.equals(digitalSignatureAlgorithm)
				&& !DigitalSignatureAlgorithm.RSA.equals(digitalSignatureAlgorithm)) {
			return null;
		}
		try {
			// Both generators are requested from the provider named GAMMA94, and the key size
			// comes from SecurityConstants for each algorithm. A missing algorithm or provider
			// becomes a CryptoException with the matching message id.
			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(
					digitalSignatureAlgorithm.name(),
					CryptoProvider.GAMMA94.name());
			if (DigitalSignatureAlgorithm.GOST3410.equals(digitalSignatureAlgorithm)) {				
				keyPairGenerator.initialize(SecurityConstants.GOST3410_KEY_LENGTH);
			} else if (DigitalSignatureAlgorithm.RSA.equals(digitalSignatureAlgorithm)) {
				keyPairGenerator.initialize(SecurityConstants.RSA_KEY_LENGTH);
			} else {
				return null;
			}
			return keyPairGenerator.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(
					CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_ALGORITHM, e,
					e.getMessage());
		} catch (NoSuchProviderException e) {
			throw new CryptoException(
					CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_PROVIDER, e,
					e.getMessage());
		}
	}
	
	/**
	 * Check certificate signature and validity period
	 * @param userCertificate user certificate
	 * @param rootCertificate root certificate
	 * @param actualDates actual dates for check certificate validity period
	 * @throws CryptoException
	 */
	public static boolean isCertificateActual(X509Certificate userCertificate,
			X509Certificate rootCertificate, String providerName, Date... actualDates)
			throws CryptoException {
		String methodName = "isCertificateActual";
		LOG.debugMethodStarts(methodName);
		{
			// check signature
			LOG.debugDuringMethodFlow(methodName, "checking certificate signature...");
			// The signature against the root is checked first. An invalid signature returns false
			// at once, while an exception thrown by the check propagates.
			if (!CryptoFactory.getVerifyService().checkCertificateSignature(userCertificate, rootCertificate, providerName)) {
				LOG.debugDuringMethodFlow(methodName, "signature under certificate not valid !");
				return false;
			}
			LOG.debugDuringMethodFlow(methodName, "checking certificate signature... ok");
		}
		// check actuality
		LOG.debugDuringMethodFlow(methodName, "checking certificate period...");
		// Each given date must fall within the validity period, and the first failing date returns
		// false. With no dates supplied, only the signature is checked.
		for ( Date actualDate : actualDates ){
			try {
				CryptoFactory.getVerifyService().checkCertificateValidity(userCertificate, actualDate);
			} catch (CryptoException e) {
				return false;
			}
		}		
		LOG.debugDuringMethodFlow(methodName, "checking certificate period... ok");
		return true;
	}
	
	public static String generateRevokeCertificateRequest ( String revcertUrl, String reasonId, String comment, byte[] certificate ) throws CryptoException {
		
		BufferedReader in = null;
		StringBuffer response;
		try {
			
			// Posts a form-encoded revocation request with the date, reason id, comment and Base64
			// certificate, and returns the response body. Any IOException is logged and rethrown
			// as a general CryptoException.
			URL postURL = new URL(revcertUrl);
			HttpURLConnection con = (HttpURLConnection) postURL.openConnection();
			con.setUseCaches(false);
			con.setDoOutput(true);
			con.setDoInput(true);
		
	        con.setRequestMethod("POST");
	        con.setRequestProperty("Content-Type",
	                "application/x-www-form-urlencoded;");

	        // The writer wraps the connection's output stream, and its text is buffered until it
	        // is flushed or closed.
	        PrintWriter out = new PrintWriter(con.getOutputStream());
	        // Revocation time is the current UTC time formatted as year-month-day
	        // hours:minutes:seconds with a Z appended.
	        String revokeDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss'Z'").withZone(ZoneOffset.UTC).format(Instant.now());
	        LOG.debug("revoke date is: "+revokeDate);
	        // A null or empty comment becomes 'No comments'.
	        String cmnt =  comment==null || comment.equals("")?"No comments":comment;
	        byte[] base64cert = Base64Encoder.encode(certificate);
	        
	        LOG.debug("Base64 Certificate is:");
	        LOG.debug(new String(base64cert));
	        
	         
	        // Each value is URL-encoded as UTF-8, so '+', '/', '=' and spaces in the Base64 text
	        // or the comment cannot split the form fields. reasonId must not be null.
	        String postStr = "revdate="+URLEncoder.encode(revokeDate,"UTF-8")+
	  			"&revreason="+URLEncoder.encode(reasonId, "UTF-8")+
	  			"&revcomm=" + URLEncoder.encode(cmnt, "UTF-8")+
	  			"&certificate="+URLEncoder.encode(new String(base64cert), "UTF-8");
	        LOG.debug("POST request is:\n"+postStr);
	        
	        out.print(postStr);
	    
	        // Closing the writer flushes the form to the connection before the response is
	        // requested. Without it, the buffered text would not be sent.
	        out.close();
			
	        in = new BufferedReader(new InputStreamReader(con.getInputStream()));
	        // The response code is read only after the input stream has opened. An HTTP error
	        // status makes getInputStream throw an IOException, which the catch below handles.
	        LOG.debug("Response code = " + con.getResponseCode());
	        String line;
	        response = new StringBuffer();
	        // Lines are appended without separators, so a multi-line response comes back as one
	        // joined string.
	        while ((line = in.readLine()) != null) {
	         LOG.debug("Response is:");
	         LOG.debug(line);
	         response.append(line);
	        }
		} catch (IOException e) {
			LOG.error("Failed to connect to or get response from " + revcertUrl, e );		
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_GENERAL_ERROR, e, e.getMessage());
		}finally {			
			// close response
			FileUtils.safeClose(in, "in");
		}
        return response.toString();

		
	}

	public static List<byte[]> getCertificatesFromLdap(String dn, boolean isRoot, String certexLdapUrl)
			throws CryptoException {
		// Delegates retrieval for the DN to the GammaKeyStoreImpl singleton, passing the root flag
		// and LDAP URL through unchanged.
		return GammaKeyStoreImpl.getInstance().getCertificatesFromLdap( dn, isRoot, certexLdapUrl );
	}

}
