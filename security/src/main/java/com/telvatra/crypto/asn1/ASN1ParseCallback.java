/*
 * Receives streaming parse events. The parser reports each element header, asks whether the tag is
 * acceptable, and asks whether to descend into the contents or take them as raw bytes. It then
 * reports when each element ends.
 */
package com.telvatra.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;

import com.telvatra.crypto.asn1.ASN1StreamedInput.ASN1Element;

public interface ASN1ParseCallback {
	boolean tagValid(ASN1StreamedTag tag, ASN1ParseContext context) throws IOException;
	void setCurrent(ASN1Element el, boolean implicit, ASN1ParseContext context) throws IOException;
	boolean needParseContents(ASN1StreamedTag tag, ASN1ParseContext context) throws IOException;
	/**
	 * The parser adds len to its consumed count after this returns, without checking how much was
	 * actually read from data.
	 */
	void receiveData(InputStream data, long len, ASN1ParseContext context)  throws IOException;
	void parseFinished(ASN1ParseContext context)  throws IOException;
	void closeStreams() throws IOException;
}
