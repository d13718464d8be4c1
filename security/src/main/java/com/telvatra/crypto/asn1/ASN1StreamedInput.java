/*
 * Streaming BER/DER reader that walks a tag-length-value tree without recursion and drives an
 * ASN1ParseCallback. Each pushed ASN1Element is a constructed element with its header bytes
 * counted. current is the frame for that element's contents: its totalLength is the parent's
 * content length, and each child header read in it overwrites its tag and len. Finished frames are
 * popped and their byte count is added to the parent. The reader is itself the ASN1ParseContext,
 * so callbacks see the live frame and stack.
 */
package com.telvatra.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

public class ASN1StreamedInput implements ASN1ParseContext {

	Stack<ASN1Element> stack = new Stack<ASN1Element>();
	ASN1Element current = null;
	public ASN1StreamedInput() {
	}
	
	public void parse(InputStream data, ASN1ParseCallback callback) throws IOException {
		// Reads one top-level element of unknown outer length and requires the stream to end right
		// after it.
		parse(data, -1, callback, true);
	}

	public void parse(InputStream data, long len, ASN1ParseCallback callback, boolean checkEOF) throws IOException {
		ASN1ParseContext context = this;
		current = new ASN1Element(len);
		// Runs once, then continues only while a constructed element is open, so exactly one
		// top-level element is read.
		for(boolean firstIteration = true; (firstIteration) || stack.size() > 0; firstIteration = false) {
			boolean optional = stack.empty();
			int tagLen = current.tag.read(data, optional);
			current.parsedLength += tagLen;
			
			boolean tagPresent = tagLen > 0;
			
			if (!tagPresent) {
				throw new ASN1ParseException("unexpected eof");
			}

			int lenLen = current.len.read(data);
			current.parsedLength += lenLen;

			// An empty tag with zero length is the end-of-contents marker. It is only legal in a
			// frame of indefinite length, whose budget is then fixed at the bytes parsed so far so
			// that the pop loop closes it.
			if (current.tag.isEmpty() && current.len.val == 0)
			{
				if (current.totalLength != -1)
				{
					throw new ASN1ParseException("unexpected terminator token");
				}
				current.totalLength = current.parsedLength;
			} else {
				callback.setCurrent(current, false, context);
				
				if (!callback.tagValid(current.tag, context)) {
					callback.tagValid(current.tag, context);
					
					throw new ASN1IncorrectTagException();
				} else {
					// Zero-length elements finish at once and are never pushed, so no empty frame
					// is left open.
					if (current.len.val != 0) { // 0-length elements have no content
						if (callback.needParseContents(current.tag, context)) {
							// The element stays on the stack with only its header counted. For 30
							// 82 01 00 that is 4 header bytes, and a 256-byte frame opens; 30 80
							// opens a frame of -1.
							stack.push(current);
							current = new ASN1Element(current.len.val);
						} else { // contents are handed to the callback as raw data
							// Raw delivery needs a known byte count, so elements of indefinite
							// length must be descended into.
							if (current.len.val == -1) {
								throw new ASN1ParseException("element with infinite length must have it's content parsed");
							}
							
							callback.receiveData(data, current.len.val, context);
							current.parsedLength += current.len.val;
							callback.parseFinished(context);
						}
					} else {
						callback.parseFinished(context);
					}
				}
			}
			
			// Pops every element whose length is now fully consumed, so one last byte can close
			// several levels at once. A top-level element of known length ends with nothing left
			// to pop, and the checks below the loop close it.
			while (current != null && (current.totalLength != -1) && (current.parsedLength >= current.totalLength)) {
				if (current.parsedLength > current.totalLength)
					throw new ASN1ParseException("parsed more than expected");
				
				// Saved before the pop because current then becomes the parent. A parent with 4
				// header bytes closing a 256-byte frame reaches 260.
				long parsedLength = current.parsedLength;
				
				if (stack.empty())
					break;
				
				current = stack.pop();
				
				current.parsedLength += parsedLength;
				
				callback.parseFinished(context);
			}
		}
		
		if (current == null)
			throw new ASN1ParseException("unexpected current == null");
			
		// With an unknown outer length (-1), no size check applies here.
		if (current.totalLength != -1) {
			if (!(current.parsedLength == current.totalLength))
				throw new ASN1ParseException("current.parsedLength != current.totalLength");
		}
		
		if (checkEOF)
		{
			// One extra read detects trailing bytes after the single top-level element.
			int val = data.read();
			if (val != -1)
				throw new ASN1ParseException("EOF not reached");
		}
		Counter.INSTANCE.checkAll();
	}

	/**
	 * Helper for callbacks to fail the parse when a required member was not seen.
	 */
	public static void checkRequired(boolean present) throws ASN1ParseException {
		if (!present)
			throw new ASN1ParseException("Required element missing");
		
	}
	
	@Override
	public ASN1Element getCurrent() {
		return current;
	}

	@Override
	public Stack<ASN1Element> getStack() {
		return stack;
	}
	
	@Override
	public int getLevel() {
		return stack.size();
	}
	
	/**
	 * Frame for the contents of one constructed element, or the whole input at top level.
	 * totalLength is its byte budget or -1; parsedLength is the bytes consumed so far.
	 */
	public static class ASN1Element {
		public ASN1StreamedTag tag = new ASN1StreamedTag();
		public ASN1StreamedLength len = new ASN1StreamedLength();
		public long totalLength;
		public long parsedLength;
		/**
		 * Slot for callbacks to attach their own state; the parser itself never reads it.
		 */
		public Object handle;
		
		public ASN1Element(long totalLength) {
			this.totalLength = totalLength;
			parsedLength = 0;
		}
		
		@Override
		public String toString() {
			return "tag=" + tag + ",len=" + len + ",totalLength=" + totalLength + ",parsedLength=" + parsedLength;
		}
	}
}
