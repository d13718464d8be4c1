/*
 * Checked exception whose message begins with a message key, optionally followed by parameters, so
 * code can identify the error with startsWith on the key.
 */
package com.telvatra.utils.exception;

/**
 * Ошибка криптографической библиотеки. Ключ - идентификатор сообщения из CryptoExceptionKeyHolder,
 * параметры дописываются к нему.
 */
public class CryptoException extends Exception {

    private static final long serialVersionUID = 1L;

    public CryptoException(String key) {
        super(key);
    }

    public CryptoException(Throwable cause) {
        super(cause);
    }

    public CryptoException(String key, Throwable cause) {
        super(key, cause);
    }

    public CryptoException(String key, String... params) {
        super(format(key, params));
    }

    public CryptoException(String key, Throwable cause, String... params) {
        super(format(key, params), cause);
    }

    private static String format(String key, String... params) {
        // Key K with params a and b gives "K: a, b". A null or empty array leaves only the key,
        // and a null element prints as null.
        return params == null || params.length == 0 ? key : key + ": " + String.join(", ", params);
    }
}
