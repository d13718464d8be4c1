/*
 * Adapts an X.509 Name SEQUENCE to the streamed encoder and converts it to and from its string
 * form through the library's X509Name.
 */
package com.telvatra.crypto.impl.gamma94.asn1.cms;

import com.telvatra.crypto.asn1.ASN1StreamedTag;
import com.telvatra.crypto.impl.gamma94.asn1.ASN1StreamedConverter;

import java.io.IOException;

import kz.gamma.gost94.asn1.ASN1Sequence;
import kz.gamma.gost94.asn1.x509.X509Name;

public class Name extends ASN1StreamedConverter {

	public Name(X509Name name) {
		super(name);
	}

	public Name() {
		super(ASN1StreamedTag.SEQUENCE);
	}
	
	public String getName() throws IOException {
		X509Name name = new X509Name((ASN1Sequence) super.getValue());
		return name.toString(true, X509Name.DefaultSymbols);
	}
	
	public void setName(String nameStr) {
		// Parses the string with the reverse flag set. NameEntryConverter encodes the values of
		// the attributes it lists as PrintableString.
		X509Name name = new X509Name(true, nameStr, new NameEntryConverter());
		setEncodable(name);
	}
}
