package com.telvatra.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Class ASN1StreamedSet represents special kind of
 * list of elements which implement ASN1StreamedParseable
 * (and probably ASN1StreamedEncodable).
 * It doesn't parse or encode contents itself. It collects
 * list of items of same type, which in turn parse and encode
 * the contents.
 *
 */
public class ASN1StreamedSet implements ASN1StreamedParseable, ASN1StreamedEncodable {
    /**
     * Class SetElement represents element of list.
     * Stored value is ASN1StreamedParseable
     */
    public static class SetElement {
        /**
         * Interface (depending on has this
         * items ASN1StreamedEncodable or not).
         * It may be written in encoding process
         */
        public ASN1StreamedEncodable encodable;
        /**
         * Interface given at creation. It should
         * be derived from ASN1StreamedParseable
         * because receiveData method is called for
         * it to fill the data.
         * It also may be ASN1StreamedEncodable
         */
        public ASN1StreamedParseable parsable;

        /**
         * Any additional object attached to the element
         */
        public Object extension;

        /**
         * encodable stays null when the parsable cannot encode, and getLen, write and closeStreams
         * then throw on it.
         */
        public SetElement(ASN1StreamedParseable parsable) {
            this.parsable = parsable;
            if(parsable instanceof ASN1StreamedEncodable) {
                encodable = (ASN1StreamedEncodable)parsable;
            }
        }
    }
    /**
     * Interface using for creation of new instances of elements
     */
    private ASN1StreamedSetFactory factory;
    /**
     * Tag used for writing to stream
      */
    private ASN1StreamedTag tag = new ASN1StreamedTag();
    /**
     * Length used for writing to stream
     * Length is calculated in dynamic
     */
    private ASN1StreamedLength len = new ASN1StreamedLength(ASN1StreamedEncoding.DER);
    /**
     * List of elements
      */
    protected List<SetElement> list = new ArrayList<SetElement>();
    /**
     * If true, header omitted when only one item in list
     */
    private boolean omitHeaderForSingle = false;

    /**
     * true if header has been processed
     * used for check do we need parse header
     */
    private boolean headerProcessed = false;

    /**
     * Nesting level of the set header, -1 until known
     */
    private int headLevel = -1;

    /**
     * Counts nested setCurrent calls; headParseFinished runs when it returns to zero.
     */
    private int entryCounter = 0;



    /**
     *
     * @param factory interface using for producing new instances of items
     * @param omitHeaderForSingle if true header is omitting when only one item exists
     */
    public ASN1StreamedSet(ASN1StreamedSetFactory factory, boolean omitHeaderForSingle) {
        this(ASN1StreamedTag.SET, factory, omitHeaderForSingle);
    }
    /**
     *
     * @param tag tag for this item (SET or SEQUENCE are expected)
     * @param factory interface using for producing new instances of items
     * @param omitHeaderForSingle if true header is omitting when only one item exists
     */
    public ASN1StreamedSet(ASN1StreamedTag tag, ASN1StreamedSetFactory factory, boolean omitHeaderForSingle) {
        this.tag.flags = tag.flags;
        this.tag.val = tag.val;
        this.factory = factory;
        this.omitHeaderForSingle = omitHeaderForSingle;
    }

    @Override
    public void setCurrent(ASN1StreamedInput.ASN1Element el, boolean implicit, ASN1ParseContext context) throws IOException {
        entryCounter++;
        Counter.INSTANCE.inc(this);
        // The set's own header is claimed only once, when it is implicit or carries the set tag.
        boolean needProcessHead = !headerProcessed && (implicit || ASN1StreamedTag.equals(tag, el.tag));
        if(needProcessHead) {
            headLevel = context.getLevel();
            headerProcessed = true;
        }
        if(entryCounter == 1) {
            headParseStarted();
        }


        if(!needProcessHead) {
           // Parsing started at an item rather than at the set header, so the current level is
           // taken as the first item's level.
           if(headLevel == -1) {
               // set start not from set tag
               headLevel = context.getLevel() - 1;
           }

            // Only elements one level below the header start a new item; deeper ones are passed to
            // the last item.
            if(context.getLevel() == headLevel + 1) {
                // add new item
                ASN1StreamedParseable parsable = factory.newInstance(factory, el, context);
                SetElement setElement = new SetElement(parsable);
                list.add(setElement);
            }
            SetElement current = getCurrent();
            current.parsable.setCurrent(el, false, context);
        }
    }

    @Override
    public void receiveData(InputStream str, long len, ASN1ParseContext context) throws IOException {
        if(headLevel == -1) {
            throw new ASN1ParseException("headLevel not initialized");
        }

        SetElement el = getCurrent();
        if(el == null) {
            throw new ASN1ParseException("getCurrent returned null");
        }
        el.parsable.receiveData(str, len, context);
    }

    @Override
    public boolean tagValid(ASN1StreamedTag tag, ASN1ParseContext context) throws IOException {
        // Until headLevel is known, this behaves as a check of the set tag or a first item tag.
        if(headLevel != -1) {
            if(context.getLevel() == headLevel) {
                // header level
            } else {
                // start of item or subitem. Check against current item
                SetElement el = getCurrent();
                if(el == null) {
                    throw new ASN1ParseException("getCurrent returned null");
                }
                return el.parsable.tagValid(tag, context);
            }
        }
        boolean res = ASN1StreamedTag.equals(this.tag, tag);
        if(!res) {
            res = factory.tagValid(tag, context);
        }
        return res;
    }

    @Override
    public boolean needParseContents(ASN1StreamedTag tag, ASN1ParseContext context) throws IOException {
        if(headLevel != -1) {
            if(context.getLevel() == headLevel) {
                // header level
            } else {
                // start of item or subitem. Check against current item
                SetElement el = getCurrent();
                if(el == null) {
                    throw new ASN1ParseException("getCurrent returned null");
                }
                return el.parsable.needParseContents(tag, context);
            }
        }
        return true;
    }


    @Override
    public long getLen(ASN1StreamedEncoding encoding, boolean implicit) throws ASN1EncodeException {

        long res = 0;
        for (SetElement el: list)  {
            // Items are always written with their own headers, even when the set is implicit.
            res+= el.encodable.getLen(encoding, false);
        }
        len.val = res;

        // Must give the same header decision as write, or the length will not match the bytes
        // written.
        if(!implicit && !(omitHeaderForSingle && list.size() == 1)) {
            res += tag.getLen();
            res += len.getLen(encoding, tag);
        }

        return res;
    }


    @Override
    public void write(OutputStream data, ASN1StreamedEncoding encoding, boolean implicit) throws IOException {

        if(!implicit && !(omitHeaderForSingle && list.size() == 1)) {
            tag.write(data);
            len.write(data, encoding, tag);
        }


        for(SetElement el: list)  {
            el.encodable.write(data, encoding, false);
        }

        if(!implicit && !(omitHeaderForSingle && list.size() == 1)) {
            len.writeTerminator(data, encoding, tag);
        }
    }

    private SetElement getCurrent() {
        if(list.size() == 0) {
            return null;
        }
        return list.get(list.size() - 1);
    }

    @Override
    public void parseFinished(ASN1ParseContext context) throws IOException {
        entryCounter--;
        Counter.INSTANCE.dec(this);
        SetElement current = getCurrent();
        // Only events at item depth or deeper are forwarded to the current item.
        if(current !=null && context.getLevel() >= headLevel + 1)  { // beginning of element content
            current.parsable.parseFinished(context);
        }

        if(entryCounter == 0) {
           headParseFinished();
        }
    }


    /**
     * Paired with headParseFinished, so Counter sees one extra entry for the whole set.
     */
    protected void headParseStarted() {
       Counter.INSTANCE.inc(this);
    }

    protected void headParseFinished() throws IOException {
        Counter.INSTANCE.dec(this);
    }

    @Override
    public void closeStreams() throws IOException {
        for(SetElement el : list) {
            el.encodable.closeStreams();
            el.parsable.closeStreams();
        }
    }

}
