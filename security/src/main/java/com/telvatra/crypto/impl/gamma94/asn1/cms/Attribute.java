/*
 * Represents an attribute as a DER SEQUENCE of a required object identifier and a required set of
 * values. The id and values fields point at the same objects held in the element list, so changes
 * made through them alter what is encoded. The value accessors assume exactly one value in the
 * set.
 */
package com.telvatra.crypto.impl.gamma94.asn1.cms;

import com.telvatra.crypto.asn1.ASN1ParseContext;
import com.telvatra.crypto.asn1.ASN1ParseException;
import com.telvatra.crypto.asn1.ASN1StreamedEncoding;
import com.telvatra.crypto.asn1.ASN1StreamedInput;
import com.telvatra.crypto.asn1.ASN1StreamedSequence;
import com.telvatra.crypto.asn1.ASN1StreamedStruct;
import com.telvatra.crypto.impl.gamma94.asn1.DERStreamedObjectIdentifier;

import java.io.IOException;

import kz.gamma.gost94.asn1.ASN1Encodable;

public class Attribute extends ASN1StreamedSequence {

	public final DERStreamedObjectIdentifier id;
	public final AttributeValues values;

	public Attribute() {
		super(ASN1StreamedEncoding.DER, fillList());
		id = (DERStreamedObjectIdentifier) list.get(0).encodable;
		values = (AttributeValues) list.get(1).encodable;
	}

	private static StructElement[] fillList() {
		StructElement[] res = {
				StructElement.required(new DERStreamedObjectIdentifier()),
				StructElement.required(new AttributeValues()),
				};
		return res;
	}

	/**
	 * Left empty, so no child state is copied from a reference structure.
	 */
	@Override
	protected void copyChildren(ASN1StreamedStruct ref,
			ASN1StreamedInput.ASN1Element el,
			ASN1ParseContext context) throws ASN1ParseException {
	}

	public AttributeValue getValue() throws IOException {
		AttributeValue[] arr = values.getItems();
		// Zero values and several values both raise ASN1ParseException.
		if (arr.length != 1)
			throw new ASN1ParseException("number of items is not equal to 1");
		return arr[0];
	}

	public void setValue(ASN1Encodable encodable) {
		// A fresh AttributeValue replaces every current item of the set.
		AttributeValue value = new AttributeValue();
		value.setEncodable(encodable);
		values.setItem(value);
	}
}
