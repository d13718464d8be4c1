package com.telvatra.crypto.impl.gamma94.asn1.cms;

import com.telvatra.crypto.impl.gamma94.asn1.DERStreamedAlgorithmIdentifier;

import kz.gamma.gost94.asn1.DERObjectIdentifier;

/**
 * SEQUENCE {
 * 		algorithm OBJECT IDENTIFIER,
 * 		parameters ANY DEFINED BY algorithm OPTIONAL }
 */
public class DigestEncryptionAlgorithmIdentifier extends DERStreamedAlgorithmIdentifier {

	/**
	 * Empty form, used when the algorithm identifier is filled in by parsing.
	 */
	public DigestEncryptionAlgorithmIdentifier() {
	}
	
	public DigestEncryptionAlgorithmIdentifier(DERObjectIdentifier id) {
		super(id);
	}

}
