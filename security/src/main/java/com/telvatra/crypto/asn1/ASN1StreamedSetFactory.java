package com.telvatra.crypto.asn1;

import java.io.IOException;

/**
 *
 * Interface used for creation of new instances for ASN1StreamedSet
 *
 */

public interface ASN1StreamedSetFactory extends ASN1StreamedParseable {
    /**
     * Called by ASN1StreamedSet for each new item, with the element that begins it.
     */
    public ASN1StreamedParseable newInstance(ASN1StreamedSetFactory factory, ASN1StreamedInput.ASN1Element el, ASN1ParseContext context) throws ASN1ParseException, IOException;
}
