/*
 * A SEQUENCE of a content type identifier preset to the PKCS data type and a Data element under
 * context-specific tag 0.
 */
package com.telvatra.crypto.impl.gamma94.asn1.cms;

import com.telvatra.crypto.asn1.ASN1StreamedSequence;
import com.telvatra.crypto.asn1.ASN1StreamedStruct;
import com.telvatra.crypto.asn1.cms.Data;
import com.telvatra.crypto.impl.gamma94.asn1.DERStreamedObjectIdentifier;

import java.io.IOException;

import kz.gamma.gost94.asn1.pkcs.PKCSObjectIdentifiers;

public class ContentInfoData extends ASN1StreamedSequence {

	public final DERStreamedObjectIdentifier id;
	public final Data data;

	public ContentInfoData() {
		super(fillList());
		id = (DERStreamedObjectIdentifier) list.get(0).encodable;
		data = (Data) list.get(1).encodable;
	}

	private static ASN1StreamedStruct.StructElement[] fillList() {
		ASN1StreamedStruct.StructElement[] res = {
				ASN1StreamedStruct.StructElement.required(new DERStreamedObjectIdentifier(PKCSObjectIdentifiers.data)),
				ASN1StreamedStruct.StructElement.contextSpecific(new Data(), 0),
				};
		return res;
	}
	
	@Override
	protected void headParseFinished() throws IOException {
		super.headParseFinished();
	    // Once the parent's head parse is done, the Data element's multiOutputStream is closed, so
	    // nothing may write to it afterwards.
	    data.multiOutputStream.close();
	}
}
