/*
 * A typed algorithm identifier for the signer's signature algorithm; it adds nothing to its base
 * class.
 */
package com.telvatra.crypto.impl.kalkan.asn1.cms;

import com.telvatra.crypto.impl.kalkan.asn1.DERStreamedAlgorithmIdentifier;

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;

public class DigestEncryptionAlgorithmIdentifier extends
		DERStreamedAlgorithmIdentifier {
	public DigestEncryptionAlgorithmIdentifier() {
	}

	public DigestEncryptionAlgorithmIdentifier(DERObjectIdentifier id) {
		super(id);
	}
}
