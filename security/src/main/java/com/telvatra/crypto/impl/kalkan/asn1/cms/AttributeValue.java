package com.telvatra.crypto.impl.kalkan.asn1.cms;

import com.telvatra.crypto.impl.kalkan.asn1.ASN1StreamedConverter;

/**
 * AttributeValue
 * <pre>
 *    AttributeValue ::= ANY DEFINED BY attrType
 * </pre>
 */
public class AttributeValue extends ASN1StreamedConverter {
    /**
     * Tag and contents come from parsing or setEncodable.
     */
    public AttributeValue() {
        super();
    }
}
