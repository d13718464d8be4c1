/*
 * Encodes the values of CN, country of citizenship, country of residence, C and O as
 * PrintableString. Every other attribute is left to the default converter.
 */
package com.telvatra.crypto.impl.kalkan.asn1.cms;

import kz.gov.pki.kalkan.asn1.DERObject;
import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;
import kz.gov.pki.kalkan.asn1.DERPrintableString;
import kz.gov.pki.kalkan.asn1.x509.X509DefaultEntryConverter;
import kz.gov.pki.kalkan.asn1.x509.X509Name;

public class NameEntryConverter extends X509DefaultEntryConverter {
	/**
	 * Each listed OID gets a PrintableString built from the value as given, without checking its
	 * characters.
	 */
	@Override
	public DERObject getConvertedValue(DERObjectIdentifier id, String value) {
		if (id.equals(X509Name.CN))
			return new DERPrintableString(value);
		else if (id.equals(X509Name.COUNTRY_OF_CITIZENSHIP))
			return new DERPrintableString(value);
		else if (id.equals(X509Name.COUNTRY_OF_RESIDENCE))
			return new DERPrintableString(value);
		else if (id.equals(X509Name.C))
			return new DERPrintableString(value);
		else if (id.equals(X509Name.O))
			return new DERPrintableString(value);
		else
			return super.getConvertedValue(id, value);
	}
}
