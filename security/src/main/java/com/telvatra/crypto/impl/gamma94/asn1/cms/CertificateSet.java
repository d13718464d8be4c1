/*
 * A SET of CertificateChoice elements, filled from X509Certificate objects or by parsing.
 */
package com.telvatra.crypto.impl.gamma94.asn1.cms;

import com.telvatra.crypto.asn1.ASN1StreamedSet;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * Лист сертификатов.
 * 
 */
public class CertificateSet extends ASN1StreamedSet {

	public CertificateSet() {
		super(new CertificateChoice(), true);
	}

	public CertificateChoice[] getItems() {
        // Builds a new array from the current list on each call.
        CertificateChoice[] res = new CertificateChoice[list.size()];
        for (int i = 0; i < res.length; i++) {
            SetElement el = list.get(i);
            res[i] = ((CertificateChoice) el.encodable);
        }
        return res;
	}

	public void setCerts(X509Certificate[] certs) throws CertificateEncodingException {
		// Old entries are dropped and each certificate gets its own CertificateChoice; an empty
		// array leaves the set empty.
		list.clear();
		for (X509Certificate cert : certs) {
			CertificateChoice certChoice = new CertificateChoice(cert);
			SetElement el = new SetElement(certChoice);//каждый куда-то ссылается и имеет собственное состояние
			list.add(el);
		}
	}
}
