/*
 * Holds CMS signed attributes as a SET of Attribute elements, with a typed items array rebuilt
 * after a parse or by prepare. Lookups scan items and compare DER-encoded OIDs to find the
 * message-digest and signing-time attributes. prepare builds a fresh content-type, signing-time
 * and message-digest set, setDigestAttributeValue swaps the digest value, and getDEREncoded
 * serializes the set with DER.
 */
package com.telvatra.crypto.impl.kalkan.asn1.cms;

import com.telvatra.crypto.asn1.ASN1StreamedEncoding;
import com.telvatra.crypto.asn1.ASN1StreamedSet;
import com.telvatra.crypto.asn1.ASN1StreamedTag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import kz.gov.pki.kalkan.asn1.DERObject;
import kz.gov.pki.kalkan.asn1.DEROctetString;
import kz.gov.pki.kalkan.asn1.cms.Time;
import kz.gov.pki.kalkan.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * SignedAttributes object.
 * <pre>
 * SignedAttributes ::= SET OF Attribute
 * </pre>
 */
public class Attributes extends ASN1StreamedSet {
    /**
     * Full DER encodings, including tag and length, compared byte for byte against each
     * attribute's id data.
     */
    private static final byte[] MESSAGE_DIGEST = PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getDEREncoded();
    private static final byte[] SIGNING_TIME = PKCSObjectIdentifiers.pkcs_9_at_signingTime.getDEREncoded();

    private Attribute[] items = null;

    public Attributes() {
        super(ASN1StreamedTag.SET, new Attribute(), true);
    }

    protected void headParseFinished() throws IOException {
        super.headParseFinished();
        items = buildItems();
    }

    private Attribute[] buildItems() {
        Attribute[] res = new Attribute[list.size()];
        for (int i=0; i<res.length; i++) {
            ASN1StreamedSet.SetElement el = list.get(i);
            res[i] = (Attribute)el.encodable;
        }
        return res;
    }

    public Attribute getDigestAttribute() {
        return getAttributeById(MESSAGE_DIGEST);
    }

    public Attribute getSigningTimeAttribute() {
        return getAttributeById(SIGNING_TIME);
    }

    /**
     * Returns the first match, or null when none matches; items must already be built by a parse
     * or by prepare, or the loop meets null.
     */
    private Attribute getAttributeById(byte[] id) {
        for (Attribute attr : items) {
            if (Arrays.equals(id, attr.id.getData())) {
                return attr;
            }
        }
        return null;
    }

    public Attribute[] getAttrs() {
        return items;
    }

    /**
     * Returns null when the attribute is missing; otherwise the attribute needs exactly one value
     * that decodes to an octet string.
     */
    public byte[] getDigestAttributeValue() throws IOException {
        Attribute attr = getDigestAttribute();
        if (attr == null) {
            return null;
        }
        AttributeValue attrVal = attr.getValue();
        return attrVal.getOctetStringValue();
    }

    /**
     * Does nothing when no message-digest attribute is present.
     */
    public void setDigestAttributeValue(byte[] bytes) {
        Attribute attr = getDigestAttribute();
        if (attr != null) {
            attr.setValue(new DEROctetString(bytes));
        }
    }

    public byte[] getDEREncoded() throws IOException {
        ByteArrayOutputStream bis = new ByteArrayOutputStream();
        try {
            ASN1StreamedEncoding encoding = ASN1StreamedEncoding.DER;
            boolean implicit = false;
            // The returned length is not used; getLen runs before write with the same DER encoding
            // and implicit flag.
            getLen(encoding, implicit);
            write(bis, encoding, implicit);
        } finally {
            bis.close();
        }
        return bis.toByteArray();
    }

    /**
     * Discards existing attributes, adds three in this order, and rebuilds items at the end so the
     * lookups see them.
     */
    public void prepare(int digestLength) {
        list.clear();

        Attribute attr;

        // content type
        attr = new Attribute();
        attr.id.setEncodable(PKCSObjectIdentifiers.pkcs_9_at_contentType);
        attr.setValue(PKCSObjectIdentifiers.data);
        list.add(new ASN1StreamedSet.SetElement(attr));

        // signing time
        attr = new Attribute();
        attr.id.setEncodable(PKCSObjectIdentifiers.pkcs_9_at_signingTime);
        attr.setValue(new Time(new Date()));
        list.add(new ASN1StreamedSet.SetElement(attr));

        // message digest
        attr = new Attribute();
        attr.id.setEncodable(PKCSObjectIdentifiers.pkcs_9_at_messageDigest);
        // The value is digestLength bytes, each set to 2, so the attribute has the size a digest
        // of that length gives; for example, digestLength 32 gives a 32-byte octet string.
        // setDigestAttributeValue replaces it later.
        byte[] placeholder = new byte[digestLength];
        Arrays.fill(placeholder, (byte)2);
        attr.setValue(new DEROctetString(placeholder));
        list.add(new ASN1StreamedSet.SetElement(attr));

        items = buildItems();
    }

    /**
     * Null input gives null; otherwise the single value is decoded, cast to DERObject and wrapped
     * in a kalkan Time.
     */
    public static Time convertAttr(Attribute attr) throws IOException {
        if (attr == null) {
            return null;
        }

        DERObject val = (DERObject) attr.getValue().getValue();
        return new Time(val);
    }
}
