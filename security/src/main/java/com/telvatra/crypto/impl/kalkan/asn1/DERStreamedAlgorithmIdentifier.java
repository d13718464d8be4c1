/*
 * Models an AlgorithmIdentifier as a DER sequence of an object identifier followed by a NULL
 * element, both created fresh for each instance. The identifier is read and written through the
 * first list entry. As a set factory, the class produces new instances copied from this one's
 * identifier.
 */
package com.telvatra.crypto.impl.kalkan.asn1;

import com.telvatra.crypto.asn1.ASN1ParseContext;
import com.telvatra.crypto.asn1.ASN1StreamedEncoding;
import com.telvatra.crypto.asn1.ASN1StreamedInput;
import com.telvatra.crypto.asn1.ASN1StreamedNull;
import com.telvatra.crypto.asn1.ASN1StreamedParseable;
import com.telvatra.crypto.asn1.ASN1StreamedSequence;
import com.telvatra.crypto.asn1.ASN1StreamedSetFactory;
import com.telvatra.crypto.asn1.ASN1StreamedStruct;

import java.io.IOException;

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;

/**
 * The AlgorithmIdentifier object.
 * <pre>
 *     AlgorithmIdentifier ::= SEQUENCE {
 *         OBJECT IDENTIFIER,
 *         NULL
 *     }
 * </pre>
 */
public class DERStreamedAlgorithmIdentifier extends ASN1StreamedSequence implements ASN1StreamedSetFactory {
    public DERStreamedAlgorithmIdentifier(DERObjectIdentifier id) {
        super(ASN1StreamedEncoding.DER, fillList(id));
    }

    /**
     * Returns whatever the first element decodes to, or null when that element holds no data.
     */
    public DERObjectIdentifier getId() throws IOException {
        DERStreamedObjectIdentifier objId = (DERStreamedObjectIdentifier) list.get(0).encodable;
        return (DERObjectIdentifier) objId.getValue();
    }

    public DERStreamedAlgorithmIdentifier() {
        super(ASN1StreamedEncoding.DER, fillList());
    }

    /**
     * Changes the existing first element in place instead of replacing the list entry.
     */
    public void setId(DERObjectIdentifier id) {
        DERStreamedObjectIdentifier objId = (DERStreamedObjectIdentifier) list.get(0).encodable;
        objId.setEncodable(id);
    }

    /**
     * Element order matters: getId and setId read index 0 as the identifier, so the NULL element
     * must stay second.
     */
    private static ASN1StreamedStruct.StructElement[] fillList(DERObjectIdentifier id) {
        ASN1StreamedStruct.StructElement res[] = new ASN1StreamedStruct.StructElement[] {
                new ASN1StreamedStruct.StructElement(new DERStreamedObjectIdentifier(id)),
                new ASN1StreamedStruct.StructElement(new ASN1StreamedNull(), true)
        };
        return res;
    }

    private static ASN1StreamedStruct.StructElement[] fillList() {
        ASN1StreamedStruct.StructElement res[] = new ASN1StreamedStruct.StructElement[] {
                new ASN1StreamedStruct.StructElement(new DERStreamedObjectIdentifier()),
                new ASN1StreamedStruct.StructElement(new ASN1StreamedNull(), true)
        };
        return res;
    }

    /**
     * Copies only the identifier, and the copy is empty when there is no identifier. For example,
     * a factory holding a parsed OID yields a new instance built around that same OID object.
     */
    protected DERStreamedAlgorithmIdentifier newInstance(DERStreamedAlgorithmIdentifier factory) throws IOException {
        DERObjectIdentifier id = factory.getId();
        if (id != null) {
            return new DERStreamedAlgorithmIdentifier(id);
        }
        else {
            return new DERStreamedAlgorithmIdentifier();
        }
    }

    /**
     * Ignores the factory and element arguments and copies this instance instead.
     */
    @Override
    public ASN1StreamedParseable newInstance(ASN1StreamedSetFactory factory, ASN1StreamedInput.ASN1Element el, ASN1ParseContext context) throws IOException {
        return newInstance(this);
    }
}
