/*
 * Content as an OCTET STRING under BER, whose source and target are swapped for the multiplexing
 * streams so that extra output streams can be attached through the public multiOutputStream field.
 */
package com.telvatra.crypto.asn1.cms;

import com.telvatra.crypto.asn1.ASN1StreamedEncoding;
import com.telvatra.crypto.asn1.ASN1StreamedPrimitive;
import com.telvatra.crypto.asn1.ASN1StreamedTag;
import com.telvatra.crypto.asn1.MultiInputStream;
import com.telvatra.crypto.asn1.MultiOutputStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Data container to handle chunked data processing.
 */
public class Data extends ASN1StreamedPrimitive {
    public MultiOutputStream multiOutputStream = null;
    public MultiInputStream multiInputStream = null;

    public Data() {
        super(ASN1StreamedTag.OCTET_STRING, ASN1StreamedEncoding.BER, false);
    }

    /**
     * Each call replaces both fields with new objects, dropping any streams added to the previous
     * MultiOutputStream.
     */
    public void setInputStream(InputStream is, long inputLength) {
        multiOutputStream = new MultiOutputStream();
        multiInputStream = new MultiInputStream(is, multiOutputStream);
        contentsOriginalLength = inputLength;
        this.is = multiInputStream;
    }

    /**
     * This also replaces multiOutputStream, so calling it after setInputStream leaves the field no
     * longer pointing at the stream that MultiInputStream was given.
     */
    public void setOutputStream(OutputStream os) {
        multiOutputStream = new MultiOutputStream();
        multiOutputStream.addStream(os);
        this.os = multiOutputStream;
    }
}
