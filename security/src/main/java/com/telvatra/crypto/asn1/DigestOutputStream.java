/*
 * OutputStream sink that feeds every written byte into a MessageDigest and keeps nothing else;
 * close finishes the digest, stores it for getValue and passes it to each registered callback in
 * list order.
 */
package com.telvatra.crypto.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class DigestOutputStream extends OutputStream {
    public final MessageDigest digest;
    private byte[] digestValue = null;

    public List<DigestCallback> callback = new ArrayList<DigestCallback>();

    /**
     * Resets the digest so that earlier updates stay out of the result.
     */
    public DigestOutputStream(MessageDigest digest) {
        this.digest = digest;
        this.digest.reset();
    }

    public void write(int b) throws IOException {
        digest.update((byte)b);
    }

    public void write(byte[] buf, int offset, int len) throws IOException {
        digest.update(buf, offset, len);
    }

    @Override
    public void write(byte[] buf) throws IOException {
        digest.update(buf);
    }

    public void close() throws IOException {
        super.close();
        digestValue = digest.digest();
        for (DigestCallback cb : callback) {
            cb.setDigestValue(digestValue);
        }
    }

    /**
     * Null until close has run.
     */
    public byte[] getValue() {
        return digestValue;
    }

    public static interface DigestCallback {
        public void setDigestValue(byte[] value) throws IOException;
    }
}
