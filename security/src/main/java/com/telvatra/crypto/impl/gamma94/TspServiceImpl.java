/*
 * Configures the inherited AbstractTspService for the GAMMA94 provider and passes the OID string
 * of gostR3411 as the second constructor argument.
 */
package com.telvatra.crypto.impl.gamma94;

import com.telvatra.crypto.CryptoProvider;
import com.telvatra.crypto.impl.AbstractTspService;

import kz.gamma.gost94.asn1.cryptopro.GammaObjectIndentifiers;

public class TspServiceImpl extends AbstractTspService {

	public TspServiceImpl() {
		super(CryptoProvider.GAMMA94, GammaObjectIndentifiers.gostR3411.getId());
	}

}
