/*
 * A set of AttributeValue elements whose items array is a snapshot of the element list, taken when
 * the head parse finishes.
 */
package com.telvatra.crypto.impl.gamma94.asn1.cms;

import com.telvatra.crypto.asn1.ASN1StreamedSet;

import java.io.IOException;

public class AttributeValues extends ASN1StreamedSet {
	
	private AttributeValue[] items = null;

	public AttributeValues() {
		super(new AttributeValue(), false);
	}

    @Override
    protected void headParseFinished() throws IOException {
        super.headParseFinished();
        items = buildItems();
	}

	public AttributeValue[] buildItems() {
        AttributeValue[] res = new AttributeValue[list.size()];
        for (int i = 0; i < res.length; i++) {
            SetElement el = list.get(i);
            res[i] = ((AttributeValue) el.encodable);
        }
        return res;
	}

	public AttributeValue[] getItems() {
		return items;
	}

	public void setItem(AttributeValue item) {
		// Clearing first means exactly one item remains; items is not rebuilt here, so getItems
		// still returns the last snapshot.
		list.clear();
		list.add(new SetElement(item));
	}
}
