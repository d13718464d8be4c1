package com.telvatra.crypto.asn1.cms;

/**
 * Enumeration values to discriminate supported naming components of X.509
 * certificate during signing process.
 */

public enum X509NameEnum {
	/**
	 * countryName
	 */
	C,
	/**
	 * o/organizationName
	 */
	O,
	/**
	 * organizationUnitName
	 */
	OU,
	/**
	 * title
	 */
	T,
	/**
	 * commonName
	 */
	CN,
	/**
	 * SN/serialNumber
	 */
	SN,
	/**
	 * street
	 */
	STREET,
	/**
	 * serialNumber
	 */
	SERIALNUMBER,
	/**
	 * L/localityName
	 */
	L,
	/**
	 * ST/stateName
	 */
	ST,
	/**
	 * surname
	 */
	SURNAME,
	/**
	 * GIVENNAME/givenName/Name
	 */
	GIVENNAME

}
