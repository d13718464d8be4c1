package com.telvatra.crypto.api;

import com.telvatra.crypto.model.KeyStoreDTO;
import com.telvatra.utils.exception.CryptoException;

/**
 * Парсер хранилища ключей/сертификатов.
 *
 */
public interface PKCS12CertParser {

    /**
     * Разбор хранилища.
     *
     * @param alias    алиас сертификата.
     * @param password пароль.
     * @return содержимое разобранного хранилища.
     */
    KeyStoreDTO parseKeyStore(String alias, String password) throws CryptoException;

    /**
     * Returns the store from the last parse. A caller should call parseKeyStore first.
     */
    KeyStoreDTO getStore();
}
