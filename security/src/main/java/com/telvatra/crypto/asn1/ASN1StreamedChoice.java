/*
 * Applies CHOICE rules on top of the struct callback. Among elements directly under its header,
 * the first one that matches a member is recorded. A second direct child, or finishing with none,
 * fails the parse.
 */
package com.telvatra.crypto.asn1;

import java.io.IOException;

import com.telvatra.crypto.asn1.ASN1StreamedInput.ASN1Element;

public class ASN1StreamedChoice extends ASN1StreamedStruct {

	private int foundChildIndex = -1;
	
	public ASN1StreamedChoice() { }

	public ASN1StreamedChoice(StructElement[] arr) {
		super(arr);
	}

	@Override
	public void setCurrent(ASN1Element el, boolean implicit,
			ASN1ParseContext context) throws IOException {
		
		// Only direct children count; deeper elements inside the chosen alternative arrive at
		// greater levels and pass.
		if (foundChildIndex != -1 && context.getLevel() == headLevel + 1)
			throw new ASN1ParseException("only one child element for choice");
		
		super.setCurrent(el, implicit, context);
		
		if (currentIndex >= 0 && foundChildIndex == -1)
			foundChildIndex = currentIndex;
	}
	
	@Override
	public void parseFinished(ASN1ParseContext context) throws IOException {
		// At the direct-child level, finishing with no recorded alternative is an error.
		if (foundChildIndex == -1 && context.getLevel() == headLevel + 1)
			throw new ASN1ParseException("no child element found for choice");
		
		super.parseFinished(context);
	}

}
