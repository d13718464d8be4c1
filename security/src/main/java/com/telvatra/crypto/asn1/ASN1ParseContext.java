/*
 * Parser state exposed to callbacks: the frame being read, the open ancestors and the nesting
 * depth.
 */
package com.telvatra.crypto.asn1;

import java.util.Stack;

import com.telvatra.crypto.asn1.ASN1StreamedInput.ASN1Element;

public interface ASN1ParseContext {
	ASN1Element getCurrent();
	Stack<ASN1Element> getStack();
	int getLevel();
}
