/*
 * Parse error with a fixed message, thrown when a callback rejects a tag it has read.
 */
package com.telvatra.crypto.asn1;

public class ASN1IncorrectTagException extends ASN1ParseException {

	private static final long serialVersionUID = -560268125372846862L;

	public ASN1IncorrectTagException() {
		super("Incorrect tag");
	}

}
