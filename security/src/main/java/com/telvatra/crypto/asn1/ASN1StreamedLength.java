/*
 * Reads and writes ASN.1 length octets. It handles the short form for values up to 127, the long
 * form (a count byte followed by big-endian bytes) and the 0x80 indefinite form. val holds the
 * byte count, or -1 for indefinite. encoding records which form was read and, unless UNDEFINED,
 * overrides the encoding requested for writing.
 */
package com.telvatra.crypto.asn1;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ASN1StreamedLength {
	public static final int VAL_MASK = 0x7F;
	public static final int INIFINITE_LEN = 0x80;

	public long val;
	public ASN1StreamedEncoding encoding;
	
	public ASN1StreamedLength() {
		this(0L);
	}
	
	public ASN1StreamedLength(ASN1StreamedEncoding encoding) {
		this(0L, encoding);
	}
	
	public ASN1StreamedLength(long val) {
		this(val, ASN1StreamedEncoding.UNDEFINED);
	}
	
	public ASN1StreamedLength(long val, ASN1StreamedEncoding encoding) {
		this.encoding = encoding;
		this.val = val;
	}
	
	/**
	 * A null ref leaves val at 0 and encoding at null, not UNDEFINED.
	 */
	public ASN1StreamedLength(ASN1StreamedLength ref) {
		if (ref != null) {
			this.val = ref.val;
			this.encoding = ref.encoding;
		}
	}
	
	
	/**
	 * Keeps the object's own encoding unless it is UNDEFINED, in which case the requested one is
	 * used.
	 */
	public ASN1StreamedEncoding getEffectiveEncoding(ASN1StreamedEncoding encoding) {
		if (this.encoding == ASN1StreamedEncoding.DER)
			return this.encoding;
		if (this.encoding == ASN1StreamedEncoding.UNDEFINED)
			return encoding;
		return this.encoding;
	}


	/**
	 * Returns the number of length bytes consumed, which the parser adds to the frame's
	 * parsedLength.
	 */
	public int read(InputStream data) throws IOException {
		int res = 0;
		long len = data.read();
		if (len == -1) 
			throw new EOFException("length expected");
		else
		{
			res++;
			
			// 0x80 means indefinite length: val becomes -1 and the form is marked BER.
			if (len == INIFINITE_LEN) {
				this.val = -1L;
				this.encoding = ASN1StreamedEncoding.BER;
			} else if (len < INIFINITE_LEN) {
				this.val = len;
				this.encoding = ASN1StreamedEncoding.DER;
			} else {
				this.encoding = ASN1StreamedEncoding.DER;
				// The low 7 bits give how many length bytes follow. For 82 01 00, two bytes are
				// read, val is 256 and 3 is returned.
				int lenLen = (int)(len & VAL_MASK);
				
				// Limits lengths to 4 bytes, so val is at most 0xFFFFFFFF.
				if (lenLen > 4)
					throw new IOException("length more than 4 bytes");
				
				len = 0;
				for (int i = 0; i < lenLen; i++)
				{
					int j = data.read();
					if (j == -1)
						throw new EOFException("length continue expected");
					else
					{
						res++;
						len = (len << 8) | j;
					}
				}

				this.val = len;
			}
		}
		return res;
	}
	
	/**
	 * BER writes the indefinite form only for tags that allow it; other tags fall back to a
	 * definite length.
	 */
	public void write(OutputStream data, ASN1StreamedEncoding encoding, ASN1StreamedTag tag) throws IOException {
		encoding = getEffectiveEncoding(encoding);
		switch (encoding) {
		case BER:
			if (tag.isBEREncodable())
				writeBER(data);
			else
				writeDER(data);
			break;
		case DER:
			writeDER(data);
			break;
		default:
			throw new ASN1EncodeException("Encoding not set");
		}
	}
	
	/**
	 * Emits the end-of-contents marker in the same case where write used the indefinite form, so
	 * both calls need the same encoding and tag.
	 */
	public void writeTerminator(OutputStream data, ASN1StreamedEncoding encoding, ASN1StreamedTag tag) throws IOException {
		encoding = getEffectiveEncoding(encoding);
		if (encoding == ASN1StreamedEncoding.BER && tag.isBEREncodable()) {
			ASN1StreamedTerminator.INSTANCE.write(data, encoding, false);
		}
	}
	
	public void writeBER(OutputStream data) throws IOException {
		data.write(INIFINITE_LEN);
	}
	
	public void writeDER(OutputStream data) throws IOException {
		// Short form for 0 to 127; 5 is written as 05.
		if (val <= VAL_MASK)
			data.write((int)val); // short form - 1 byte
		else {
			// val 300 needs 2 bytes, so 82 is written, then 01 2C.
			int len = getLenBytes(val);
			int i = INIFINITE_LEN | len; // encoded length byte
			data.write(i);
			
			long j = val;
			int k = 0;
			int[] bytes = new int[len];
			for (; k < len; k++)
			{
				// Collects bytes least significant first, then writes them in reverse to get
				// big-endian order.
				bytes[k] = (int)(j & 0xFFL);
				j >>= 8;
			}

			// write MS byte left
			for (k = len - 1; k >= 0; k--)
			{
				data.write(bytes[k]);
			}
		}
	}

	/**
	 * Byte count that matches write: 1 for the indefinite form, else the DER size, such as 3 for
	 * val 256.
	 */
	public int getLen(ASN1StreamedEncoding encoding, ASN1StreamedTag tag) throws ASN1EncodeException {
		encoding = getEffectiveEncoding(encoding);
		switch (encoding) {
		case BER:
			if (tag.isBEREncodable())
				return 1;
			else
				return getDERLen();
		case DER:
			return getDERLen();
		default:
			throw new ASN1EncodeException("Encoding not set");
		}
	}

	private int getDERLen() {
		int res = 0;
		if (val <= VAL_MASK)
			res++; // single-byte length
		else {
			res++; // length length byte
			res +=  getLenBytes(val);
		}
		return res;
	}

	/**
	 * Minimal number of bytes that hold val. 0 gives 0, but 0 takes the short form and never
	 * reaches here.
	 */
	private static int getLenBytes(long val) {
		int res = 0;
		while (val != 0) {
			val >>= 8;
			res++;
		}
		return res;
	}
}
