/*
 * A CHOICE among a plain certificate and two alternatives kept as raw SEQUENCE primitives under
 * context-specific tags 0 and 1. All three entries are optional, and the present flag of each list
 * entry records which one is in use. The public fields alias the list entries, so their state is
 * what gets encoded.
 */
package com.telvatra.crypto.impl.gamma94.asn1.cms;

import com.telvatra.crypto.asn1.ASN1ParseContext;
import com.telvatra.crypto.asn1.ASN1ParseException;
import com.telvatra.crypto.asn1.ASN1StreamedChoice;
import com.telvatra.crypto.asn1.ASN1StreamedInput;
import com.telvatra.crypto.asn1.ASN1StreamedPrimitive;
import com.telvatra.crypto.asn1.ASN1StreamedStruct;
import com.telvatra.crypto.asn1.ASN1StreamedTag;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public class CertificateChoice extends ASN1StreamedChoice {
	
	public final Certificate certificate;
	public final ASN1StreamedPrimitive extendedCertificate;
	public final ASN1StreamedPrimitive attributeCertificate;
	
	public CertificateChoice() {
		super(fillList());
		certificate = (Certificate) list.get(0).encodable;
		extendedCertificate = (ASN1StreamedPrimitive) list.get(1).encodable;
		attributeCertificate = (ASN1StreamedPrimitive) list.get(2).encodable;
	}

	public CertificateChoice(X509Certificate cert) throws CertificateEncodingException {
		this();
		setCertificate(cert);
	}

	private void setCertificate(X509Certificate cert) throws CertificateEncodingException {
		// Marks the plain certificate as the chosen alternative and clears the other two, so
		// getCertificate returns it.
		list.get(0).present = true;
    	list.get(1).present = false;
    	list.get(2).present = false;
		certificate.setCertificate(cert);
	}

	private static StructElement[] fillList() {
		StructElement[] res = {
			StructElement.optional(new Certificate()),
			StructElement.optionalContextSpecific(new ASN1StreamedPrimitive(ASN1StreamedTag.SEQUENCE, true), 0),
			StructElement.optionalContextSpecific(new ASN1StreamedPrimitive(ASN1StreamedTag.SEQUENCE, true), 1)};
		return res;
	}

	/**
	 * Null whenever the plain certificate alternative is not marked present.
	 */
	public Certificate getCertificate() {
		if (list.get(0).present)
			return certificate;
		else
			return null;
	}

	@Override
	protected void copyChildren(ASN1StreamedStruct ref, ASN1StreamedInput.ASN1Element el,
			ASN1ParseContext context) throws ASN1ParseException {
	}
}
