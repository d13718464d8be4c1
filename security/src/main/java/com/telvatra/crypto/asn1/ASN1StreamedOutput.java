/*
 * Static entry points that encode an ASN1StreamedEncodable to a stream, using DER unless another
 * encoding is given.
 */
package com.telvatra.crypto.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ASN1StreamedOutput {

	public static void encode(OutputStream out, ASN1StreamedEncodable encodable) throws IOException {
		encode(out, encodable, ASN1StreamedEncoding.DER);
	}
	public static void encode(OutputStream out, ASN1StreamedEncodable encodable, ASN1StreamedEncoding encoding) throws IOException {
		boolean implicit = false;
		// Lengths are computed before writing. closeStreams runs only if write returns normally.
		encodable.getLen(encoding, implicit);
		encodable.write(out, encoding, implicit);
		encodable.closeStreams();
	}
	
	public static byte[] getDEREncoded(ASN1StreamedEncodable encodable) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ASN1StreamedEncoding encoding = ASN1StreamedEncoding.DER;
		encode(bos, encodable, encoding);
		return bos.toByteArray();
	}
}
