/*
 * Holds attributes as a SET of Attribute elements, filled either by parsing or by prepare. Both
 * paths end by snapshotting the list into items. Every lookup scans that snapshot and compares
 * each attribute's identifier bytes with a stored DER encoding. prepare reserves a message digest
 * value of a requested length, which setDigestAttributeValue can later replace.
 */
package com.telvatra.crypto.impl.gamma94.asn1.cms;

import com.telvatra.crypto.asn1.ASN1StreamedEncoding;
import com.telvatra.crypto.asn1.ASN1StreamedSet;
import com.telvatra.crypto.asn1.ASN1StreamedTag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import kz.gamma.gost94.asn1.DERObject;
import kz.gamma.gost94.asn1.DEROctetString;
import kz.gamma.gost94.asn1.cms.Time;
import kz.gamma.gost94.asn1.pkcs.PKCSObjectIdentifiers;

public class Attributes extends ASN1StreamedSet {
	
	/**
	 * Complete DER encodings of the two identifiers, tag and length included, because an
	 * identifier element's getData is compared against them whole.
	 */
	private final static byte[] MESSAGE_DIGEST = PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getDEREncoded();
	private final static byte[] SIGNING_TIME = PKCSObjectIdentifiers.pkcs_9_at_signingTime.getDEREncoded();

	private Attribute[] items = null;

	public Attributes() {
		super(ASN1StreamedTag.SET, new Attribute(), true);
	}

    @Override
    protected void headParseFinished() throws IOException {
        super.headParseFinished();
        items = buildItems();
	}

	private Attribute[] buildItems() {
        Attribute[] res = new Attribute[list.size()];
        for (int i = 0; i < res.length; i++) {
            SetElement el = list.get(i);
            res[i] = ((Attribute) el.encodable);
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
	 * Returns the first attribute whose identifier matches, or null when none does.
	 */
	private Attribute getAttributeById(final byte[] id) {
		for (Attribute attr : items) {
			if (Arrays.equals(id, attr.id.getData()))
				return attr;
		}
		return null;
	}

	public Attribute[] getAttrs() {
		return items;
	}

	/**
	 * Null when the attribute is missing; throws when the attribute has other than one value or
	 * that value is not an octet string.
	 */
	public byte[] getDigestAttributeValue() throws IOException {
		Attribute attr = getDigestAttribute();
		if (attr == null)
			return null;
		AttributeValue attrVal = attr.getValue();
		return attrVal.getOctetStringValue();
	}

	public void setDigestAttributeValue(final byte[] bytes) {
		Attribute attr = getDigestAttribute();
		if (attr != null) {
			attr.setValue(new DEROctetString(bytes));
		}
	}

	public byte[] getDEREncoded() throws IOException {
		ByteArrayOutputStream bis = new ByteArrayOutputStream();
		try {
			ASN1StreamedEncoding encoding = ASN1StreamedEncoding.DER;
			getLen(encoding, false);
			write(bis, encoding, false);
		} finally {
			bis.close();
		}
		return bis.toByteArray();
	}

	/**
	 * Replaces any current contents with three attributes in a fixed order: content type set to
	 * data, signing time set to the current clock, and message digest.
	 */
	public void prepare(final int digestLength) {
		list.clear();

		Attribute attr = new Attribute();
		attr.id.setEncodable(PKCSObjectIdentifiers.pkcs_9_at_contentType);
		attr.setValue(PKCSObjectIdentifiers.data);
		list.add(new SetElement(attr));

		attr = new Attribute();
		attr.id.setEncodable(PKCSObjectIdentifiers.pkcs_9_at_signingTime);
		Time signingTime = new Time(new Date());
		attr.setValue(signingTime);
		list.add(new SetElement(attr));

		attr = new Attribute();
		attr.id.setEncodable(PKCSObjectIdentifiers.pkcs_9_at_messageDigest);
        // For digestLength 32 the digest value is a 32-byte octet string of 0x02 bytes, the same
        // size as a digest of that length.
        final byte[] placeholder = new byte[digestLength];
        Arrays.fill(placeholder, (byte) 2);
		attr.setValue(new DEROctetString(placeholder));
		list.add(new SetElement(attr));

		// Refreshing the snapshot lets getDigestAttribute find the new entries.
		items = buildItems();
	}

    /**
     * A null attribute gives null; otherwise its single value is decoded and handed to Time as a
     * DERObject.
     */
    public static Time convertAttr(Attribute attr) throws IOException {
        if (attr == null)
        	return null;
    	DERObject val = (DERObject) attr.getValue().getValue();
		return new Time(val);
    }
}
