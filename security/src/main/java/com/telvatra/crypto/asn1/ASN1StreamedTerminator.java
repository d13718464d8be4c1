/*
 * Encodes the two zero bytes that end an indefinite-length BER value, as a shared singleton;
 * getLen and write both reject implicit use, and getLen reports 2 to match the bytes write emits.
 */
package com.telvatra.crypto.asn1;

import java.io.IOException;
import java.io.OutputStream;

public class ASN1StreamedTerminator implements ASN1StreamedEncodable {
    public static ASN1StreamedTerminator INSTANCE = new ASN1StreamedTerminator();
    
    private ASN1StreamedTerminator() {
    }

    @Override
    public long getLen(ASN1StreamedEncoding encoding, boolean implicit) throws ASN1EncodeException {
        if (implicit)
            throw new ASN1EncodeException("unexpected implicit");
        return 2;
    }

    @Override
    public void write(OutputStream data, ASN1StreamedEncoding encoding, boolean implicit) throws IOException {
        if (implicit)
            throw new ASN1EncodeException("unexpected implicit");
        data.write(0);
        data.write(0);
    }

    @Override
    public void closeStreams() throws IOException {
    }
}
