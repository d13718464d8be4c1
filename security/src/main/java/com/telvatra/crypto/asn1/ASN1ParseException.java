/*
 * IOException subtype for malformed or unexpected ASN.1 input found while parsing.
 */
package com.telvatra.crypto.asn1;

import java.io.IOException;

public class ASN1ParseException extends IOException {

	private static final long serialVersionUID = -8260227429587309358L;
	
	public ASN1ParseException(String str) {
		super(str);
	}

}
