/*
 * Loads a key store through KeyStoreUtil using the provider given at construction, and checks that
 * it is meant for RSA signing, GOST signing or SSL. It keeps the most recent store for getStore,
 * which returns null before the first load.
 */
package com.telvatra.crypto.impl;

import com.telvatra.crypto.CryptoProvider;
import com.telvatra.crypto.api.PKCS12CertParser;
import com.telvatra.crypto.model.KeyStoreDTO;
import com.telvatra.crypto.util.KeyStoreUtil;
import com.telvatra.log.Logger;
import com.telvatra.utils.exception.CryptoException;
import com.telvatra.utils.exception.CryptoExceptionKeyHolder;

public abstract class AbstractPKCS12CertParser implements PKCS12CertParser {

    private static final Logger LOG = Logger.getLogger(AbstractPKCS12CertParser.class);

    protected CryptoProvider provider;

    protected KeyStoreDTO store;

    public AbstractPKCS12CertParser(
            final CryptoProvider provider
    ) {
        this.provider = provider;
    }

    @Override
    public KeyStoreDTO parseKeyStore(String keyStoreFile, String password) throws CryptoException {
        // The field is replaced before the type check, so a store rejected as unknown still
        // becomes what getStore returns.
        this.store = KeyStoreUtil.loadKeyStore(keyStoreFile, password, provider.name());
        String logMsg;
        // The checks run RSA, then GOST, then SSL, so the first matching flag decides the log
        // message.
        if (store.isForRsa()) {
            logMsg = "Found RSA key for sign.";
        } else if (store.isForGost()) {
            logMsg = "Found GOST key for sign.";
        } else if (store.isForSsl()) {
            logMsg = "Found SSL key for ssl.";
        } else {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_SEC_COMMON_KEY_STORE_READ, "Unknown key store type");
        }
        LOG.debug(logMsg);
        return store;
    }

    @Override
    public KeyStoreDTO getStore() {
        return store;
    }

}
