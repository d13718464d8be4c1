/*
 * Bridges objects of the gost94 ASN.1 library into the streamed ASN.1 framework as one primitive
 * element that carries its full encoding, tag and length included. To wrap a value, the nested
 * Converter DER-encodes it and runs that encoding through ASN1StreamedInput with itself as the
 * receiver, which picks up the outer tag and length encoding. It then hands tag, bytes and
 * encoding to the primitive base. Reading goes the other way: getData is decoded back into an
 * object with the library's ASN1InputStream. Every constructor that reaches the base sets
 * includeHeader and DER length encoding.
 */
package com.telvatra.crypto.impl.gamma94.asn1;

import com.telvatra.crypto.asn1.ASN1ParseContext;
import com.telvatra.crypto.asn1.ASN1StreamedEncoding;
import com.telvatra.crypto.asn1.ASN1StreamedInput;
import com.telvatra.crypto.asn1.ASN1StreamedParseable;
import com.telvatra.crypto.asn1.ASN1StreamedPrimitive;
import com.telvatra.crypto.asn1.ASN1StreamedTag;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import kz.gamma.gost94.asn1.ASN1Encodable;
import kz.gamma.gost94.asn1.ASN1InputStream;
import kz.gamma.gost94.asn1.DEROctetString;

/**
 * Обертка для ASN1Encodable.
 *
 */
public class ASN1StreamedConverter extends ASN1StreamedPrimitive {
	
    /**
     * Starts with the EMPTY tag and no value; setEncodable can supply one later.
     */
    public ASN1StreamedConverter() {
    	this(ASN1StreamedTag.EMPTY);
    }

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
	 * Derives tag, bytes and encoding from the new value the same way the ASN1Encodable
	 * constructor does.
	 */
	public void setEncodable(ASN1Encodable val) {
        Converter converter = Converter.convert(val);
        setParams(converter.tag, converter.wholeContents, converter.encoding);
    }

	@Override
	protected void headParseFinished() throws IOException {
		super.headParseFinished();
	}

	public ASN1Encodable getValue() throws IOException {
		return Converter.convert(getData());
	}

	/**
	 * Works only when the stored value decodes to a DEROctetString; any other type fails the cast
	 * with ClassCastException.
	 */
	public byte[] getOctetStringValue() throws IOException {
		DEROctetString os = (DEROctetString) getValue();
		return os.getOctets();
	}

	private static class Converter implements ASN1StreamedParseable {
		
		private byte[] wholeContents;
		private ASN1StreamedTag tag = new ASN1StreamedTag();
		private ASN1StreamedEncoding encoding = ASN1StreamedEncoding.UNDEFINED;
		
		public static Converter convert(ASN1Encodable encodable) {
	        try {
	            Converter instance = new Converter();

	            // The whole DER encoding, header included, becomes the contents, so getValue can
	            // later decode it as a complete object.
	            byte[] wholeContents = encodable.getEncoded();
				instance.wholeContents = wholeContents;

				ByteArrayInputStream is = new ByteArrayInputStream(wholeContents);
				ASN1StreamedInput si = new ASN1StreamedInput();
				// The parse only captures the outer tag and length encoding in receiveData; an
				// IOException is rethrown unchecked so the constructors need not declare it.
				si.parse(is, instance);

				return instance;
	        } catch (IOException ioe) {
	            throw new RuntimeException(ioe);
	        }
		}

		public static ASN1Encodable convert(byte[] contents) throws IOException {
            // A null array yields null; otherwise only the first object in the bytes is read.
            if (contents == null)
                return null;
            ByteArrayInputStream bis = new ByteArrayInputStream(contents);
            ASN1InputStream is = new ASN1InputStream(bis);
            return is.readObject();
        }

		@Override
		public boolean needParseContents(ASN1StreamedTag tag, ASN1ParseContext context) throws IOException {
			return false;
		}

		@Override
	    public void parseFinished(ASN1ParseContext context) throws IOException {
	    }

		@Override
		public void receiveData(InputStream stream, long len, ASN1ParseContext context) throws IOException {
			// Copies flags and value field by field into this converter's own tag, then skips the
			// contents, which convert has already saved.
			ASN1StreamedTag ref = context.getCurrent().tag;
			tag.flags =  ref.flags;
			tag.val = ref.val;
			encoding = context.getCurrent().len.encoding;
			ASN1StreamedPrimitive.skip(stream, len);
		}

		@Override
		public void setCurrent(ASN1StreamedInput.ASN1Element el, boolean implicit, ASN1ParseContext context) throws IOException {
		}

		@Override
		public boolean tagValid(ASN1StreamedTag tag, ASN1ParseContext context) throws IOException {
			return true;
		}
		
		@Override
		public void closeStreams() throws IOException {
		}
		
	}
}
