/*
 * Supplies the shared PKCS12 certificate parsing from AbstractPKCS12CertParser bound to the KALKAN
 * crypto provider.
 */
package com.telvatra.crypto.impl.kalkan;

import com.telvatra.crypto.CryptoProvider;
import com.telvatra.crypto.impl.AbstractPKCS12CertParser;
import com.telvatra.log.Logger;

public class PKCS12CertParserImpl extends AbstractPKCS12CertParser {

	private static final Logger LOG = Logger.getLogger(PKCS12CertParserImpl.class);

	/**
	 * Instantiates a new PKCS12 cert parser.
	 */
	public PKCS12CertParserImpl() {
		super(CryptoProvider.KALKAN);
	}
}
