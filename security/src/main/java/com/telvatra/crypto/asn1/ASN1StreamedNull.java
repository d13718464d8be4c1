/*
 * NULL value as a primitive with no content bytes, DER by default.
 */
package com.telvatra.crypto.asn1;

public class ASN1StreamedNull extends ASN1StreamedPrimitive {

	public ASN1StreamedNull() {
		this(ASN1StreamedEncoding.DER);
	}
	
	public ASN1StreamedNull(ASN1StreamedEncoding encoding) {
		super(ASN1StreamedTag.NULL, new byte[0]/*contents*/, encoding);
	}

}
