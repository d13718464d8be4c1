/*
 * Keeps an issuer name as a raw ASN.1 SEQUENCE and converts it to and from a string through the
 * library's X509Name. Both directions pass true as the ordering flag, and getName renders with RFC
 * 2253 attribute symbols.
 */
package com.telvatra.crypto.impl.kalkan.asn1.cms;

import com.telvatra.crypto.asn1.ASN1StreamedTag;
import com.telvatra.crypto.impl.kalkan.asn1.ASN1StreamedConverter;

import java.io.IOException;

import kz.gov.pki.kalkan.asn1.ASN1Sequence;
import kz.gov.pki.kalkan.asn1.x509.X509Name;

public class Name extends ASN1StreamedConverter {
	public Name(X509Name name) {
		super(name);
	}

	public Name() {
		super(ASN1StreamedTag.SEQUENCE);
	}

	public String getName() throws IOException {
		X509Name name = new X509Name(
				(ASN1Sequence) super.getValue());
		return name.toString(true, X509Name.RFC2253Symbols);
	}

	public void setName(String nameStr) {
		X509Name name = new X509Name(true, nameStr);
		setEncodable(name);
	}
}
