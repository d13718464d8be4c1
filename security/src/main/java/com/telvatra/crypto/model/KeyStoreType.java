/*
 * Kinds of key store entry: private key, trusted certificate or secret key.
 */
package com.telvatra.crypto.model;

public enum KeyStoreType {

    PRIVATE_KEY,
    TRUST_CERTIFICATE,
    SECRET_KEY

}
