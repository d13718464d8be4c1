/*
 * Wraps a Kalkan ASN.1 certificate policies sequence as an array of PolicyInformation, one per
 * sequence element and in the same order.
 */
package com.telvatra.crypto.impl.kalkan.asn1;

import kz.gov.pki.kalkan.asn1.ASN1Sequence;
import kz.gov.pki.kalkan.asn1.x509.PolicyInformation;

/**
 * Расширение CertificatePolicies (RFC 5280): последовательность PolicyInformation.
 */
public class CertificatePolicies {

    private final PolicyInformation[] policyInformation;

    private CertificatePolicies(ASN1Sequence seq) {
        policyInformation = new PolicyInformation[seq.size()];
        for (int i = 0; i < seq.size(); i++) {
            policyInformation[i] = PolicyInformation.getInstance(seq.getObjectAt(i));
        }
    }

    /**
     * Returns an existing wrapper unchanged and wraps a sequence; any other object, null included,
     * throws IllegalArgumentException naming the class or null.
     */
    public static CertificatePolicies getInstance(Object obj) {
        if (obj instanceof CertificatePolicies) {
            return (CertificatePolicies) obj;
        }
        if (obj instanceof ASN1Sequence) {
            return new CertificatePolicies((ASN1Sequence) obj);
        }
        throw new IllegalArgumentException("Unknown object in CertificatePolicies: " + (obj == null ? null : obj.getClass().getName()));
    }

    public PolicyInformation[] getPolicyInformation() {
        // Shallow copy: callers may alter the array without affecting this object, but the
        // elements are shared.
        return policyInformation.clone();
    }
}
