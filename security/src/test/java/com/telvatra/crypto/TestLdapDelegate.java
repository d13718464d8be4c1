package com.telvatra.crypto;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import com.telvatra.crypto.impl.LdapServletDelegateStub;

/**
 * The LDAP delegate a test hands in: it answers CRL and certificate queries from what the test put.
 */
public class TestLdapDelegate extends LdapServletDelegateStub {

    public static final Map<String, byte[][]> CRLS = new HashMap<String, byte[][]>();

    public static final Map<BigInteger, byte[]> CERTS = new HashMap<BigInteger, byte[]>();

    @Override
    public byte[][] queryCRL(String crlDn) throws Exception {
        return CRLS.get(crlDn);
    }

    @Override
    public byte[] queryCert(String serialNumber, BigInteger value, boolean isDelta) throws Exception {
        return CERTS.get(value);
    }
}
