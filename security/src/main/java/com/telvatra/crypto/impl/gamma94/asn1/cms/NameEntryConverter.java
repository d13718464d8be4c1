/*
 * Chooses how X.509 name attribute values are encoded when a Name is built from a string.
 */
package com.telvatra.crypto.impl.gamma94.asn1.cms;

import kz.gamma.gost94.asn1.DERObject;
import kz.gamma.gost94.asn1.DERObjectIdentifier;
import kz.gamma.gost94.asn1.DERPrintableString;
import kz.gamma.gost94.asn1.x509.X509DefaultEntryConverter;
import kz.gamma.gost94.asn1.x509.X509Name;

public class NameEntryConverter extends X509DefaultEntryConverter {
	@Override
	public DERObject getConvertedValue(DERObjectIdentifier id, String value) {
		// CN string - printability
		if (id.equals(X509Name.CN)) {
			// CN, the citizenship and residence country attributes, C and O are all forced to
			// PrintableString.
			return new DERPrintableString(value);
		}
		
		if (id.equals(X509Name.COUNTRY_OF_CITIZENSHIP)) {
			return new DERPrintableString(value);
		}
		if (id.equals(X509Name.COUNTRY_OF_RESIDENCE)) {
			return new DERPrintableString(value);
		}
		
		if (id.equals(X509Name.C)) {
			return new DERPrintableString(value);
		}
		if (id.equals(X509Name.O)) {
			return new DERPrintableString(value);
		}
		
		// Any other attribute, for example an e-mail address, keeps the default conversion.
		return super.getConvertedValue(id, value);
	}
}
