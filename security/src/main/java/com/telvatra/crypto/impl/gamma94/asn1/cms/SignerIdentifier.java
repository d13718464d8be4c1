/*
 * Models the CMS SignerIdentifier CHOICE, which is either an IssuerAndSerialNumber or an
 * implicitly tagged [2] OCTET STRING. setCertificate fills and selects the issuer-and-serial
 * alternative, and getIssuerAndSerialNumber exposes it only when it is present.
 */
package com.telvatra.crypto.impl.gamma94.asn1.cms;

import com.telvatra.crypto.asn1.ASN1ParseContext;
import com.telvatra.crypto.asn1.ASN1ParseException;
import com.telvatra.crypto.asn1.ASN1StreamedChoice;
import com.telvatra.crypto.asn1.ASN1StreamedInput;
import com.telvatra.crypto.asn1.ASN1StreamedPrimitive;
import com.telvatra.crypto.asn1.ASN1StreamedStruct;
import com.telvatra.crypto.asn1.ASN1StreamedTag;

import java.security.cert.X509Certificate;

import kz.gamma.gost94.asn1.x509.X509Name;

public class SignerIdentifier extends ASN1StreamedChoice {
	private final IssuerAndSerialNumber issuerAndSerialNumber;

	public SignerIdentifier() {
		super(fillList());
		// Keeps a direct reference to the first alternative; index 0 matches the order in
		// fillList.
		issuerAndSerialNumber = (IssuerAndSerialNumber) list.get(0).encodable;
	}

	private static StructElement[] fillList() {
		StructElement[] res = {
				StructElement.optional(new IssuerAndSerialNumber()),
				StructElement.optionalContextSpecificImplicit(new ASN1StreamedPrimitive(ASN1StreamedTag.OCTET_STRING, true), 2)
		};
		return res;
	}
	
	@Override
	protected void copyChildren(ASN1StreamedStruct ref, ASN1StreamedInput.ASN1Element el, ASN1ParseContext context) throws ASN1ParseException {
		// children are not copied
	}

	public IssuerAndSerialNumber getIssuerAndSerialNumber() {
		// Returns null when the parsed or built value uses the [2] alternative.
		if (list.get(0).present) {
			return issuerAndSerialNumber;
		}
		return null;
	}

	public void setCertificate(X509Certificate cert) {
		issuerAndSerialNumber.certificateSerialNumber.setBigInteger(cert.getSerialNumber());
		// The issuer is written as the certificate encodes it.
		issuerAndSerialNumber.name.setEncodable(X509Name.getInstance(cert.getIssuerX500Principal().getEncoded()));

		// Exactly one alternative of the CHOICE may be present, so the other is cleared here.
		list.get(0).present = true;
		list.get(1).present = false;
	}
}
