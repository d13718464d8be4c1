/*
 * Static facade whose three methods forward their arguments unchanged to KalkanTokenLoader and
 * return its results, including any CryptoException it throws.
 */
package com.telvatra.crypto.util;

import com.telvatra.crypto.Storage;
import com.telvatra.crypto.impl.kalkan.KalkanTokenLoader;
import com.telvatra.crypto.model.KZIDCARDInfo;
import com.telvatra.utils.exception.CryptoException;

import java.util.Set;

public class TokenLoader {

    public static final String KAZTOKEN_PREFIX = "DigiFlow LLP. KAZTOKEN";
    public static final String DEFAULT_TOKEN_PIN = "guest";

    /**
     * Two overloads select the token by a type string or by a Storage value; both return a set of
     * strings.
     */
    public static Set<String> load(String tokenType) throws CryptoException {
        return KalkanTokenLoader.load(tokenType);
    }

    public static Set<String> load(Storage storage) throws CryptoException {
        return KalkanTokenLoader.load(storage);
    }

    public static KZIDCARDInfo getKZIDCARDPublicPartInfo(String terminalName) throws CryptoException {
        return KalkanTokenLoader.getKZIDCARDPublicPartInfo(terminalName);
    }

}
