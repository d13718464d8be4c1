/*
 * Bridges kalkan ASN.1 objects into the streamed ASN.1 model by DER-encoding a kalkan object,
 * reading its outer tag and length encoding with a streamed parse, and using the bytes as the
 * contents of a primitive element. The nested Converter handles both directions:
 * convert(ASN1Encodable) runs ASN1StreamedInput over the encoding with itself as the parseable and
 * captures the tag in receiveData, and convert(byte[]) reads bytes back with ASN1InputStream.
 * Every constructor sets includeHeader and DER length encoding.
 */
package com.telvatra.crypto.impl.kalkan.asn1;

import com.telvatra.crypto.asn1.ASN1ParseContext;
import com.telvatra.crypto.asn1.ASN1StreamedEncoding;
import com.telvatra.crypto.asn1.ASN1StreamedInput;
import com.telvatra.crypto.asn1.ASN1StreamedParseable;
import com.telvatra.crypto.asn1.ASN1StreamedPrimitive;
import com.telvatra.crypto.asn1.ASN1StreamedTag;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import kz.gov.pki.kalkan.asn1.ASN1Encodable;
import kz.gov.pki.kalkan.asn1.ASN1InputStream;
import kz.gov.pki.kalkan.asn1.DEROctetString;

/**
 * A wrapper for ASN1Encodable
 */
public class ASN1StreamedConverter extends ASN1StreamedPrimitive {
    public ASN1StreamedConverter() {
        this(ASN1StreamedTag.EMPTY);
    }

    /**
     * Throws RuntimeException if kalkan cannot encode val, because Converter.convert wraps the
     * IOException.
     */
    public ASN1StreamedConverter(ASN1Encodable val) {
        this(Converter.convert(val));
    }

    private ASN1StreamedConverter(Converter converter) {
        super(converter.tag, converter.wholeContents, converter.encoding);
        includeHeader = true;
        len.encoding = ASN1StreamedEncoding.DER;
    }

    public ASN1StreamedConverter(ASN1StreamedTag tag) {
        super(tag);
        includeHeader = true;
        len.encoding = ASN1StreamedEncoding.DER;
    }

    /**
     * Sets tag, contents and encoding in one setParams call, so all three always come from the
     * same encoding of val.
     */
    public void setEncodable(ASN1Encodable val) {
        Converter converter = Converter.convert(val);
        setParams(converter.tag, converter.wholeContents, converter.encoding);
    }

    @Override
    protected void headParseFinished() throws IOException {
        super.headParseFinished();
    }

    /**
     * Decodes the element's data with ASN1InputStream, returns null when getData returns null, and
     * throws IOException on malformed bytes.
     */
    public ASN1Encodable getValue() throws IOException {
        return Converter.convert(getData());
    }

    /**
     * Assumes the value is an octet string: any other type fails with ClassCastException, and a
     * null value fails with NullPointerException.
     */
    public byte[] getOctetStringValue() throws IOException {
        DEROctetString os = (DEROctetString) getValue();
        return os.getOctets();
    }

    private static class Converter implements ASN1StreamedParseable {
        private byte[] wholeContents;

        private ASN1StreamedTag tag = new ASN1StreamedTag();

        private ASN1StreamedEncoding encoding = ASN1StreamedEncoding.UNDEFINED;

        /**
         * For an OID, getEncoded gives the tag, length and contents; receiveData copies the tag
         * and length encoding of the element the parse reports, and wholeContents keeps all the
         * bytes.
         */
        public static Converter convert(ASN1Encodable encodable) {
            try {
                Converter instance = new Converter();
                instance.wholeContents = encodable.getEncoded();
                ByteArrayInputStream is = new ByteArrayInputStream(instance.wholeContents);
                ASN1StreamedInput si = new ASN1StreamedInput();
                si.parse(is, instance);
                return instance;
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        public static ASN1Encodable convert(byte[] contents) throws IOException {
            if (contents == null) {
                return null;
            }

            ByteArrayInputStream bis = new ByteArrayInputStream(contents);
            ASN1InputStream is = new ASN1InputStream(bis);

            return is.readObject();
        }

        @Override
        public boolean needParseContents(ASN1StreamedTag tag, ASN1ParseContext context) throws IOException {
            // NO need to parse
            return false;
        }

        @Override
        public void parseFinished(ASN1ParseContext context) throws IOException {
            //nothing to do
        }

        @Override
        public void receiveData(InputStream stream, long len, ASN1ParseContext context) throws IOException {
            // Copies the flags and value rather than the tag object, so this converter keeps its
            // own tag instance; the contents are skipped because wholeContents already holds them.
            ASN1StreamedTag ref = context.getCurrent().tag;
            tag.flags = ref.flags;
            tag.val = ref.val;
            encoding = context.getCurrent().len.encoding;
            ASN1StreamedPrimitive.skip(stream, len);
        }

        @Override
        public void setCurrent(ASN1StreamedInput.ASN1Element el, boolean implicit, ASN1ParseContext context) throws IOException {
            //no implementation
        }

        @Override
        public boolean tagValid(ASN1StreamedTag tag, ASN1ParseContext context) throws IOException {
            return true;
        }

        @Override
        public void closeStreams() throws IOException {
            //nothing to do
        }
    }
}
