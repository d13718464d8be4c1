/*
 * OCTET STRING whose contents are parsed as a nested structure by the wrapped parseable, its only
 * member.
 */
package com.telvatra.crypto.asn1;

public class ASN1StreamedOctetStringStructured extends ASN1StreamedStruct {

	public ASN1StreamedOctetStringStructured(ASN1StreamedParseable parsable) {
		this(parsable, ASN1StreamedEncoding.DER);
	}
	
	public ASN1StreamedOctetStringStructured(ASN1StreamedParseable parsable, ASN1StreamedEncoding encoding) {
		tag.flags = ASN1StreamedTag.OCTET_STRING.flags;
		tag.val = ASN1StreamedTag.OCTET_STRING.val;
		// Length starts at 0 with the chosen encoding.
		len = new ASN1StreamedLength(encoding);
		StructElement el = new StructElement(parsable); 
		list.add(el);
	}

}
