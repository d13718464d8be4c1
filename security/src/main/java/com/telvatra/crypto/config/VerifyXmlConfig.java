/*
 * Reads certificate-verification settings through CryptoFactory properties and builds one
 * VerifyXmlConfig per configured crypto provider, keyed by CryptoProvider in an EnumMap. build()
 * first parses the storage list into a static shared list, then parses the provider list and
 * dispatches each name to a provider-specific builder. Both builders start from buildCommon, which
 * reads shared keys under the provider's lower-cased prefix, and then chain their own setters.
 * Every setter returns this so the builders can chain calls. The static storage list is replaced
 * on each build() call, so getSupportedStorages reflects the latest build.
 */
package com.telvatra.crypto.config;

import com.telvatra.crypto.CryptoFactory;
import com.telvatra.crypto.CryptoProvider;
import com.telvatra.utils.StringUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * Mutable per-provider settings holder; instances are normally produced by build() rather than by
 * callers, and fields left unset by the chosen builder keep Java defaults (null, false, 0).
 */
public class VerifyXmlConfig {
	
	/**
	 * Keys are prefixed with the lower-cased provider name and a dot, so a key looks like
	 * "kalkan.com.telvatra.crypto.ocsp.use". One property file can then hold separate
	 * settings for each provider.
	 */
	public static final String KALKAN_PREFIX = CryptoProvider.KALKAN.name().toLowerCase() + '.';
	/**
	 * Same rule for the second provider: GAMMA94 lower-cased gives the prefix "gamma94.".
	 */
	public static final String GAMMA_PREFIX = CryptoProvider.GAMMA94.name().toLowerCase() + '.';
	
    public static final String PROPERTY_REVOCATION_SERVICE_CLASS = "com.telvatra.crypto.revocation";
    public static final String PROPERTY_VERIFY_CERTIFICATE_SERVICE_CLASS = "com.telvatra.crypto.verify.certificate";
    public static final String PROPERTY_LOGGER_CLASS = "com.telvatra.log";
    /**
     * Read by build() without any prefix; the value is a comma-separated list of CryptoProvider
     * names.
     */
    public static final String PROPERTY_CRYPTO_PROVIDER = "com.telvatra.crypto.provider";
    /**
     * Read by build() without any prefix; the value is a comma-separated list of storage type
     * names.
     */
    public static final String PROPERTY_CRYPTO_STORAGES = "com.telvatra.crypto.storages";
    public static final String PROPERTY_VERIFY_CERT_SERVLET_URL = "com.telvatra.crypto.verify.certificate.servlet.url";
    public static final String PROPERTY_VERIFY_CERT_SERVLET_CONNECTION_TIMEOUT = "com.telvatra.crypto.verify.certificate.servlet.connection.timeout";
    public static final String PROPERTY_VERIFY_CERT_SERVLET_CONNECTION_RETRY_COUNT = "com.telvatra.crypto.verify.certificate.servlet.connection.retry.count";

    /**
     * Base key names only: buildCommon prepends the provider prefix when reading, so the key
     * actually looked up is, for example, "gamma94.com.telvatra.crypto.trust.cert.path".
     */
    public static final String PROPERTY_TRUST_CERT_PATH = "com.telvatra.crypto.trust.cert.path";
    public static final String PROPERTY_TRUST_CERT_LOCAL = "com.telvatra.crypto.trust.cert.local";
    public static final String PROPERTY_USE_OCSP = "com.telvatra.crypto.ocsp.use";
    public static final String PROPERTY_USE_CRL = "com.telvatra.crypto.crl.use";

    public static final String PROPERTY_DEFAULT_GOST_CRL_URL = "com.telvatra.crypto.crl.default.gost.url";
    public static final String PROPERTY_DEFAULT_RSA_CRL_URL = "com.telvatra.crypto.crl.default.rsa.url";
    public static final String PROPERTY_GOST_CRL_FILE_PATH = "com.telvatra.crypto.crl.gost.filepath";
    public static final String PROPERTY_RSA_CRL_FILE_PATH = "com.telvatra.crypto.crl.rsa.filepath";
    public static final String PROPERTY_OCSP_URL = "com.telvatra.crypto.ocsp.url";
    public static final String PROPERTY_TSP_URL = "com.telvatra.crypto.tsp.url";

    /**
     * These keys already carry GAMMA_PREFIX and are read as-is, and only by buildGamma.
     */
    public static final String PROPERTY_LDAP_CONNECTION_TIMEOUT = GAMMA_PREFIX + "com.telvatra.crypto.ldap.connection.timeout";
    public static final String PROPERTY_LDAP_CONNECTION_RETRY_COUNT = GAMMA_PREFIX + "com.telvatra.crypto.ldap.connection.retry.count";
    public static final String PROPERTY_LDAP_DELEGATE_CLASS = GAMMA_PREFIX + "com.telvatra.crypto.ldap.class";
    public static final String PROPERTY_LDAP_CRL_DN = GAMMA_PREFIX + "com.telvatra.crypto.ldap.crl.dn";
    public static final String PROPERTY_LDAP_CERTEX = GAMMA_PREFIX + "com.telvatra.crypto.ldap.certex";
    public static final String PROPERTY_LDAP_SERVLET_URL = GAMMA_PREFIX + "com.telvatra.crypto.ldap.url";
    
    /**
     * Kalkan CRL endpoints, already prefixed: a primary and a secondary URL each for the full and
     * delta lists, for both GOST and RSA.
     */
    public static final String PROPERTY_GOST_CRL_URL_1 = KALKAN_PREFIX + "com.telvatra.crypto.crl.gost.url";
    public static final String PROPERTY_GOST_CRL_URL_2 = KALKAN_PREFIX + "com.telvatra.crypto.crl.gost.url2";
    public static final String PROPERTY_GOST_DELTA_CRL_URL_1 = KALKAN_PREFIX + "com.telvatra.crypto.crl.delta.gost.url";
    public static final String PROPERTY_GOST_DELTA_CRL_URL_2 = KALKAN_PREFIX + "com.telvatra.crypto.crl.delta.gost.url2";
    public static final String PROPERTY_RSA_CRL_URL_1 = KALKAN_PREFIX + "com.telvatra.crypto.crl.rsa.url";
    public static final String PROPERTY_RSA_CRL_URL_2 = KALKAN_PREFIX + "com.telvatra.crypto.crl.rsa.url2";
    public static final String PROPERTY_RSA_DELTA_CRL_URL_1 = KALKAN_PREFIX + "com.telvatra.crypto.crl.delta.rsa.url";
    public static final String PROPERTY_RSA_DELTA_CRL_URL_2 = KALKAN_PREFIX + "com.telvatra.crypto.crl.delta.rsa.url2";

    /**
     * A second, parallel set of the same eight Kalkan endpoints, stored in the gost2/rsa2 fields.
     */
    public static final String PROPERTY_GOST_CRL_URL_1_2 = KALKAN_PREFIX + "com.telvatra.crypto.crl.gost2.url";
    public static final String PROPERTY_GOST_CRL_URL_2_2 = KALKAN_PREFIX + "com.telvatra.crypto.crl.gost2.url2";
    public static final String PROPERTY_GOST_DELTA_CRL_URL_1_2 = KALKAN_PREFIX + "com.telvatra.crypto.crl.delta.gost2.url";
    public static final String PROPERTY_GOST_DELTA_CRL_URL_2_2 = KALKAN_PREFIX + "com.telvatra.crypto.crl.delta.gost2.url2";
    public static final String PROPERTY_RSA_CRL_URL_1_2 = KALKAN_PREFIX + "com.telvatra.crypto.crl.rsa2.url";
    public static final String PROPERTY_RSA_CRL_URL_2_2 = KALKAN_PREFIX + "com.telvatra.crypto.crl.rsa2.url2";
    public static final String PROPERTY_RSA_DELTA_CRL_URL_1_2 = KALKAN_PREFIX + "com.telvatra.crypto.crl.delta.rsa2.url";
    public static final String PROPERTY_RSA_DELTA_CRL_URL_2_2 = KALKAN_PREFIX + "com.telvatra.crypto.crl.delta.rsa2.url2";
    
    public static final String PROPERTY_OLD_RSA_CRL_URL = KALKAN_PREFIX + "com.telvatra.crypto.crl.rsa.url.old";
    public static final String PROPERTY_OLD_GOST_CRL_URL = KALKAN_PREFIX + "com.telvatra.crypto.crl.gost.url.old";
    public static final String PROPERTY_DISABLE_OLD_CRL = KALKAN_PREFIX + "com.telvatra.crypto.crl.url.old.disable";

    /**
     * Fallback for PROPERTY_CRYPTO_PROVIDER, naming both providers, so both configs are built when
     * that property is not set.
     */
    private static final String USED_CRYPTO_PROVIDERS = CryptoProvider.KALKAN.name() + ',' + CryptoProvider.GAMMA94.name();
    /**
     * Fallback for PROPERTY_CRYPTO_STORAGES; build() also appends PKCS12 to any configured list
     * that does not already mention it.
     */
    public static final String USED_CRYPTO_STORAGES = "PKCS12";

    /**
     * Defaults passed to getIntProperty in buildGamma for the LDAP timeout and retry keys.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 30000;
    private static final int DEFAULT_RETRY_COUNT = 5;
    
    /**
     * Shared by all instances and threads; it stays empty until build() or setSupportedStorages
     * replaces it.
     */
    private static List<String> supportedStorages = new ArrayList<String>();

    private String trustedCertPath;
    private boolean isTrustedCertPathLocal;
    private String ldapServletUrl;
    private boolean useOcsp;
    private boolean useCrl;
    private String oldGostCrlUrl;
    private String gostCrlUrl1;
    private String gostCrlUrl2;
    private String gostDeltaCrlUrl1;
    private String gostDeltaCrlUrl2;
    private String oldRsaCrlUrl;
    private String rsaCrlUrl1;
    private String rsaCrlUrl2;
    private String rsaDeltaCrlUrl1;
    private String rsaDeltaCrlUrl2;
    private String gostCrlFilePath;
    private String rsaCrlFilePath;
    private String gostCrlFilePath2;
    private String rsaCrlFilePath2;
    private String ocspUrl;
    private String tspUrl;
    /**
     * Only buildGamma sets these two, so Kalkan configs from build() keep 0 for both.
     */
    private int connectionTimeout;
    private int retryCount;
    private String crlLdapDn;
    private boolean isLdapCertex;
    private boolean disableOldNcaCrl;

    private String gost2CrlUrl1;
    private String gost2CrlUrl2;
    private String gost2DeltaCrlUrl1;
    private String gost2DeltaCrlUrl2;
    private String rsa2CrlUrl1;
    private String rsa2CrlUrl2;
    private String rsa2DeltaCrlUrl1;
    private String rsa2DeltaCrlUrl2;

    
    /**
     * Returns at most one config per provider named in PROPERTY_CRYPTO_PROVIDER. As a side effect,
     * it replaces the static supported-storage list before any provider is built.
     */
    public static EnumMap<CryptoProvider, VerifyXmlConfig> build() {
    	EnumMap<CryptoProvider, VerifyXmlConfig> result = new EnumMap<CryptoProvider, VerifyXmlConfig>(CryptoProvider.class);
    	
    	String value = CryptoFactory.getProperty(VerifyXmlConfig.PROPERTY_CRYPTO_PROVIDER, USED_CRYPTO_PROVIDERS);
    	// Entries are not trimmed, so each must match a CryptoProvider constant name exactly apart
    	// from case; "kalkan, gamma94" fails on " gamma94".
    	String[] providers = value.split(",");
    	value = CryptoFactory.getProperty(VerifyXmlConfig.PROPERTY_CRYPTO_STORAGES, VerifyXmlConfig.USED_CRYPTO_STORAGES);
    	// The check is a substring test: "JKS" becomes "JKS,PKCS12", while a value that already
    	// contains "PKCS12" is left unchanged.
    	value = (value.contains("PKCS12")) ? value : (value + "," + "PKCS12");
    	String[] storages = value.split(",");
    	List<String> storageList = new ArrayList<String>();
    	for (String storage : storages) {
    		// Blank entries are dropped and the others are trimmed, so "JKS, ,PKCS12 " gives [JKS,
    		// PKCS12]; duplicates are kept.
    		storage = storage.trim();
    		if (!StringUtils.isEmptyStringTrim(storage)) {
    			storageList.add(storage);
    		}
    	}
    	// Runs before provider parsing, so the storage list is already replaced even if a bad
    	// provider name later makes valueOf throw IllegalArgumentException.
    	setSupportedStorages(storageList);
    	
    	// A provider named twice is built twice, and the later put replaces the earlier entry.
    	for (String providerVal : providers) {
    		CryptoProvider provider = CryptoProvider.valueOf(providerVal.toUpperCase());
    		// There is no default branch: any other CryptoProvider constant gets no entry in the
    		// result.
    		switch (provider) {
    		case GAMMA94:
    			result.put(provider, buildGamma());
    			break;
    			
    		case KALKAN:
    			result.put(provider, buildKalkan());
    			break;
    			
    		}
    	}
    	
    	return result;
    }

	/**
	 * Common settings under "gamma94." plus the LDAP connection settings; a missing timeout or
	 * retry key falls back to 30000 or 5.
	 */
	private static VerifyXmlConfig buildGamma() {
    	return buildCommon(GAMMA_PREFIX)
        		.setConnectionTimeout(
                		CryptoFactory.getIntProperty(
                				PROPERTY_LDAP_CONNECTION_TIMEOUT, 
                				DEFAULT_CONNECTION_TIMEOUT))
        		.setRetryCount(
                		CryptoFactory.getIntProperty(
                				PROPERTY_LDAP_CONNECTION_RETRY_COUNT, 
                				DEFAULT_RETRY_COUNT))
                .setCrlLdapDn(CryptoFactory.getProperty(PROPERTY_LDAP_CRL_DN))
                .setLdapServletUrl(CryptoFactory.getProperty(PROPERTY_LDAP_SERVLET_URL))
                .setLdapCertex(Boolean.parseBoolean(CryptoFactory.getProperty(PROPERTY_LDAP_CERTEX, "false")));
	}

	/**
	 * Common settings under "kalkan." plus the two older CRL URLs, the flag that disables them,
	 * and the sixteen primary, secondary and delta CRL endpoints from both key sets.
	 */
	private static VerifyXmlConfig buildKalkan() {
		return buildCommon(KALKAN_PREFIX)
				.setOldGostCrlUrl(CryptoFactory.getProperty(PROPERTY_OLD_GOST_CRL_URL))
				.setOldRsaCrlUrl(CryptoFactory.getProperty(PROPERTY_OLD_RSA_CRL_URL))
				.setDisableOldNcaCrl(Boolean.parseBoolean(CryptoFactory.getProperty(PROPERTY_DISABLE_OLD_CRL, "false")))
				.setGostCrlUrl1(CryptoFactory.getProperty(PROPERTY_GOST_CRL_URL_1))
				.setGostCrlUrl2(CryptoFactory.getProperty(PROPERTY_GOST_CRL_URL_2))
				.setGostDeltaCrlUrl1(CryptoFactory.getProperty(PROPERTY_GOST_DELTA_CRL_URL_1))
				.setGostDeltaCrlUrl2(CryptoFactory.getProperty(PROPERTY_GOST_DELTA_CRL_URL_2))
				.setRsaCrlUrl1(CryptoFactory.getProperty(PROPERTY_RSA_CRL_URL_1))
				.setRsaCrlUrl2(CryptoFactory.getProperty(PROPERTY_RSA_CRL_URL_2))
				.setRsaDeltaCrlUrl1(CryptoFactory.getProperty(PROPERTY_RSA_DELTA_CRL_URL_1))
				.setRsaDeltaCrlUrl2(CryptoFactory.getProperty(PROPERTY_RSA_DELTA_CRL_URL_2))
				.setGost2CrlUrl1(CryptoFactory.getProperty(PROPERTY_GOST_CRL_URL_1_2))
				.setGost2CrlUrl2(CryptoFactory.getProperty(PROPERTY_GOST_CRL_URL_2_2))
				.setGost2DeltaCrlUrl1(CryptoFactory.getProperty(PROPERTY_GOST_DELTA_CRL_URL_1_2))
				.setGost2DeltaCrlUrl2(CryptoFactory.getProperty(PROPERTY_GOST_DELTA_CRL_URL_2_2))
				.setRsa2CrlUrl1(CryptoFactory.getProperty(PROPERTY_RSA_CRL_URL_1_2))
				.setRsa2CrlUrl2(CryptoFactory.getProperty(PROPERTY_RSA_CRL_URL_2_2))
				.setRsa2DeltaCrlUrl1(CryptoFactory.getProperty(PROPERTY_RSA_DELTA_CRL_URL_1_2))
				.setRsa2DeltaCrlUrl2(CryptoFactory.getProperty(PROPERTY_RSA_DELTA_CRL_URL_2_2));
	}
	
	/**
	 * Every key is built as prefix plus base name. With none of them set, CRL checking is on
	 * (default "true"), OCSP is off, the trust path is not local, and the path and URL fields
	 * receive whatever getProperty returns for a missing key.
	 */
	private static VerifyXmlConfig buildCommon(String prefix) {
		return new VerifyXmlConfig()
				.setTrustedCertPath(CryptoFactory.getProperty(prefix + PROPERTY_TRUST_CERT_PATH))
				.setTrustedCertPathLocal(Boolean.parseBoolean(
						CryptoFactory.getProperty(prefix + PROPERTY_TRUST_CERT_LOCAL, "false")))
				.setUseOcsp(Boolean.parseBoolean(CryptoFactory.getProperty(prefix + PROPERTY_USE_OCSP, "false")))
				.setUseCrl(Boolean.parseBoolean(CryptoFactory.getProperty(prefix + PROPERTY_USE_CRL, "true")))
				.setGostCrlFilePath(CryptoFactory.getProperty(prefix + PROPERTY_GOST_CRL_FILE_PATH))
				.setRsaCrlFilePath(CryptoFactory.getProperty(prefix + PROPERTY_RSA_CRL_FILE_PATH))
				.setOcspUrl(CryptoFactory.getProperty(prefix + PROPERTY_OCSP_URL))
				.setTspUrl(CryptoFactory.getProperty(prefix + PROPERTY_TSP_URL));	
	}
	
	/**
	 * Returns the shared list itself, so changes a caller makes to it are seen by every other
	 * reader.
	 */
	public static List<String> getSupportedStorages() {
		return supportedStorages;
	}

	/**
	 * Stores the caller's list reference without copying it; later changes to that list show
	 * through getSupportedStorages.
	 */
	public static void setSupportedStorages(List<String> storages) {
		supportedStorages = storages;
	}

	public boolean isTrustedCertPathLocal() {
		return isTrustedCertPathLocal;
	}

	/**
	 * Like every setter in this class, it returns this so that the builders can chain calls on one
	 * new instance.
	 */
	public VerifyXmlConfig setTrustedCertPathLocal(boolean isTrustedCertPathLocal) {
		this.isTrustedCertPathLocal = isTrustedCertPathLocal;
		return this;
	}

	public String getTrustedCertPath() {
		return trustedCertPath;
	}

	public VerifyXmlConfig setTrustedCertPath(String trustedCertPath) {
		this.trustedCertPath = trustedCertPath;
		return this;
	}

	public String getLdapServletUrl() {
		return ldapServletUrl;
	}

	public VerifyXmlConfig setLdapServletUrl(String ldapServletUrl) {
		this.ldapServletUrl = ldapServletUrl;
		return this;
	}

	public boolean isUseOcsp() {
		return useOcsp;
	}

	public VerifyXmlConfig setUseOcsp(boolean useOcsp) {
		this.useOcsp = useOcsp;
		return this;
	}

	public boolean isUseCrl() {
		return useCrl;
	}

	public VerifyXmlConfig setUseCrl(boolean useCrl) {
		this.useCrl = useCrl;
		return this;
	}

	public String getGostCrlUrl1() {
		return gostCrlUrl1;
	}

	public VerifyXmlConfig setGostCrlUrl1(String gostCrlUrl1) {
		this.gostCrlUrl1 = gostCrlUrl1;
		return this;
	}

	public String getGostCrlUrl2() {
		return gostCrlUrl2;
	}

	public VerifyXmlConfig setGostCrlUrl2(String gostCrlUrl2) {
		this.gostCrlUrl2 = gostCrlUrl2;
		return this;
	}

	public String getGostDeltaCrlUrl1() {
		return gostDeltaCrlUrl1;
	}

	public VerifyXmlConfig setGostDeltaCrlUrl1(String gostDeltaCrlUrl1) {
		this.gostDeltaCrlUrl1 = gostDeltaCrlUrl1;
		return this;
	}

	public String getGostDeltaCrlUrl2() {
		return gostDeltaCrlUrl2;
	}

	public VerifyXmlConfig setGostDeltaCrlUrl2(String gostDeltaCrlUrl2) {
		this.gostDeltaCrlUrl2 = gostDeltaCrlUrl2;
		return this;
	}

	public String getRsaCrlUrl1() {
		return rsaCrlUrl1;
	}

	public VerifyXmlConfig setRsaCrlUrl1(String rsaCrlUrl1) {
		this.rsaCrlUrl1 = rsaCrlUrl1;
		return this;
	}

	public String getRsaCrlUrl2() {
		return rsaCrlUrl2;
	}

	public VerifyXmlConfig setRsaCrlUrl2(String rsaCrlUrl2) {
		this.rsaCrlUrl2 = rsaCrlUrl2;
		return this;
	}

	public String getRsaDeltaCrlUrl1() {
		return rsaDeltaCrlUrl1;
	}

	public VerifyXmlConfig setRsaDeltaCrlUrl1(String rsaDeltaCrlUrl1) {
		this.rsaDeltaCrlUrl1 = rsaDeltaCrlUrl1;
		return this;
	}

	public String getRsaDeltaCrlUrl2() {
		return rsaDeltaCrlUrl2;
	}

	public VerifyXmlConfig setRsaDeltaCrlUrl2(String rsaDeltaCrlUrl2) {
		this.rsaDeltaCrlUrl2 = rsaDeltaCrlUrl2;
		return this;
	}

	public String getGostCrlFilePath() {
		return gostCrlFilePath;
	}

	public VerifyXmlConfig setGostCrlFilePath(String gostCrlFilePath) {
		this.gostCrlFilePath = gostCrlFilePath;
		return this;
	}

	public String getRsaCrlFilePath() {
		return rsaCrlFilePath;
	}

	public VerifyXmlConfig setRsaCrlFilePath(String rsaCrlFilePath) {
		this.rsaCrlFilePath = rsaCrlFilePath;
		return this;
	}

	public String getGostCrlFilePath2() {
		return gostCrlFilePath2;
	}

	public VerifyXmlConfig setGostCrlFilePath2(String gostCrlFilePath2) {
		this.gostCrlFilePath2 = gostCrlFilePath2;
		return this;
	}

	public String getRsaCrlFilePath2() {
		return rsaCrlFilePath2;
	}

	public VerifyXmlConfig setRsaCrlFilePath2(String rsaCrlFilePath2) {
		this.rsaCrlFilePath2 = rsaCrlFilePath2;
		return this;
	}

	public String getOcspUrl() {
		return ocspUrl;
	}

	public VerifyXmlConfig setOcspUrl(String ocspUrl) {
		this.ocspUrl = ocspUrl;
		return this;
	}

	public String getTspUrl() {
		return tspUrl;
	}

	public VerifyXmlConfig setTspUrl(String tspUrl) {
		this.tspUrl = tspUrl;
		return this;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	/**
	 * Set only from the LDAP timeout key by buildGamma; the value is stored without range checks,
	 * so zero or negative values pass through.
	 */
	public VerifyXmlConfig setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
		return this;
	}

	public int getRetryCount() {
		return retryCount;
	}

	/**
	 * Set only from the LDAP retry-count key by buildGamma; like the timeout, it is stored as
	 * given.
	 */
	public VerifyXmlConfig setRetryCount(int retryCount) {
		this.retryCount = retryCount;
		return this;
	}

	public String getCrlLdapDn() {
		return crlLdapDn;
	}

	public VerifyXmlConfig setCrlLdapDn(String crlLdapDn) {
		this.crlLdapDn = crlLdapDn;
		return this;
	}

	public boolean isLdapCertex() {
		return isLdapCertex;
	}

	public VerifyXmlConfig setLdapCertex(boolean isLdapCertex) {
		this.isLdapCertex = isLdapCertex;
		return this;
	}

	public boolean isDisableOldNcaCrl() {
		return disableOldNcaCrl;
	}

	/**
	 * Filled from PROPERTY_DISABLE_OLD_CRL by buildKalkan; Gamma configs keep false.
	 */
	public VerifyXmlConfig setDisableOldNcaCrl(boolean disableOldNcaCrl) {
		this.disableOldNcaCrl = disableOldNcaCrl;
		return this;
	}

	public String getOldGostCrlUrl() {
		return oldGostCrlUrl;
	}

	/**
	 * Filled only by buildKalkan from PROPERTY_OLD_GOST_CRL_URL; Gamma configs leave it null.
	 */
	public VerifyXmlConfig setOldGostCrlUrl(String oldGostCrlUrl) {
		this.oldGostCrlUrl = oldGostCrlUrl;
		return this;
	}

	public String getOldRsaCrlUrl() {
		return oldRsaCrlUrl;
	}

	public VerifyXmlConfig setOldRsaCrlUrl(String oldRsaCrlUrl) {
		this.oldRsaCrlUrl = oldRsaCrlUrl;
		return this;
	}
	
	/**
	 * The gost2 and rsa2 fields below are filled only by buildKalkan from the second set of
	 * prefixed CRL keys.
	 */
	public VerifyXmlConfig setGost2CrlUrl1(String gost2CrlUrl1) {
		this.gost2CrlUrl1 = gost2CrlUrl1;
		return this;
	}

	public String getGost2CrlUrl1() {
		return gost2CrlUrl1;
	}

	public VerifyXmlConfig setGost2CrlUrl2(String gost2CrlUrl2) {
		this.gost2CrlUrl2 = gost2CrlUrl2;
		return this;
	}
	
	public String getGost2CrlUrl2() {
		return gost2CrlUrl2;
	}

	public VerifyXmlConfig setGost2DeltaCrlUrl1(String gost2DeltaCrlUrl1) {
		this.gost2DeltaCrlUrl1 = gost2DeltaCrlUrl1;
		return this;
	}
	
	public String getGost2DeltaCrlUrl1() {
		return gost2DeltaCrlUrl1;
	}

	public VerifyXmlConfig setGost2DeltaCrlUrl2(String gost2DeltaCrlUrl2) {
		this.gost2DeltaCrlUrl2 = gost2DeltaCrlUrl2;
		return this;
	}
	
	public String getGost2DeltaCrlUrl2() {
		return gost2DeltaCrlUrl2;
	}

	public VerifyXmlConfig setRsa2CrlUrl1(String rsa2CrlUrl1) {
		this.rsa2CrlUrl1 = rsa2CrlUrl1;
		return this;
	}
	
	public String getRsa2CrlUrl1() {
		return rsa2CrlUrl1;
	}

	public VerifyXmlConfig setRsa2CrlUrl2(String rsa2CrlUrl2) {
		this.rsa2CrlUrl2 = rsa2CrlUrl2;
		return this;
	}
	
	public String getRsa2CrlUrl2() {
		return rsa2CrlUrl2;
	}

	public VerifyXmlConfig setRsa2DeltaCrlUrl1(String rsa2DeltaCrlUrl1) {
		this.rsa2DeltaCrlUrl1 = rsa2DeltaCrlUrl1;
		return this;
	}
	
	public String getRsa2DeltaCrlUrl1() {
		return rsa2DeltaCrlUrl1;
	}

	/**
	 * Last of the second-set setters; it is read from PROPERTY_RSA_DELTA_CRL_URL_2_2, the
	 * "delta.rsa2.url2" key.
	 */
	public VerifyXmlConfig setRsa2DeltaCrlUrl2(String rsa2DeltaCrlUrl2) {
		this.rsa2DeltaCrlUrl2 = rsa2DeltaCrlUrl2;
		return this;
	}
	
	public String getRsa2DeltaCrlUrl2() {
		return rsa2DeltaCrlUrl2;
	}
}
