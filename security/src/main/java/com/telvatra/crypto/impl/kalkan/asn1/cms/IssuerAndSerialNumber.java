/*
 * A DER SEQUENCE of the issuer Name followed by the certificate serial number, identifying one
 * certificate. Both fields alias the required list elements created in fillList, so their order
 * must match the casts in the constructor.
 */
package com.telvatra.crypto.impl.kalkan.asn1.cms;

import com.telvatra.crypto.asn1.ASN1StreamedEncoding;
import com.telvatra.crypto.asn1.ASN1StreamedSequence;
import com.telvatra.crypto.asn1.ASN1StreamedStruct;
import com.telvatra.crypto.asn1.cms.CertificateSerialNumber;

public class IssuerAndSerialNumber extends ASN1StreamedSequence {
	public final Name name;
	public final CertificateSerialNumber certificateSerialNumber;;

	public IssuerAndSerialNumber() {
		super(ASN1StreamedEncoding.DER, fillList());
		name = (Name) list.get(0).encodable;
		certificateSerialNumber = (CertificateSerialNumber) list.get(1).encodable;
	}

	private static ASN1StreamedStruct.StructElement[] fillList() {
		ASN1StreamedStruct.StructElement[] res = { ASN1StreamedStruct.StructElement.required(new Name()),
				ASN1StreamedStruct.StructElement.required(new CertificateSerialNumber()),

		};
		return res;
	}

}
