/*
 * SET OF AttributeValue whose parsed members are copied into a typed array when the set's parse
 * finishes; setItem replaces the members with a single value.
 */
package com.telvatra.crypto.impl.kalkan.asn1.cms;

import com.telvatra.crypto.asn1.ASN1StreamedSet;

import java.io.IOException;

/**
 * AttributeValues
 * <pre>
 *    AttributeValues ::= SET OF AttributeValue
 *
 *    AttributeValue ::= ANY DEFINED BY attrType
 * </pre>
 */
public class AttributeValues extends ASN1StreamedSet {
    /**
     * Null until headParseFinished runs; setItem changes list but not this array.
     */
    private AttributeValue[] items = null;

    public AttributeValues() {
        super(new AttributeValue(), false);
    }

    protected void headParseFinished() throws IOException {
        super.headParseFinished();
        items = buildItems();
    }

    /**
     * Casts each list entry to AttributeValue and keeps list order.
     */
    public AttributeValue[] buildItems() {
        AttributeValue[] res = new AttributeValue[list.size()];
        for (int i=0; i<res.length; i++) {
            ASN1StreamedSet.SetElement el = list.get(i);
            res[i] = (AttributeValue)el.encodable;
        }
        return res;
    }

    public AttributeValue[] getItems() {
        return items;
    }

    public void setItem(AttributeValue item) {
        list.clear();
        list.add(new SetElement(item));
    }
}
