/*
 * Models an algorithm identifier as a DER SEQUENCE of an object identifier followed by a NULL
 * element, the NULL built with the extra true flag of StructElement. The identifier lives in the
 * first list entry and is read or replaced through that entry's DERStreamedObjectIdentifier. As a
 * set factory, it produces a fresh instance that carries a copy of its own identifier.
 */
package com.telvatra.crypto.impl.gamma94.asn1;

import com.telvatra.crypto.asn1.ASN1ParseContext;
import com.telvatra.crypto.asn1.ASN1StreamedEncoding;
import com.telvatra.crypto.asn1.ASN1StreamedInput;
import com.telvatra.crypto.asn1.ASN1StreamedNull;
import com.telvatra.crypto.asn1.ASN1StreamedParseable;
import com.telvatra.crypto.asn1.ASN1StreamedSequence;
import com.telvatra.crypto.asn1.ASN1StreamedSetFactory;
import com.telvatra.crypto.asn1.ASN1StreamedStruct;

import java.io.IOException;

import kz.gamma.gost94.asn1.DERObjectIdentifier;

public class DERStreamedAlgorithmIdentifier extends ASN1StreamedSequence implements ASN1StreamedSetFactory {

	public DERStreamedAlgorithmIdentifier(DERObjectIdentifier id) {
		super(ASN1StreamedEncoding.DER, fillList(id));
	}

	/**
	 * Returns null when the identifier element holds no data, because the byte-array conversion
	 * maps null to null.
	 */
	public DERObjectIdentifier getId() throws IOException {
		DERStreamedObjectIdentifier objId = (DERStreamedObjectIdentifier) list.get(0).encodable;
		return (DERObjectIdentifier) objId.getValue();
	}

	public DERStreamedAlgorithmIdentifier() {
		super(ASN1StreamedEncoding.DER, fillList());
	}

	public void setId(DERObjectIdentifier id) {
		DERStreamedObjectIdentifier objId = (DERStreamedObjectIdentifier) list.get(0).encodable;
		objId.setEncodable(id);
	}
	
	private static ASN1StreamedStruct.StructElement[] fillList(DERObjectIdentifier id) {
		ASN1StreamedStruct.StructElement[] res = {
				new ASN1StreamedStruct.StructElement(new DERStreamedObjectIdentifier(id)),
				new ASN1StreamedStruct.StructElement(new ASN1StreamedNull(), true),
				};
		return res;
	}

	private static ASN1StreamedStruct.StructElement[] fillList() {
		ASN1StreamedStruct.StructElement[] res = {
				new ASN1StreamedStruct.StructElement(new DERStreamedObjectIdentifier()),
				new ASN1StreamedStruct.StructElement(new ASN1StreamedNull(), true),
				};
		return res;
	}

	/**
	 * Shares no elements with the factory: only the identifier value is carried over, and an empty
	 * identifier produces a blank instance.
	 */
	protected DERStreamedAlgorithmIdentifier newInstance(DERStreamedAlgorithmIdentifier factory) throws IOException {
		DERObjectIdentifier id = factory.getId();
		if (id != null)
			return new DERStreamedAlgorithmIdentifier(id);
		else
			return new DERStreamedAlgorithmIdentifier();
	}

	@Override
	public ASN1StreamedParseable newInstance(ASN1StreamedSetFactory factory, ASN1StreamedInput.ASN1Element el, ASN1ParseContext context) throws IOException {
		return newInstance(this);
	}
}
