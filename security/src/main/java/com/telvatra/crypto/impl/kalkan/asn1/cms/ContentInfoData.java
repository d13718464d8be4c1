/*
 * Models a ContentInfo whose identifier starts as the PKCS data OID and whose content is a Data
 * element under context tag [0]. The public fields alias the two list entries. When the header
 * parse finishes, the content's multiOutputStream is closed.
 */
package com.telvatra.crypto.impl.kalkan.asn1.cms;

import com.telvatra.crypto.asn1.ASN1StreamedSequence;
import com.telvatra.crypto.asn1.ASN1StreamedStruct;
import com.telvatra.crypto.asn1.cms.Data;
import com.telvatra.crypto.impl.kalkan.asn1.DERStreamedObjectIdentifier;

import java.io.IOException;

import kz.gov.pki.kalkan.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * The ContentInfo object.
 *
 * <pre>
 * ContentInfo ::= SEQUENCE {
 * contentType ContentType,
 * content
 * [0] EXPLICIT ANY DEFINED BY contentType }
 * </pre>
 */
public class ContentInfoData extends ASN1StreamedSequence {
    public final DERStreamedObjectIdentifier id;
    public final Data data;

    public ContentInfoData() {
        super(fillList());
        this.id = (DERStreamedObjectIdentifier) list.get(0).encodable;
        this.data = (Data) list.get(1).encodable;
    }

    private static ASN1StreamedStruct.StructElement[] fillList() {
        ASN1StreamedStruct.StructElement res[] = new ASN1StreamedStruct.StructElement[] {
                ASN1StreamedStruct.StructElement.required(new DERStreamedObjectIdentifier(PKCSObjectIdentifiers.data)),
                ASN1StreamedStruct.StructElement.contextSpecific(new Data(), 0)
        };
        return res;
    }

    /**
     * super.headParseFinished runs before the stream is closed, so the parent's handling of the
     * parse comes first.
     */
    protected void headParseFinished() throws IOException {
        super.headParseFinished();
        data.multiOutputStream.close();
    }
}
