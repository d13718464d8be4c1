/*
 * A typed algorithm identifier for SignedData digest algorithms; it serves as the element template
 * of DigestAlgorithmIdentifiers.
 */
package com.telvatra.crypto.impl.kalkan.asn1.cms;

import com.telvatra.crypto.impl.kalkan.asn1.DERStreamedAlgorithmIdentifier;

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;

public class DigestAlgorithmIdentifier extends DERStreamedAlgorithmIdentifier {
	public DigestAlgorithmIdentifier() {
	}

	public DigestAlgorithmIdentifier(DERObjectIdentifier id) {
		super(id);
	}
}
