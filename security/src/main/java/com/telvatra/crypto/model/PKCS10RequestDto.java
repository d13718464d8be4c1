/*
 * Pairs PKCS#10 request bytes with a signed flag, both set only in the constructor; the array is
 * kept and returned as given.
 */
package com.telvatra.crypto.model;

public class PKCS10RequestDto {

	private byte[] pkcs10Request;
	private boolean signed;
	
	public PKCS10RequestDto(byte[] pkcs10Request, boolean signed) {
		this.pkcs10Request = pkcs10Request;
		this.signed = signed;
	}

	public byte[] getPkcs10Request() {
		return pkcs10Request;
	}
	
	public boolean isSigned() {
		return signed;
	}	
}
