/*
 * Does-nothing LdapServletDelegate: each query returns an empty array, search returns null, and
 * every getInstance overload returns this same object without using its arguments.
 */
package com.telvatra.crypto.impl;

import com.telvatra.crypto.api.LdapServletDelegate;

import java.math.BigInteger;
import java.net.MalformedURLException;

import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchControls;

/**
 * No state at all; its methods never reach any LDAP server or servlet, so results are the same for
 * any input.
 */
public class LdapServletDelegateStub implements LdapServletDelegate {
    @Override
    public byte[] extendedOperation(byte[] signedRequest, String id, String url) throws Exception {
        // Returns a zero-length array rather than null, so callers can take its length without a
        // null check.
        return new byte[0];
    }

    /**
     * Unlike the other queries, this returns null, so any code that iterates the enumeration must
     * check for null first.
     */
    public NamingEnumeration search(String dnName, String filter, SearchControls controls, String url) throws Exception {
        return null;
    }

    @Override
    public byte[][] getCertData(String dn, boolean isRoot, String url) throws Exception {
        // An outer array of length zero, meaning no certificates; there are no inner arrays.
        return new byte[0][];
    }

    @Override
    public LdapServletDelegate getInstance(String servletUrl, String type, int connectionTimeout, int retryCount) throws MalformedURLException {
        return this;
    }

    @Override
    public LdapServletDelegate getInstance(String oldUrl, String url,  int servletConnectTimeout, int servletConnectTryCount, boolean getDataFromServlet) throws MalformedURLException {
        return this;
    }

    @Override
    public LdapServletDelegate getInstance(String servletUrl, int connectionTimeout, int retryCount) throws MalformedURLException {
        return this;
    }

    @Override
    public LdapServletDelegate getInstance(String oldUrl, int servletConnectTimeout, int servletConnectTryCount, boolean getDataFromServlet) throws MalformedURLException {
        return this;
    }

    @Override
    public byte[] queryOcsp(byte[] request) throws Exception {
        // The OCSP, PKCS#10, certificate and CRL queries below all answer with empty arrays
        // whatever the request.
        return new byte[0];
    }

    @Override
    public byte[] queryPkcs10(byte[] request) throws Exception {
        return new byte[0];
    }

    @Override
    public byte[] queryCert(String dn, BigInteger sn, boolean rootStorage) throws Exception {
        return new byte[0];
    }

    @Override
    public byte[][] queryCerts(String dn, boolean rootStorage) throws Exception {
        return new byte[0][];
    }

    @Override
    public byte[][] queryCRL(String certexSubject) throws Exception {
        return new byte[0][];
    }
}
