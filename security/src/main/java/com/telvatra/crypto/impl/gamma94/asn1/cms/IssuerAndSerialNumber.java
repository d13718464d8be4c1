/*
 * Builds the CMS IssuerAndSerialNumber SEQUENCE as two required DER fields, an issuer Name
 * followed by a certificate serial number. Each field is kept in a public final field so callers
 * can read or set it directly.
 */
package com.telvatra.crypto.impl.gamma94.asn1.cms;

import com.telvatra.crypto.asn1.ASN1StreamedEncoding;
import com.telvatra.crypto.asn1.ASN1StreamedSequence;
import com.telvatra.crypto.asn1.cms.CertificateSerialNumber;

/**
 * SEQUENCE {
 * 		issuer Name,
 *		serialNumber CertificateSerialNumber }
 */
public class IssuerAndSerialNumber extends ASN1StreamedSequence {
	public final Name name;
	public final CertificateSerialNumber certificateSerialNumber;
	
	public IssuerAndSerialNumber() {
		super(ASN1StreamedEncoding.DER, fillList());
		
		// init shortcuts
		name = (Name)list.get(0).encodable;
		// The indices 0 and 1 depend on the order in fillList; reordering that array would break
		// these casts.
		certificateSerialNumber = (CertificateSerialNumber)list.get(1).encodable;
	}
	
	private static StructElement[] fillList() {
		StructElement[] res = {
				StructElement.required(new Name()),
				StructElement.required(new CertificateSerialNumber())
		};
		return res;
	}

}
