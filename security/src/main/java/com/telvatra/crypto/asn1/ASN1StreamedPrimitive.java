/*
 * Holds one ASN.1 primitive value, either as a template encoded from a byte array or an input
 * stream, or as a parse target that collects contents from the parser into an output stream.
 * Encoding runs getLen and then write. DER writes the header and the raw contents. BER writes a
 * constructed header, then the contents split into primitive chunks of at most BER_MAX_CHUNK_SIZE
 * bytes, then a terminator. Parsing is driven from outside through setCurrent, tagValid,
 * needParseContents, receiveData and parseFinished; nested calls are counted, so the buffered
 * contents are captured and checked against a constant value only when the outermost element
 * finishes. newInstance copies the template for each item of a set.
 */
package com.telvatra.crypto.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Class ASN1StreamedPrimitive does double role.
 * It may be used in structure for any fields, which
 * are parsed as primitive types (BOOLEAN, INTEGER,
 * OBJECTIDENTIFIER and so on).
 * Moreover, primitive type may be stored as ASN1StreamedPrimitive
 * itself, as this class can be encoded via implementation
 * of ASN1StreamedEncodable.
 * Main job of parsing is done at receiveData.
 *
 */

public class ASN1StreamedPrimitive implements
    ASN1StreamedParseable,
    ASN1StreamedEncodable,
    ASN1StreamedSetFactory {


    // dimension of packet for BER encoding
    // BER encoding for primitives
    // encoded as indefinite constructed
    // data divided to DER encoded
    // packets.
    // and separated by terminator

    private static final int BER_MAX_CHUNK_SIZE = 65000;

    // template data
    private ASN1StreamedTag originalTag = new ASN1StreamedTag();
    /**
     * Holds the encoding chosen for this value and, after getLen or during parsing, the contents
     * length; receiveData adds each received block to val.
     */
    protected ASN1StreamedLength len = new ASN1StreamedLength();
    /**
     * Expected contents: encoded when nothing was parsed, and parsed contents must equal it byte
     * for byte when parsing finishes.
     */
    protected byte[] constantValue = null;

    // when parsing populated with parsed data
    protected byte[] parsedContents = null;
    /**
     * Tag actually seen while parsing; empty until setCurrent or receiveData copies one in, and
     * once non-empty getTag prefers it over originalTag.
     */
    protected ASN1StreamedTag parsedTag = new ASN1StreamedTag();
    /**
     * Length given at construction; for the stream constructor it is the only length known, since
     * getData returns null there.
     */
    protected long contentsOriginalLength = 0;
    /**
     * When true, receiveData discards the contents instead of buffering them.
     */
    protected boolean skipContents = false;
    /**
     * When true, each received block is stored with its own tag and length, so write must not add
     * an outer header again.
     */
    protected boolean includeHeader = false;

    // for parsing or encoding
    protected InputStream is = null;
    // output stream, where contents is written.
    // may be buffer or output stream of ASN container
    protected OutputStream os = null;


    /**
     * Set by the next setCurrent after a constructed wrapper was seen, that is, when the first
     * element inside the wrapper begins.
     */
    private boolean headerProcessed = false;
    /**
     * True once setCurrent has seen the constructed form of originalTag, the form BER uses to
     * split a primitive into chunks.
     */
    private boolean headerPresent = false;
    /**
     * Depth of setCurrent calls not yet matched by parseFinished.
     */
    private int entryCounter = 0;

    public ASN1StreamedPrimitive() {
    }

    /**
     * For encoding a byte array: the contents length is the array length, and a fresh buffer
     * becomes the output.
     */
    public ASN1StreamedPrimitive(ASN1StreamedTag tag, byte[] contents, ASN1StreamedEncoding encoding) {
        this.originalTag.flags = tag.flags;
        this.originalTag.val = tag.val;
        this.len.encoding = encoding;
        this.len.val = contents.length;
        this.constantValue = contents;
        this.contentsOriginalLength = contents.length;

        os = defaultOutput();

    }

    /**
     * For encoding from a stream, contentsLength must be exact: the DER path pumps that many bytes
     * and fails with EOFException if the stream ends sooner. No output is set, so receiveData on
     * such an instance throws.
     */
    public ASN1StreamedPrimitive(ASN1StreamedTag tag, InputStream is, long contentsLength, ASN1StreamedEncoding encoding) {
        this.originalTag.flags = tag.flags;
        this.originalTag.val = tag.val;
        this.is = is;
        this.len.encoding = encoding;
        this.len.val = contentsLength;
        this.contentsOriginalLength = contentsLength;
    }

    /**
     * Parses into a caller's stream; parsedContents is filled only if that stream is a
     * ByteArrayOutputStream.
     */
    public ASN1StreamedPrimitive(ASN1StreamedTag tag, OutputStream os) {
        this(tag, os, false);
    }

    public ASN1StreamedPrimitive(ASN1StreamedTag tag, OutputStream os, boolean includeHeader) {
        this.originalTag.flags = tag.flags;
        this.originalTag.val = tag.val;
        this.os = os;
        this.includeHeader = includeHeader;
    }


    public ASN1StreamedPrimitive(ASN1StreamedTag tag) {
        this(tag, false);
    }

    public ASN1StreamedPrimitive(ASN1StreamedTag tag, boolean skipContents) {
        this(tag, ASN1StreamedEncoding.DER, skipContents);
    }

    public ASN1StreamedPrimitive(ASN1StreamedTag tag, ASN1StreamedEncoding encoding, boolean skipContents) {
        this(tag, encoding, skipContents, false);
    }

    public ASN1StreamedPrimitive(ASN1StreamedTag tag, boolean skipContents, boolean includeHeader) {
        this(tag, ASN1StreamedEncoding.DER, skipContents, includeHeader);
    }


    /**
     * Template for parsing into an internal buffer; with skipContents nothing is buffered, so
     * parsedContents ends up an empty array rather than null.
     */
    public ASN1StreamedPrimitive(ASN1StreamedTag tag, ASN1StreamedEncoding encoding, boolean skipContents, boolean includeHeader) {
        this.originalTag.flags = tag.flags;
        this.originalTag.val = tag.val;
        this.len.encoding = encoding;
        this.skipContents = skipContents;
        this.includeHeader = includeHeader;

        os = defaultOutput();
    }


    /**
     * Resets the template for encoding but leaves len.val and os as they were; getLen recomputes
     * len.val later.
     */
    public void setParams(ASN1StreamedTag tag, byte[] contents, ASN1StreamedEncoding encoding) {
        this.originalTag.flags = tag.flags;
        this.originalTag.val = tag.val;
        this.len.encoding = encoding;
        this.constantValue = contents;
        this.contentsOriginalLength = contents.length;
    }


    public void setConstantValue(byte[] bytes) {
        constantValue = bytes;
        contentsOriginalLength = bytes.length;
    }

    private static OutputStream defaultOutput() {
        return new ByteArrayOutputStream();
    }

    /**
     * Returns the number of content bytes after the outer header: the raw length for DER, and the
     * total size of all chunks for BER.
     */
    private static long getContentsLength(ASN1StreamedTag tag, ASN1StreamedEncoding encoding, long originalLength) throws ASN1EncodeException {
        switch (encoding) {
            case BER: {
                return getBERContentsLength(tag, originalLength);
            }
            case DER: {
                return originalLength;
            }
            default: {
                throw new ASN1EncodeException("encoding not defined");
            }
        }
    }

    /**
     * Adds up tag, DER length field and data for each chunk. Example: 130000 bytes gives two
     * chunks of 65000, because the loop splits only while more than 65000 remain; 65000 bytes
     * gives one chunk; 0 bytes still counts one empty chunk.
     */
    private static long getBERContentsLength(ASN1StreamedTag tag, long originalLength) throws ASN1EncodeException {
        long restLen = originalLength;
        long res = 0;

        long tagLen = tag.getLen();

        ASN1StreamedLength chunkLen = new ASN1StreamedLength(BER_MAX_CHUNK_SIZE);

        while (restLen > BER_MAX_CHUNK_SIZE) {
            long lenLen = chunkLen.getLen(ASN1StreamedEncoding.DER, tag);
            res += tagLen;
            res += lenLen;
            res += chunkLen.val;
            restLen -= BER_MAX_CHUNK_SIZE;
        }

        chunkLen.val = restLen;
        long lenLen = chunkLen.getLen(ASN1StreamedEncoding.DER, tag);
        res += tagLen;
        res += lenLen;
        res += chunkLen.val;
        return res;
    }


    @Override
    public long getLen(ASN1StreamedEncoding encoding, boolean implicit) throws ASN1EncodeException {
        // The encoding is resolved through this value's own len, and write does the same, so both
        // compute the same layout.
        encoding = len.getEffectiveEncoding(encoding);
        long res = 0;


        long contentsLength = getContentsLength(getTag(), encoding, getDataLength());


        // writeHeader writes len as it stands, so storing the value here keeps the header in step
        // with the current data, for example after setParams.
        len.val = contentsLength;

        // With includeHeader the stored contents already carry their own headers, so no outer tag
        // or length is counted; implicit tagging also leaves it out.
        if (!implicit && !includeHeader) {
            res += originalTag.getLen();
            res += len.getLen(encoding, originalTag);
        }

        res += len.val;

        return res;
    }

    private void writeHeader(OutputStream data, ASN1StreamedEncoding encoding, boolean implicit, ASN1StreamedTag tag) throws IOException {
        if (!implicit) {
            // BER gets a constructed outer header by setting the compound bit on the primitive
            // tag, so a tag that already has it is rejected. The bit is cleared right after the
            // tag is written, so the length and the later chunk headers use the primitive form.
            boolean makeConstructed = encoding == ASN1StreamedEncoding.BER;
            if (makeConstructed) {
                if (tag.getTagCompound()) {
                    throw new ASN1EncodeException("tag already compound");
                }
                tag.setTagCompound(true);
            }
            if (tag.isEmpty()) {
                throw new ASN1EncodeException("tag is empty");
            }
            tag.write(data);
            if (makeConstructed) {
                tag.setTagCompound(false);
            }
            len.write(data, encoding, tag);
        }
    }

    private void writeFooter(OutputStream data, ASN1StreamedEncoding encoding, boolean implicit, ASN1StreamedTag tag) throws IOException {
        if (!implicit) {
            len.writeTerminator(data, encoding, tag);
        }
    }

    private void writeContentsStream(OutputStream data, ASN1StreamedEncoding encoding) throws IOException {
        switch (encoding) {
            case BER: {
                writeBERContentsStream(data, is);
                break;
            }
            case DER: {
                // DER copies exactly contentsOriginalLength bytes from the stream.
                pump(is, data, contentsOriginalLength);
                break;
            }
            default: {
                throw new ASN1EncodeException("encoding not defined");
            }
        }
    }


    private void writeContentsByteArray(OutputStream data, ASN1StreamedEncoding encoding) throws IOException {
        switch (encoding) {
            case BER: {
                writeBERContentsByteArray(data);
                break;
            }
            case DER: {
                data.write(getData());
                break;
            }
            default: {
                throw new ASN1EncodeException("encoding not defined");
            }
        }
    }


    private void writeBERContentsByteArray(OutputStream data) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(getData());
        try {
            writeBERContentsStream(data, bis);
        } finally {
            bis.close();
        }
    }


    /**
     * Writes each read as one primitive chunk with originalTag and a DER length, so chunk sizes
     * follow what read returns, up to 65000 bytes each; an empty stream writes no chunk.
     */
    private void writeBERContentsStream(OutputStream os, InputStream is) throws IOException {
        ASN1StreamedLength len = new ASN1StreamedLength();

        int bytesRead = 0;

        byte[] buf = new byte[BER_MAX_CHUNK_SIZE];
        while (true) {
            bytesRead = is.read(buf, 0, buf.length);
            if (bytesRead == -1) {
                break;
            }
            len.val = bytesRead;
            originalTag.write(os);
            len.write(os, ASN1StreamedEncoding.DER, originalTag);
            os.write(buf, 0, bytesRead);
        }
    }


    @Override
    public void write(OutputStream data, ASN1StreamedEncoding encoding, boolean implicit) throws IOException {

        // Resolved the same way as in getLen, so the lengths computed there match what is written.
        encoding = len.getEffectiveEncoding(encoding);

        if (!includeHeader) {
            writeHeader(data, encoding, implicit, originalTag);
        }

        // A stream takes precedence over a byte array, and the stream is closed at the end of
        // write.
        if (is != null) {
            writeContentsStream(data, encoding);
        } else if (getData() != null) {
            writeContentsByteArray(data, encoding);
        } else {
            throw new ASN1EncodeException("InputStream or byte[] must be initialized");
        }
        if (!includeHeader) {
            writeFooter(data, encoding, implicit, originalTag);
        }

        if (is != null) {
            is.close();
        }

    }

    /**
     * Parsed contents override the constant value, so after parsing, write emits what was read.
     */
    public byte[] getData() {
        if (parsedContents != null) {
            return parsedContents;
        } else {
            return constantValue;
        }
    }

    /**
     * Falls back to the declared length when the value comes from a stream.
     */
    public long getDataLength() {
        byte[] data = getData();
        if (data == null) {
            return contentsOriginalLength;
        } else {
            return data.length;
        }
    }

    public ASN1StreamedTag getTag() {
        if (!parsedTag.isEmpty()) {
            return parsedTag;
        } else {
            return originalTag;
        }
    }


    @Override
    public boolean needParseContents(ASN1StreamedTag tag, ASN1ParseContext context) {
        // Only a constructed wrapper that has been seen but not yet entered asks for its contents
        // to be parsed; every other case returns false.
        return (headerPresent && !headerProcessed);
    }


    @Override
    public void receiveData(InputStream stream, long len, ASN1ParseContext context) throws java.io.IOException {
        if (skipContents) {
            skip(stream, len);
            return;
        } else {

            // Blocks accumulate: for a chunked BER value each chunk adds its length, and the
            // current element's tag and encoding replace earlier ones.
            this.len.val += len;
            this.len.encoding = context.getCurrent().len.encoding;
            ASN1StreamedTag currentTag = context.getCurrent().tag;
            parsedTag.flags = currentTag.flags;
            parsedTag.val = currentTag.val;

            if (os == null) {
                throw new ASN1ParseException("os is not initialized");
            }

            writeContents(stream, os, len, parsedTag);
        }
    }

   @Override
   public void parseFinished(ASN1ParseContext context) throws IOException {
       // Each call matches one setCurrent; only the call that brings the count back to zero
       // finalizes the value.
       Counter.INSTANCE.dec(this);
       entryCounter--;
       if(entryCounter == 0) {
          headParseFinished();
       }
   }

    protected void headParseStarted() throws IOException {
    }

    protected void headParseFinished() throws IOException {

        // Only an internal buffer can be read back; with a caller's stream parsedContents stays
        // null, so a set constant value fails the comparison below.
        if (os instanceof ByteArrayOutputStream) {
            ByteArrayOutputStream os = (ByteArrayOutputStream) this.os;
            parsedContents = os.toByteArray();
        }
        // Example: constant {1,2} with parsed {1,2} passes, while parsed {1,2,3} throws
        // ASN1ParseException.
        if ((constantValue != null) && !Arrays.equals(parsedContents, constantValue)) {
            throw new ASN1ParseException("Constant value different");
        }
    }


    private void writeContents(InputStream is, OutputStream os, long len, ASN1StreamedTag tag) throws IOException {
        // With includeHeader each received block is written with its tag and length in this
        // value's encoding, so the buffer holds a full tag-length-value entry per block.
        if (includeHeader) {
            writeHeader(os, this.len.encoding, false, tag);
        }

        pump(is, os, len);

        if (includeHeader) {
            writeFooter(os, this.len.encoding, false, tag);
        }
    }

    @Override
    public boolean tagValid(ASN1StreamedTag tag, ASN1ParseContext context) {
        // An empty template tag accepts any tag.
        if (originalTag.isEmpty()) {
            return true;
        }
        boolean res = ASN1StreamedTag.equals(tag, originalTag);

        // Until the header is processed, the constructed form of the template tag is also
        // accepted, since a BER chunked primitive arrives that way.
        if (!res && !headerProcessed) {
            res = tagValidWithoutCompound(tag);
        }
        return res;
    }

    private boolean tagValidWithoutCompound(ASN1StreamedTag tag) {
        boolean res = false;
        // Matches only a constructed incoming tag against a primitive template; the compound bit
        // is set on originalTag just for the comparison and then cleared.
        if (!originalTag.getTagCompound() && tag.getTagCompound()) {
            originalTag.setTagCompound(true);
            res = ASN1StreamedTag.equals(tag, originalTag);
            originalTag.setTagCompound(false);
        }
        return res;
    }

    @Override
    public void setCurrent(ASN1StreamedInput.ASN1Element el, boolean implicit, ASN1ParseContext context) throws IOException {
        // The first entry records the element's tag and encoding and resets the length; the entry
        // after a wrapper marks the header as processed.
        Counter.INSTANCE.inc(this);
        entryCounter++;
        if(!headerPresent) {
           len.encoding = el.len.encoding;
           len.val = 0;

           parsedTag.flags = el.tag.flags;
           parsedTag.val = el.tag.val;

           // Implicit tagging or an empty template never counts as a wrapper.
           if (!implicit && !originalTag.isEmpty() && tagValidWithoutCompound(el.tag)) {
               // header present
               headerPresent = true;
           }

        } else if(!headerProcessed) {
           headerProcessed = true;
        }
        // Only the outermost entry triggers headParseStarted.
        if(entryCounter == 1) {
            headParseStarted();
        }
    }


    /**
     * len -1 copies until the end of the stream; a positive len copies exactly that many bytes in
     * reads of at most 4096 and throws EOFException if the stream ends first; 0 or another
     * negative copies nothing. Example: len 10000 reads 4096, 4096 and then 1808.
     */
    public static void pump(InputStream is, OutputStream os, long len) throws IOException {
        byte[] buf = new byte[4096];

        if (len == -1) {

            int bytesRead = 0;
            while (true) {
                bytesRead = is.read(buf, 0, buf.length);
                if (bytesRead == -1) {
                    break;
                }
                os.write(buf, 0, bytesRead);
            }
        } else {

            long totalRead = 0;
            while (len - totalRead > 0) {
                int size = buf.length;
                if (size > len - totalRead) {
                    size = (int) (len - totalRead);
                }
                int sizeRead = is.read(buf, 0, size);
                if (sizeRead == -1) {
                    break;
                }
                totalRead += sizeRead;
                os.write(buf, 0, sizeRead);
            }
            if (totalRead < len) {
                throw new EOFException("pumped less than expected");
            }
        }
    }


    public static void pump(InputStream is, OutputStream os) throws IOException {
        pump(is, os, -1);
    }

    public static void skip(InputStream is, long len) throws IOException {
        // skip may skip fewer bytes than asked for, or none, before the end: it is called again,
        // and only a read that finds the end causes EOFException.
        long totalSkipped = 0;
        while (totalSkipped < len) {
            long skipped = is.skip(len - totalSkipped);
            if (skipped <= 0) {
                if (is.read() == -1) {
                    throw new EOFException("skipped less than expected");
                }
                skipped = 1;
            }
            totalSkipped += skipped;
        }
    }

    public static byte[] readBytes(InputStream is, int len) throws IOException {
        byte[] res = new byte[len];
        // A read may return fewer bytes than asked for before the end: it is called again, and
        // only a read that finds the end causes EOFException.
        int bytesRead = 0;
        while (bytesRead < res.length) {
            int read = is.read(res, bytesRead, res.length - bytesRead);
            if (read == -1) {
                throw new EOFException("read less than expected");
            }
            bytesRead += read;
        }
        return res;
    }


    /**
     * Uses the template's runtime class, so each subclass needs an accessible no-argument
     * constructor; failures are rethrown as RuntimeException.
     */
    protected ASN1StreamedPrimitive newInstance(ASN1StreamedPrimitive ref) throws ASN1ParseException {
        try {
            return ref.getClass().newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies the template into a fresh instance; output and input streams are shared with the
     * template, not copied, but for the template's own buffer: each instance gets a new one.
     */
    protected void init(ASN1StreamedPrimitive ref, ASN1StreamedInput.ASN1Element el, ASN1ParseContext context) throws ASN1ParseException {
        originalTag.flags = ref.originalTag.flags;
        originalTag.val = ref.originalTag.val;
        len.encoding = ref.len.encoding;
        len.val = ref.len.val;
        skipContents = ref.skipContents;
        includeHeader = ref.includeHeader;
        os = ref.os instanceof ByteArrayOutputStream ? defaultOutput() : ref.os;
        is = ref.is;

        if (ref.constantValue != null) {
            // The constant is cloned, so each instance holds its own array.
            constantValue = ref.constantValue.clone();
        }

    }

   /**
    * Factory entry used when this template stands for the items of a set: returns a new instance
    * of the same class, copied from this one.
    */
   @Override
   public ASN1StreamedParseable newInstance(ASN1StreamedSetFactory factory, ASN1StreamedInput.ASN1Element el, ASN1ParseContext context) throws ASN1ParseException {
       ASN1StreamedPrimitive res = newInstance(this);

       res.init(this, el, context);

       return res;
   }

    /**
     * Only drops the stream references; neither stream is closed here.
     */
    @Override
    public void closeStreams() throws IOException {
        if(os != null) {
            os = null;
        }
        if(is != null) {
            is = null;
        }
    }
}
