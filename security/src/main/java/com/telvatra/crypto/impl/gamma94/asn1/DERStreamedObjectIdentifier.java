/*
 * Converter element for object identifiers, built from a DERObjectIdentifier value or left empty
 * with the OBJECT_IDENTIFIER tag ready for parsing.
 */
package com.telvatra.crypto.impl.gamma94.asn1;

import com.telvatra.crypto.asn1.ASN1StreamedTag;

import kz.gamma.gost94.asn1.DERObjectIdentifier;

public class DERStreamedObjectIdentifier extends ASN1StreamedConverter {

	public DERStreamedObjectIdentifier(DERObjectIdentifier id) {
		super(id);
	}

	public DERStreamedObjectIdentifier() {
		super(ASN1StreamedTag.OBJECT_IDENTIFIER);
	}
}
