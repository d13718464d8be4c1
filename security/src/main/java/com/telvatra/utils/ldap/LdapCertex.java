/*
 * Contract for calls to a directory server named per call by URL: an extended operation on raw
 * bytes, certificate lookup by DN, and a JNDI search.
 */
package com.telvatra.utils.ldap;

import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchControls;

/**
 * Запросы к LDAP-серверу удостоверяющего центра (CertEx).
 */
public interface LdapCertex {

    byte[] extendedOperation(byte[] request, String id, String url) throws Exception;

    byte[][] getCertData(String dn, boolean isRoot, String url) throws Exception;

    NamingEnumeration search(String dnName, String filter, SearchControls controls, String url) throws Exception;
}
