/*
 * Callback type for objects that parse themselves from ASN.1 events; it adds no methods of its
 * own.
 */
package com.telvatra.crypto.asn1;

public interface ASN1StreamedParseable extends ASN1ParseCallback {

}
