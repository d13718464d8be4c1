package com.telvatra.crypto.asn1;

/**
 * UNDEFINED defers to the encoding that the caller passes in.
 */
public enum ASN1StreamedEncoding {
	/**
	 * Encoding type not defined - means did not parsed yet or constructed manually.
	 * Contained objects and this object could have different encoding type
	 */
	UNDEFINED,
	/**
	 * BER encoding - with padding characters
	 */
	BER,
	/**
	 * DER encoding
	 */
	DER
}
