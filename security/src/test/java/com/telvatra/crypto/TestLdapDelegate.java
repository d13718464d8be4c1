/*
 * Answers the library's LDAP delegate calls from static fields that the tests fill: CRLs by DN,
 * certificates by serial number, an OCSP responder and a PKCS#10 issuer. The fields are static, so
 * every instance and every test class shares them, and a test has to set what it needs before the
 * call that reads it. Both OCSP paths go to the same responder.
 */
package com.telvatra.crypto;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.naming.NamingEnumeration;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.security.auth.x500.X500Principal;

import com.telvatra.crypto.impl.LdapServletDelegateStub;

import stub.ocsp.OcspResponder;

/**
 * The LDAP delegate a test hands in: it answers CRL and certificate queries from what the test put.
 */
public class TestLdapDelegate extends LdapServletDelegateStub {

    /**
     * Maps a DN string to its DER-encoded CRLs; queryCRL returns null for a DN that was never put,
     * while search returns an empty attribute.
     */
    public static final Map<String, byte[][]> CRLS = new HashMap<String, byte[][]>();

    /**
     * Maps a serial number to a DER-encoded certificate; getCertData and queryCert both read from
     * here.
     */
    public static final Map<BigInteger, byte[]> CERTS = new HashMap<BigInteger, byte[]>();

    /**
     * Used by both queryOcsp and extendedOperation; calling either one while this is null throws
     * NullPointerException.
     */
    public static OcspResponder ocsp;

    /** Issues a certificate for a PKCS#10 request wrapped in PKCS#7. */
    public static Function<byte[], byte[]> issuer;

    @Override
    public byte[] queryPkcs10(byte[] request) throws Exception {
        // Throws NullPointerException if no issuer has been set.
        return issuer.apply(request);
    }

    /** The certificates put in CERTS whose subject is dn. */
    @Override
    public byte[][] getCertData(String dn, boolean isRoot, String url) throws Exception {
        List<byte[]> result = new ArrayList<byte[]>();
        for (byte[] cert : CERTS.values()) {
            // isRoot and url are ignored; every stored certificate is parsed with the "KALKAN"
            // provider, and X500Principal.equals compares canonical forms, so differences in
            // spacing or letter case in dn still match.
            if (TestPki.read(cert, "KALKAN").getSubjectX500Principal().equals(new X500Principal(dn))) {
                result.add(cert);
            }
        }
        // Gives an empty array rather than null when nothing matches.
        return result.toArray(new byte[0][]);
    }

    @Override
    public byte[] queryOcsp(byte[] request) throws Exception {
        return ocsp.answer(request);
    }

    @Override
    public byte[] extendedOperation(byte[] request, String id, String url) throws Exception {
        return ocsp.answer(request);
    }

    @Override
    public byte[][] queryCRL(String crlDn) throws Exception {
        return CRLS.get(crlDn);
    }

    /** The directory entry dnName with the CRLs put for it as its certificateRevocationList;binary values. */
    @Override
    public NamingEnumeration search(String dnName, String filter, SearchControls controls, String url) throws Exception {
        // The attribute is returned even when no CRLs are stored, with zero values in that case.
        BasicAttribute crls = new BasicAttribute("certificateRevocationList;binary");
        for (byte[] crl : CRLS.getOrDefault(dnName, new byte[0][])) {
            crls.add(crl);
        }
        // Passing true makes the attribute ids case-insensitive.
        BasicAttributes attributes = new BasicAttributes(true);
        attributes.put(crls);
        // filter, controls and url are ignored; the result is always a single entry named dnName
        // with no bound object.
        return new NamingEnumerationOf(List.of(new SearchResult(dnName, null, attributes)));
    }

    /** A naming enumeration over a list. */
    static final class NamingEnumerationOf implements NamingEnumeration<SearchResult> {
        /**
         * A single-pass iterator, so the enumeration cannot be restarted.
         */
        private final Iterator<SearchResult> items;

        NamingEnumerationOf(List<SearchResult> items) {
            this.items = items.iterator();
        }

        @Override
        public SearchResult next() {
            return items.next();
        }

        @Override
        public boolean hasMore() {
            return items.hasNext();
        }

        @Override
        public boolean hasMoreElements() {
            return items.hasNext();
        }

        @Override
        public SearchResult nextElement() {
            return items.next();
        }

        @Override
        public void close() {
        }
    }

    @Override
    public byte[] queryCert(String dn, BigInteger serialNumber, boolean isDelta) throws Exception {
        // dn and isDelta are ignored; the serial number alone selects the certificate, and the
        // result is null if none was put for it.
        return CERTS.get(serialNumber);
    }
}
