/*
 * Holds crypto state for the whole process in static fields: one service per configured provider,
 * shared sign and verify services, an LDAP delegate and the property set used for lookups. Every
 * getter calls checkInitialized first, so it throws until one of the init methods has set the
 * initialized flag. Initialization fixes the properties, configures the logger, builds a service
 * for each config entry and then loads root certificates for each provider. Any init call made
 * after the flag is set returns without doing anything.
 */
package com.telvatra.crypto;

import com.telvatra.crypto.api.CryptoService;
import com.telvatra.crypto.api.LdapServletDelegate;
import com.telvatra.crypto.api.SignService;
import com.telvatra.crypto.api.VerifyService;
import com.telvatra.crypto.config.VerifyXmlConfig;
import com.telvatra.crypto.impl.LdapServletDelegateStub;
import com.telvatra.crypto.impl.SignServiceImpl;
import com.telvatra.crypto.impl.VerifyServiceImpl;
import com.telvatra.crypto.impl.kalkan.CryptoServiceImpl;
import com.telvatra.crypto.util.CertUtil;
import com.telvatra.crypto.xmldsig.JCPXMLDSigInit;
import com.telvatra.log.Logger;
import com.telvatra.utils.ReflectionUtils;
import com.telvatra.utils.exception.CryptoException;
import com.telvatra.utils.exception.CryptoExceptionKeyHolder;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Фабрика создания сервиса проверки ЭЦП.
 *
 */
public class CryptoFactory {

    /**
     * Логгер
     */
    private static Logger LOG = null;

    /**
     * Если инициализировано
     */
    private static boolean initialized = false;

    /**
     * Filled by initCryptoService with one entry per key of the init config, so a provider missing
     * from the config has no service and lookups for it throw.
     */
    private static Map<CryptoProvider, CryptoService> cryptoServices;

    private static SignService signService;

    private static VerifyService verifyService;

    /**
     * Either the delegate passed to init or an LdapServletDelegateStub, so it is non-null once
     * initialized.
     */
    private static LdapServletDelegate ldapDelegate;

    /**
     * Source of getProperty lookups; null until setProperties runs, and getProperty dereferences
     * it without a check.
     */
    private static Properties factoryProperties;

    /**
     * Инициализация
     * @param config - набор конфигов вида VerifyXmlConfig
     * @throws CryptoException
     */
    public static void init(EnumMap<CryptoProvider, VerifyXmlConfig> config) throws CryptoException {
        // Passes a null delegate, so init falls back to LdapServletDelegateStub.
        init(config, null);
    }

    /**
     * Инициализация
     * @param config - набор конфигов вида VerifyXmlConfig
     * @param ldapDelegateInstance - нестандартный класс реализующий запросы к LDAP
     * @throws CryptoException
     */
    public static void init(EnumMap<CryptoProvider, VerifyXmlConfig> config, LdapServletDelegate ldapDelegateInstance) throws CryptoException {
        // Once initialized, later calls ignore their config and delegate arguments.
        if(!initialized) {

            if (config.isEmpty()) {
                throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_SECURITY_CONF);
            }

            // Keeps properties already set by init(Properties), or falls back to system properties
            // when init was called directly, so getProperty never meets a null set.
            setProperties(factoryProperties);
            // Must run before the first LOG.debug call, because LOG stays null until it is
            // configured.
            configureLogger();

            LOG.debug("Crypto factory initializing...");
            cryptoServices = new HashMap<>();
            signService = new SignServiceImpl();
            verifyService = new VerifyServiceImpl();

            if (ldapDelegateInstance != null) {
                ldapDelegate = ldapDelegateInstance;
            } else {
                ldapDelegate = new LdapServletDelegateStub();
            }

            // If a provider is unsupported this throws, and the initialized flag stays false.
            initMultipleCryptoProviders(config.entrySet());
            LOG.debug("Crypto factory initializing...OK");
            // Set before the root certificates are loaded, so checkInitialized already passes
            // while that step runs.
            initialized = true;

            initRootCerts(config.keySet());

        }
    }

    /**
     * Инициализация
     * @param properties свойства
     * @throws CryptoException
     */
    public static void init(Properties properties) throws CryptoException {
        // After initialization these properties are not applied, because the whole body is
        // skipped.
        if(!initialized) {
            setProperties(properties);
            EnumMap<CryptoProvider, VerifyXmlConfig> config = VerifyXmlConfig.build();
            // Must come before configureLdapDelegate, which writes to LOG.
            configureLogger();
            // The delegate may be null here, in which case init uses the stub.
            init(config, configureLdapDelegate());
        }
    }

    /**
     * Установка свойств конфигурации
     * @param properties свойства; если null, используются системные свойства
     */
    public static void setProperties(Properties properties) {
        factoryProperties = properties != null ? properties : System.getProperties();
    }

    /**
     * Конфигурация нестандартного класса реализующего запросы к LDAP
     * @return делегат или null, если он не настроен
     */
    private static LdapServletDelegate configureLdapDelegate(){

        LdapServletDelegate ldapServletDelegate = null;
        try{
            // The class name comes from the factory properties, falling back to system properties.
            String className = getProperty(VerifyXmlConfig.PROPERTY_LDAP_DELEGATE_CLASS);
            ldapServletDelegate = (LdapServletDelegate) ReflectionUtils.getClassInstance(className);
            LOG.debug("Ldap delegate class implementor: " + className);
        }catch (CryptoException ce){
            LOG.warn("Ldap delegate is not configured");
        }

        return ldapServletDelegate;
    }

    /**
     * Only the first call sets the logger class; with no property set it uses "LoggerLog4j".
     */
    private static void configureLogger() {
        if(LOG ==null){
            String logger = getProperty(VerifyXmlConfig.PROPERTY_LOGGER_CLASS, "LoggerLog4j");
            Logger.setLoggerClass(logger);
            LOG = Logger.getLogger(CryptoFactory.class);
        }
    }


    private static void initMultipleCryptoProviders(Set<Map.Entry<CryptoProvider, VerifyXmlConfig>> set) throws CryptoException {
        LOG.debug("Initializing multiple crypto providers...");

        // Runs once before any provider-specific service is built.
        JCPXMLDSigInit.init();
        for (Map.Entry<CryptoProvider, VerifyXmlConfig> entry : set) {
            initCryptoService(entry.getKey(), entry.getValue());
        }

        LOG.debug("Initializing multiple crypto providers...OK");
    }

    private static void initCryptoService(CryptoProvider provider, VerifyXmlConfig config) throws CryptoException {
        LOG.debug("Initializing crypto service for provider: " + provider);

        CryptoService service = null;
        switch (provider) {
            case KALKAN:
                service = new CryptoServiceImpl(config);
                break;
            case GAMMA94:
                service = new com.telvatra.crypto.impl.gamma94.CryptoServiceImpl(config);
                break;
            default:
                // The helper always throws, so the put below is never reached with a null service.
                throwCryptoProviderNotSupported(provider.name());
        }

        cryptoServices.put(provider, service);
        LOG.debug("Initializing crypto service...OK");
    }

    private static void initRootCerts(Set<CryptoProvider> set) throws CryptoException {
        for (CryptoProvider provider:set) {
            // The returned map is not kept here.
            CertUtil.getCertRootMap(provider);
        }
    }


    private static void throwCryptoProviderNotSupported(String provider) throws CryptoException {
        throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_NO_SUCH_PROVIDER);
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Guards each getter below, so no getter returns a value before init has set the flag.
     */
    public static void checkInitialized() throws CryptoException{
        if(!initialized) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_FACTORY_NOT_INITIALIZED);
        }
    }

    public static SignService getSignService() throws CryptoException {
        checkInitialized();
        return signService;
    }


    public static VerifyService getVerifyService() throws CryptoException {
        checkInitialized();
        return verifyService;
    }

    public static LdapServletDelegate getLdapDelegate() throws CryptoException {
        checkInitialized();
        return ldapDelegate;
    }

    /**
     * Получить сервис по криптопровайдеру
     * @param provider криптопровайдер
     * @return сервис
     * @deprecated используйте {@link #getCryptoService(String)}
     */
    @Deprecated
    public static CryptoService getCryptoService(CryptoProvider provider) throws CryptoException {
        checkInitialized();
        CryptoService result = cryptoServices.get(provider);
        // An absent provider throws instead of returning null.
        if (null == result) {
            throwCryptoProviderNotSupported(provider.name());
        }
        return result;
    }

    public static CryptoService getCryptoService(String provider) throws CryptoException {
        checkInitialized();
        for (Map.Entry<CryptoProvider, CryptoService> entry : cryptoServices.entrySet()) {
            // The match ignores case, so "kalkan" finds KALKAN; a null name matches nothing and
            // ends in the throw below.
            if (entry.getKey().name().equalsIgnoreCase(provider)) {
                return entry.getValue();
            }
        }
        throwCryptoProviderNotSupported(provider);
        // Unreachable, because the call above always throws.
        return null;
    }


    public static Set<String> getRegisteredCryptoProviders() throws CryptoException {
        checkInitialized();
        // A new set is built on each call; with only KALKAN configured it holds {"KALKAN"}.
        Set<String> providers = new HashSet<>();
        for (CryptoProvider provider : cryptoServices.keySet()) {
            providers.add(provider.name());
        }
        return providers;
    }

    public static String getProperty(String key) {
        return getProperty(key, null);
    }

    public static String getProperty(String key, String defaultValue) {
        String value = defaultValue;
        // A null key skips both lookups and returns the default.
        if(key!=null) {
            value = factoryProperties.getProperty(key);
            if (value == null) {
                // The order is factory properties, then system properties, then the default; when
                // factoryProperties is the system set, both lookups read the same source.
                value = System.getProperty(key, defaultValue);
            }
        }
        return value;
    }

    public static int getIntProperty(String key, int defaultValue) {
        int value=defaultValue;
        try{
            // A missing key parses the default's text, and a non-numeric value such as "abc"
            // throws inside the try, so the default is returned.
            value = Integer.parseInt(getProperty(key, ""+defaultValue));
        }catch(Exception ignored){
        }
        return value;
    }

}
