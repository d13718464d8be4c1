/*
 * OCTET STRING primitive. Its constructors supply contents from an array, from an input stream of
 * given length, or from an output stream; getOctets returns the parsed bytes.
 */
package com.telvatra.crypto.asn1;

import java.io.InputStream;
import java.io.OutputStream;

public class ASN1StreamedOctetString extends ASN1StreamedPrimitive {

	public ASN1StreamedOctetString() {
		super(ASN1StreamedTag.OCTET_STRING);
	}
	
	public ASN1StreamedOctetString(byte[] contents, ASN1StreamedEncoding encoding) {
		super(ASN1StreamedTag.OCTET_STRING, contents, encoding);
	}
	
	public ASN1StreamedOctetString(InputStream is, long contentsLength, ASN1StreamedEncoding encoding) {
		super(ASN1StreamedTag.OCTET_STRING, is, contentsLength, encoding);
	}

	public ASN1StreamedOctetString(OutputStream os) {
		super(ASN1StreamedTag.OCTET_STRING, os);
	}

	public byte[] getOctets() {
		return parsedContents;
	}

}
