package com.telvatra.crypto.asn1.cms;

import com.telvatra.crypto.asn1.DERStreamedInteger;

/**
 * CertificateSerialNumber ::= INTEGER Check RFC 5652 section 5.1 for details.
 */
public class CertificateSerialNumber extends DERStreamedInteger {
}
