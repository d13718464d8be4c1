package com.telvatra.crypto.asn1;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Class implementing this interface knows how to write itself using ASN.1 DER or BER encoding 
 *
 */
public interface ASN1StreamedEncodable {
	/**
	 * Returns the total length that can be written, including tag length
	 * @param implicit - if this length will be treated as implicit tagged object (the tag itself will not be counted)
	 */
	public long getLen(ASN1StreamedEncoding encoding, boolean implicit) throws ASN1EncodeException;
	/**
	 * Writes to \<data\> the ASN.1 encoding of this object: tag, length, total content.
	 * Total content should be written using \<encoding\> encoding method. If \<needImplicitTag\> is true then
	 * this encoding should be applied to content only, not including tag itself.
	 * Otherwise if corresponding tag's primitive flag is false - i.e. tag is structured one - then \<encoding\> should be
	 * applied recursive to all child nodes of this node - i.e. their length, value etc. encoding including tag encoding
	 * (if padding tags can be applied)
	 * @param data - {@link OutputStream} to write
	 */
	public void write(OutputStream data, ASN1StreamedEncoding encoding, boolean needImplicitTag) throws IOException;

	/**
	 * Close internal stuff allocated while encoding the data
	 */
	public void closeStreams() throws IOException;
}
