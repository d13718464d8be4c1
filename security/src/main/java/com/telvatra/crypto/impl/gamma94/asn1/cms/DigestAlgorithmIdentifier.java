package com.telvatra.crypto.impl.gamma94.asn1.cms;

import com.telvatra.crypto.impl.gamma94.asn1.DERStreamedAlgorithmIdentifier;

import kz.gamma.gost94.asn1.DERObjectIdentifier;

/**
 * SEQUENCE {
 * 		algorithm OBJECT IDENTIFIER,
 * 		parameters ANY DEFINED BY algorithm OPTIONAL }
 */
public class DigestAlgorithmIdentifier extends DERStreamedAlgorithmIdentifier {

	/**
	 * Empty form, used as the element template when parsing a SET OF digest algorithms.
	 */
	public DigestAlgorithmIdentifier() {
	}
	
	public DigestAlgorithmIdentifier(DERObjectIdentifier id) {
		super(id);
	}

}
