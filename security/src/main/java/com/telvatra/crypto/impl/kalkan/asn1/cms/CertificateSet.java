/*
 * SET OF CertificateChoice that can be read back as a typed array and filled from X.509
 * certificates.
 */
package com.telvatra.crypto.impl.kalkan.asn1.cms;

import com.telvatra.crypto.asn1.ASN1StreamedSet;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * certificate set object.
 * <pre>
 * CertificateSet ::= SET OF CertificateChoice
 * </pre>
 */

public class CertificateSet extends ASN1StreamedSet {
    public CertificateSet() {
         super(new CertificateChoice(), true);
     }

     /**
      * Builds a new array from list on each call, in list order, so the result reflects any
      * changes made by setCerts.
      */
     public CertificateChoice[] getItems() {
         CertificateChoice res[] = new CertificateChoice[list.size()];
         for (int i=0; i<res.length; i++) {
             SetElement el = list.get(i);
             res[i] = (CertificateChoice) el.encodable;
         }

         return res;
    }

     /**
      * Replaces all members with one choice per certificate, in array order; an empty array leaves
      * the set empty.
      */
     public void setCerts(X509Certificate[] certs) throws CertificateEncodingException {
         list.clear();

         for (X509Certificate cert : certs) {
             CertificateChoice certChoice = new CertificateChoice(cert);
             SetElement el = new SetElement(certChoice);
             list.add(el);
         }
     }
}
