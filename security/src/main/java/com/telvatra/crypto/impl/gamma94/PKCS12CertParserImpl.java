/*
 * Binds the inherited PKCS12 parsing to the GAMMA94 provider through the parent constructor, and
 * adds no methods of its own.
 */
package com.telvatra.crypto.impl.gamma94;

import com.telvatra.crypto.CryptoProvider;
import com.telvatra.crypto.impl.AbstractPKCS12CertParser;
import com.telvatra.log.Logger;

/**
 * Gamma94 PKCS12 тегін өңдеу сервисі
 */
public class PKCS12CertParserImpl extends AbstractPKCS12CertParser {

    private static final Logger LOG = Logger.getLogger(PKCS12CertParserImpl.class);

    public PKCS12CertParserImpl() {
        super(CryptoProvider.GAMMA94);
    }

}
