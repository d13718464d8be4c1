/*
 * A CMS signer identifier CHOICE between issuerAndSerialNumber and an octet string implicitly
 * tagged [2]. A signer is identified here only through the issuer and serial number:
 * getIssuerAndSerialNumber exposes that alternative, and setCertificate selects it.
 */
package com.telvatra.crypto.impl.kalkan.asn1.cms;

import com.telvatra.crypto.asn1.ASN1ParseContext;
import com.telvatra.crypto.asn1.ASN1ParseException;
import com.telvatra.crypto.asn1.ASN1StreamedChoice;
import com.telvatra.crypto.asn1.ASN1StreamedInput;
import com.telvatra.crypto.asn1.ASN1StreamedPrimitive;
import com.telvatra.crypto.asn1.ASN1StreamedStruct;
import com.telvatra.crypto.asn1.ASN1StreamedTag;

import java.security.cert.X509Certificate;

public class SignerIdentifier extends ASN1StreamedChoice {
	private final IssuerAndSerialNumber issuerAndSerialNumber;

	public SignerIdentifier() {
		super(fillList());
		issuerAndSerialNumber = (IssuerAndSerialNumber) list.get(0).encodable;
	}

	private static StructElement[] fillList() {
		StructElement[] res = {
				StructElement.optional(new IssuerAndSerialNumber()),
				StructElement.optionalContextSpecificImplicit(
						new ASN1StreamedPrimitive(ASN1StreamedTag.OCTET_STRING, true), 2), };
		return res;
	}

	@Override
	protected void copyChildren(ASN1StreamedStruct ref,
			ASN1StreamedInput.ASN1Element el, ASN1ParseContext context)
			throws ASN1ParseException {
	}

	/**
	 * Returns null when the parsed choice was the [2] octet string, since element 0 is then not
	 * present.
	 */
	public IssuerAndSerialNumber getIssuerAndSerialNumber() {
		if (list.get(0).present)
			return issuerAndSerialNumber;
		else
			return null;
	}

	/**
	 * Copies the serial number and the issuer name, which X500Principal.getName gives in RFC 2253
	 * form. It marks only alternative 0 present, so exactly one alternative is encoded.
	 */
	public void setCertificate(X509Certificate cert) {
		issuerAndSerialNumber.certificateSerialNumber.setBigInteger(cert
				.getSerialNumber());
		issuerAndSerialNumber.name.setName(cert.getIssuerX500Principal()
				.getName());
		list.get(0).present = true;
		list.get(1).present = false;
	}
}
