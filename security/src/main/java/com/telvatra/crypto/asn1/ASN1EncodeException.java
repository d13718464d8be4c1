/*
 * IOException raised when an ASN.1 value cannot be encoded, such as when no encoding is set.
 */
package com.telvatra.crypto.asn1;

import java.io.IOException;

public class ASN1EncodeException extends IOException {
	
	private static final long serialVersionUID = 0L;

	public ASN1EncodeException(String str) {
		super(str);
	}
}
