/*
 * Represents one CMS attribute as a DER sequence of a required identifier and a required set of
 * values. The public id and values fields point at the same objects held in the sequence list, so
 * changes made through them change what the sequence holds.
 */
package com.telvatra.crypto.impl.kalkan.asn1.cms;

import com.telvatra.crypto.asn1.ASN1ParseContext;
import com.telvatra.crypto.asn1.ASN1ParseException;
import com.telvatra.crypto.asn1.ASN1StreamedEncoding;
import com.telvatra.crypto.asn1.ASN1StreamedInput;
import com.telvatra.crypto.asn1.ASN1StreamedSequence;
import com.telvatra.crypto.asn1.ASN1StreamedStruct;
import com.telvatra.crypto.impl.kalkan.asn1.DERStreamedObjectIdentifier;

import java.io.IOException;

import kz.gov.pki.kalkan.asn1.ASN1Encodable;

/**
 * PKCS#9 Attribute object.
 * <pre>
 *    Attribute ::= SEQUENCE {
 *      attrType OBJECT IDENTIFIER,
 *      attrValues SET OF AttributeValue
 *    }
 *
 *    AttributeValue ::= ANY DEFINED BY attrType
 * </pre>
 */
public class Attribute extends ASN1StreamedSequence {
    public final DERStreamedObjectIdentifier id;
    public final AttributeValues values;

    public Attribute() {
        super(ASN1StreamedEncoding.DER, fillList());

        id = (DERStreamedObjectIdentifier) list.get(0).encodable;
        values = (AttributeValues) list.get(1).encodable;
    }

    private static ASN1StreamedStruct.StructElement[] fillList() {
        ASN1StreamedStruct.StructElement res[] = new ASN1StreamedStruct.StructElement[] {
                ASN1StreamedStruct.StructElement.required(new DERStreamedObjectIdentifier()),
                ASN1StreamedStruct.StructElement.required(new AttributeValues())
        };
        return res;
    }

    protected void copyChildren(ASN1StreamedStruct ref, ASN1StreamedInput.ASN1Element el, ASN1ParseContext context) throws ASN1ParseException {

    }

    /**
     * Accepts exactly one value, and zero or several values throw ASN1ParseException. The array
     * comes from values.getItems, which is filled when a parse of the set finishes.
     */
    public AttributeValue getValue() throws IOException {
        AttributeValue arr[] = values.getItems();
        if (arr.length != 1) {
            throw new ASN1ParseException("number of items is not equal to 1");
        }

        return arr[0];
    }

    /**
     * Wraps encodable in a new AttributeValue and makes it the only member of the set, dropping
     * any earlier values.
     */
    public void setValue(ASN1Encodable encodable) {
        AttributeValue value = new AttributeValue();
        value.setEncodable(encodable);
        values.setItem(value);
    }
}
