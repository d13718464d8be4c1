/*
 * Reads five X.509 key usage bits from a certificate into an object that has no setters. getUsage
 * takes each bit from its index constant and treats a missing extension or a too-short array as
 * false.
 */
package com.telvatra.crypto.model;

import java.security.cert.X509Certificate;

public class KeyUsage {
	/**
	 * Positions follow the RFC 5280 KeyUsage bit order, where digitalSignature is bit 0 and
	 * cRLSign is bit 6.
	 */
	public static final int DIGITAL_SIGNATURE_INDEX = 0;
	public static final int NON_REPUDIATION_INDEX = 1;
	public static final int KEY_ENCIPHERMENT_INDEX = 2;
	public static final int KEY_CERT_SIGN_INDEX = 5;
	public static final int CRL_SIGN_INDEX = 6;

    private boolean digitalSignature;
    private boolean nonRepudiation;
    private boolean keyEncipherment;
    private boolean keyCertSign;
    private boolean crlSign;

    private KeyUsage(boolean digitalSignature, boolean nonRepudiation, boolean keyEncipherment, boolean keyCertSign, boolean crlSign) {
        this.digitalSignature = digitalSignature;
        this.nonRepudiation = nonRepudiation;
        this.keyEncipherment = keyEncipherment;
        this.keyCertSign = keyCertSign;
        this.crlSign = crlSign;
    }

    public boolean isDigitalSignature() {
        return digitalSignature;
    }

    public boolean isNonRepudiation() {
        return nonRepudiation;
    }

    public boolean isKeyEncipherment() {
        return keyEncipherment;
    }

    public boolean isKeyCertSign() {
        return keyCertSign;
    }

    public boolean isCrlSign() {
        return crlSign;
    }

    public static KeyUsage getUsage(X509Certificate cert){
        // getKeyUsage returns null when the certificate has no key usage extension, so every flag
        // then becomes false.
        boolean[] keyUsage = cert.getKeyUsage();
        return new KeyUsage(getByIndex(keyUsage, DIGITAL_SIGNATURE_INDEX), getByIndex(keyUsage, NON_REPUDIATION_INDEX),
                getByIndex(keyUsage, KEY_ENCIPHERMENT_INDEX), getByIndex(keyUsage, KEY_CERT_SIGN_INDEX),
                getByIndex(keyUsage, CRL_SIGN_INDEX));
    }

    /**
     * Guards short arrays: with a three-element array, index 5 returns false instead of throwing
     * ArrayIndexOutOfBoundsException.
     */
    private static boolean getByIndex(boolean[] keyUsages, int index){
        if (keyUsages == null || keyUsages.length <= index){
            return false;
        }
        return keyUsages[index];
    }

}
