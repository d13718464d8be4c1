/*
 * LDAP helpers for distinguished names and revocation lists: reading the CN, comparing two DNs as
 * parsed names, and collecting the CRL values of one directory entry through the delegate's
 * search.
 */
package com.telvatra.utils.ldap;

import java.util.ArrayList;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import com.telvatra.crypto.api.LdapServletDelegate;
import com.telvatra.utils.exception.CryptoException;
import com.telvatra.utils.exception.CryptoExceptionKeyHolder;

/**
 * Утилиты LDAP: имена и поиск списков отзыва.
 */
public final class LdapUtils {

    /**
     * The ;binary option asks for raw values, and the loop below casts each one to byte[].
     */
    private static final String CRL_ATTRIBUTE = "certificateRevocationList;binary";

    private LdapUtils() {
    }

    /** The value of the CN of the distinguished name, or null. */
    public static String getCN(String dn) {
        try {
            // LdapName lists RDNs from the rightmost one, so when there are several CN parts the
            // last one in the string wins: CN=User,CN=Root gives Root.
            for (Rdn rdn : new LdapName(dn).getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    return String.valueOf(rdn.getValue());
                }
            }
        } catch (InvalidNameException e) {
            // A DN that does not parse gives null, the same result as a DN without a CN.
            return null;
        }
        return null;
    }

    public static boolean isSubjectsEquals(String first, String second) throws InvalidNameException {
        // Parsed names compare without regard to case or extra spaces, so cn=a, c=kz equals
        // CN=A,C=KZ. RDN order still matters, and a malformed name throws.
        return new LdapName(first).equals(new LdapName(second));
    }

    /** The CRLs held by the directory entry dn, asked through the delegate's search. */
    public static List<byte[]> searchCRLInLdap(String dn, String url, LdapServletDelegate delegate) throws CryptoException {
        List<byte[]> result = new ArrayList<byte[]>();
        SearchControls controls = new SearchControls();
        // OBJECT_SCOPE reads only the entry named by dn, not its children, and the filter
        // (objectClass=*) matches any entry.
        controls.setSearchScope(SearchControls.OBJECT_SCOPE);
        controls.setReturningAttributes(new String[] {CRL_ATTRIBUTE});
        try {
            NamingEnumeration<?> answer = delegate.search(dn, "(objectClass=*)", controls, url);
            // A null answer from the delegate is treated as no results.
            while (answer != null && answer.hasMore()) {
                Attribute attribute = ((SearchResult) answer.next()).getAttributes().get(CRL_ATTRIBUTE);
                // A result without the CRL attribute adds nothing, and a multi-valued attribute
                // adds every value in order.
                for (int i = 0; attribute != null && i < attribute.size(); i++) {
                    result.add((byte[]) attribute.get(i));
                }
            }
        } catch (Exception e) {
            // Any failure is wrapped under the LDAP request key with the cause's message,
            // including a naming error or a value that is not byte[].
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_LDAP_REQUEST, e, e.getMessage());
        }
        return result;
    }
}
