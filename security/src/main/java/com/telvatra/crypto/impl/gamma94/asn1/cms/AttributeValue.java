package com.telvatra.crypto.impl.gamma94.asn1.cms;

import com.telvatra.crypto.impl.gamma94.asn1.ASN1StreamedConverter;

/**
 * Обертка для любого ASN1Encodable, значение атрибута.
 *
 */
public class AttributeValue extends ASN1StreamedConverter {
}
