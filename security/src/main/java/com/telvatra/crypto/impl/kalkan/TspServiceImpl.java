/*
 * Sets up the shared timestamp service for the KALKAN provider with one fixed hash algorithm
 * identifier.
 */
package com.telvatra.crypto.impl.kalkan;

import com.telvatra.crypto.CryptoProvider;
import com.telvatra.crypto.impl.AbstractTspService;

public class TspServiceImpl extends AbstractTspService {

	public TspServiceImpl() {
		// GOST 34.311 under the CryptoPro identifier
		super(CryptoProvider.KALKAN, "1.2.643.2.2.9");
	}

}
