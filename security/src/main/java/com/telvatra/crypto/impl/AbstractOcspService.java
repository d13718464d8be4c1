/*
 * Base for OCSP services; it keeps the CryptoService that AbstractCryptoService's constructor
 * injects through setService, for subclasses to use.
 */
package com.telvatra.crypto.impl;

import com.telvatra.crypto.api.CryptoService;
import com.telvatra.crypto.api.OcspService;

public abstract class AbstractOcspService implements OcspService {

    protected CryptoService service;

    public static final String OCSP_REQUESTOR_NAME= "SonoWeb";


    public
    void setService(CryptoService service) {
        this.service = service;
    }

}
