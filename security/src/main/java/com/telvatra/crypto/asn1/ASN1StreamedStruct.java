/*
 * Parses and encodes an ASN.1 constructed value as an ordered list of child schemas, driven by
 * streaming callbacks. On parse, setCurrent is called for each element at its nesting level from
 * the context. The first call fixes headLevel. Elements one level below it are matched in order
 * against the list, skipping absent optional entries. Anything deeper is delegated to the child
 * chosen last, and needParseContents, receiveData, tagValid and parseFinished route the same way.
 * On encode, getLen sizes every present child and stores the lengths that write then emits, and a
 * configured instance serves as a prototype that newInstance copies with fresh child objects.
 */
package com.telvatra.crypto.asn1;

import com.telvatra.crypto.asn1.ASN1StreamedInput.ASN1Element;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ASN1StreamedStruct implements ASN1StreamedParseable, ASN1StreamedEncodable, ASN1StreamedSetFactory {
    /**
     * The struct's own header tag; left empty it makes the struct untagged, so its first element
     * is taken as its first child rather than as a header.
     */
    protected ASN1StreamedTag tag = new ASN1StreamedTag();
    /**
     * Length of the struct's contents: taken from the element header on parse, recomputed by
     * getLen on encode; its encoding comes from the constructor.
     */
    protected ASN1StreamedLength len = new ASN1StreamedLength();

    /**
     * When true, the children's contents are skipped rather than parsed, and elements past the end
     * of the list are tolerated instead of failing.
     */
    public boolean skipChildren = false;

    /**
     * Child schemas in the order they must appear; the StructElement objects from the constructor
     * array are held directly, not copied.
     */
    protected List<StructElement> list = new ArrayList<ASN1StreamedStruct.StructElement>();

    //-2: head element not reached yet, -1: head element reached, >= 0: index of the current child
    protected int currentIndex = -2;

    /**
     * Nesting level of the struct's header, or one less than the first child's level when
     * untagged, so direct children always sit at headLevel + 1; -1 until the first setCurrent.
     */
    protected int headLevel = -1;
    /**
     * Counts setCurrent calls not yet balanced by parseFinished, at any depth; reaching 1 marks
     * the start of the struct and returning to 0 its end.
     */
    protected int entryCounter = 0;

    /**
     * Schema entry for one child: what parses and encodes it, whether it may be absent, and an
     * optional wrapping tag that is either explicit (an extra header around the child) or implicit
     * (replacing the child's own tag).
     */
    public static class StructElement {
        /**
         * Usually the same object as parsable, set through cast; null when the parsable cannot
         * encode.
         */
        public ASN1StreamedEncodable encodable;
        public ASN1StreamedParseable parsable;

        public boolean optional;
        public boolean implicit;
        /**
         * Empty means the child is untagged and is matched by its own tagValid.
         */
        public ASN1StreamedTag tag = new ASN1StreamedTag();
        /**
         * Length of the wrapping tag's contents: set from the parsed header on a match and from
         * the child's size in getLen.
         */
        public ASN1StreamedLength len;

        /**
         * Cleared only when parsing skips a missing optional child; encoding omits optional
         * children whose present is false.
         */
        public boolean present = true;

        public StructElement(ASN1StreamedParseable parsable) {
            this(cast(parsable), parsable, null, null, false, false);
        }

        public StructElement(ASN1StreamedParseable parsable, boolean optional) {
            this(cast(parsable), parsable, null, null, optional, false);
        }

        public StructElement(ASN1StreamedParseable parsable, boolean optional, boolean implicit) {
            this(cast(parsable), parsable, null, null, optional, implicit);
        }

        public StructElement(ASN1StreamedParseable parsable, byte tagVal, ASN1StreamedEncoding lenEncoding) {
            this(parsable, tagVal, lenEncoding, false, false);
        }

        public StructElement(ASN1StreamedParseable parsable, int tagVal, boolean optional, boolean implicit) {
            this(parsable, tagVal, ASN1StreamedEncoding.UNDEFINED, optional, implicit);
        }

        /**
         * The length encoding applies to the wrapping tag's header; ASN1StreamedTag(int) splits
         * the int into class and constructed bits and a five-bit number.
         */
        public StructElement(ASN1StreamedParseable parsable, int tagVal, ASN1StreamedEncoding lenEncoding, boolean optional, boolean implicit) {
            this(cast(parsable), parsable, new ASN1StreamedTag(tagVal), new ASN1StreamedLength(lenEncoding), optional, implicit);
        }

        /**
         * Copies ref's tag, length and flags into fresh objects and asks ref's parsable, as a
         * factory, for a new child instance, so parsing this copy never touches the prototype's
         * children.
         */
        public StructElement(StructElement ref, ASN1Element el, ASN1ParseContext context) throws IOException {
            this(
                    newInstance(ref.parsable, el, context),
                    new ASN1StreamedTag(ref.tag),
                    new ASN1StreamedLength(ref.len),
                    ref.optional,
                    ref.implicit
            );
        }

        public StructElement(ASN1StreamedParseable parsable, ASN1StreamedTag tag, ASN1StreamedLength len, boolean optional, boolean implicit) {
            this(cast(parsable), parsable, tag, len, optional, implicit);
        }

        /**
         * Copies the tag's fields into this element's own tag instead of keeping the reference, so
         * later changes to the element leave shared tag objects alone; a null tag leaves it empty,
         * meaning untagged.
         */
        public StructElement(ASN1StreamedEncodable encodable, ASN1StreamedParseable parsable, ASN1StreamedTag tag, ASN1StreamedLength len, boolean optional, boolean implicit) {
            this.encodable = encodable;
            this.parsable = parsable;
            if (null != tag) {
                this.tag.flags = tag.flags;
                this.tag.val = tag.val;
            }
            this.len = len;
            this.optional = optional;
            this.implicit = implicit;
        }

        /**
         * The context tag is constructed and context-specific: index 2 gives 0x80 | 0x20 | 2 =
         * 0xA2, which becomes flags 0xA0 and number 2; only the low five bits of the index are
         * kept.
         */
        public static StructElement contextSpecific(ASN1StreamedParseable parsable, int tagIndex) {
            return new StructElement(parsable, ASN1StreamedTag.contextSpecific(tagIndex), false, false);
        }

        public static StructElement optionalContextSpecific(ASN1StreamedParseable parsable, int tagIndex) {
            return new StructElement(parsable, ASN1StreamedTag.contextSpecific(tagIndex), true, false);
        }
        
        /**
         * The DER variants fix the wrapper's length encoding to DER; the others leave it
         * UNDEFINED.
         */
        public static StructElement optionalContextSpecificDER(ASN1StreamedParseable parsable, int tagIndex) {
            return new StructElement(parsable, ASN1StreamedTag.contextSpecific(tagIndex), ASN1StreamedEncoding.DER, true, false);
        }

        /**
         * Implicit: the context tag replaces the child's own tag, and the child is handed the
         * matching element itself.
         */
        public static StructElement optionalContextSpecificImplicit(ASN1StreamedParseable parsable, int tagIndex) {
            return new StructElement(parsable, ASN1StreamedTag.contextSpecific(tagIndex), true, true);
        }
        
        public static StructElement optionalContextSpecificImplicitDER(ASN1StreamedParseable parsable, int tagIndex) {
            return new StructElement(parsable, ASN1StreamedTag.contextSpecific(tagIndex), ASN1StreamedEncoding.DER, true, true);
        }

        public static StructElement required(ASN1StreamedParseable parsable) {
            return new StructElement(parsable);
        }

        public static StructElement contextSpecificImplicit(ASN1StreamedParseable parsable, int tagIndex) {
            return new StructElement(parsable, ASN1StreamedTag.contextSpecific(tagIndex), false, true);
        }

        /**
         * Untagged optional child; it counts as absent when the next element fails this child's
         * tagValid.
         */
        public static StructElement optional(ASN1StreamedParseable parsable) {
            return new StructElement(parsable, true, false);
        }


        /**
         * Throws ClassCastException if parsable does not implement ASN1StreamedSetFactory; the
         * factory is passed to itself as its first argument.
         */
        private static ASN1StreamedParseable newInstance(ASN1StreamedParseable parsable, ASN1Element el, ASN1ParseContext context) throws IOException {
            ASN1StreamedSetFactory factory = (ASN1StreamedSetFactory) parsable;
            return factory.newInstance(factory, el, context);
        }

        private static ASN1StreamedEncodable cast(ASN1StreamedParseable obj) {
            if (obj instanceof ASN1StreamedEncodable) {
                return (ASN1StreamedEncodable) obj;
            }
            return null;
        }
    }

    /**
     * Needed by newInstance(ASN1StreamedStruct), which builds copies reflectively through the
     * no-argument constructor.
     */
    public ASN1StreamedStruct() {
    }

    public ASN1StreamedStruct(StructElement[] arr) {
        this(ASN1StreamedEncoding.UNDEFINED, arr);
    }

    /**
     * A null array leaves the list empty; the same StructElement objects go into the list, so
     * their parse state lives in them.
     */
    public ASN1StreamedStruct(ASN1StreamedEncoding encoding, StructElement[] arr) {
        if (null != arr) {
            for (StructElement el : arr) {
                list.add(el);
            }
        }
        len.encoding = encoding;
    }

    /**
     * Decides whether to descend into the current element. A header with an empty tag is rejected,
     * and any other header must be descended into. With skipChildren nothing below is parsed, and
     * deeper elements are decided by the active child. An explicit wrapper's contents are the
     * child's element, so the answer there is true, while untagged or implicit children decide for
     * themselves.
     */
    @Override
    public boolean needParseContents(ASN1StreamedTag tag, ASN1ParseContext context) throws IOException {
        if (currentIndex == -2) {
            throw new ASN1ParseException("unexpected");
        } else if (currentIndex == -1) {
            if (tag.isEmpty())
                throw new ASN1ParseException("unexpected");
            else
                return true;
        } else if (skipChildren) {
            return false;
        } else {
            //StructElement wrappers ASN1StreamedParseable
            StructElement se = getCurrentElementForDelegation(context);
            if (null != se) {
                return se.parsable.needParseContents(tag, context);
            } else {
                StructElement el = list.get(currentIndex);
                if (el.tag.isEmpty() || el.implicit)
                    return el.parsable.needParseContents(tag, context);
                else
                    return true;
            }
        }
    }

    /**
     * Takes primitive contents for the current element. The header itself must not be primitive,
     * and with skipChildren the bytes are read past. Deeper data goes to the active child, and at
     * child level only an untagged or implicit child may take data, since an explicit wrapper is
     * constructed.
     */
    @Override
    public void receiveData(InputStream stream, long len, ASN1ParseContext context) throws IOException {
        if (currentIndex == -1)
            throw new ASN1ParseException("unexpected");
        else if (skipChildren)
            ASN1StreamedPrimitive.skip(stream, len);
        else {
            StructElement se = getCurrentElementForDelegation(context);
            if (null != se) {
                se.parsable.receiveData(stream, len, context);
            } else {
                StructElement el = list.get(currentIndex);
                if (el.tag.isEmpty() || el.implicit)
                    el.parsable.receiveData(stream, len, context);
                else
                    throw new ASN1ParseException("unexpected");
            }
        }
    }

    /**
     * An untagged struct accepts any tag as its header and a tagged one only its own; deeper
     * elements ask the active child; a direct child's tag passes here and is checked in
     * setCurrent.
     */
    @Override
    public boolean tagValid(ASN1StreamedTag tag, ASN1ParseContext context) throws IOException {
        if ((currentIndex == -1) || (currentIndex == -2)) {
            if (this.tag.isEmpty()) {
                return true;
            } else {
                return ASN1StreamedTag.equals(tag, this.tag);
            }
        } else {
            //StructElement wrappers ASN1StreamedParseable
            StructElement se = getCurrentElementForDelegation(context);
            if (null != se) {
                return se.parsable.tagValid(tag, context);
            }
        }
        return true;
    }

    /**
     * Called as each element starts, at any depth: the first call fixes the head, later calls
     * either delegate a deeper element or match a direct child.
     */
    @Override
    public void setCurrent(ASN1Element el, boolean implicit, ASN1ParseContext context) throws IOException {
        entryCounter++;
        Counter.INSTANCE.inc(this);

        boolean continueParse = true;

        // First call at level L: a tagged struct treats el as its own header, so headLevel = L and
        // children follow at L + 1; an untagged struct treats el as its first child, so headLevel
        // = L - 1 and matching continues below with this same el.
        if (currentIndex == -2) {
            if (tag.isEmpty()) {
                len.encoding = el.len.encoding;
                len.val = el.len.val;

                headLevel = context.getLevel() - 1;
                currentIndex++;
                //continue parsing current element in wrapper mode
            } else {
                len.encoding = el.len.encoding;
                len.val = el.len.val;

                headLevel = context.getLevel();
                currentIndex++;
                //stop parsing current element in wrapper mode
                continueParse = false;
            }
        }

        //only on the first entry
        if (entryCounter == 1) {
            headParseStarted();
        }

        if (continueParse) {
            // An element deeper than headLevel + 1 belongs inside the current child and is passed
            // on unchanged.
            StructElement se = getCurrentElementForDelegation(context);
            if (null != se) {
                se.parsable.setCurrent(el, implicit, context);
            } else {
                // A direct child: move to the next schema entry and search forward from there.
                currentIndex++;
                if (currentIndex >= list.size()) {
                    if (skipChildren) {
                        //do nothing
                    } else {
                        throw new ASN1ParseException("no more child elements expected");
                    }
                } else {
                    // A tagged entry needs an exact match of class, constructed bit and number; an
                    // untagged entry asks its parsable. A mismatched optional entry is marked
                    // absent and the search moves on, so with entries [optional [0], required
                    // INTEGER] an INTEGER element skips [0] and lands on index 1.
                    boolean found = false;
                    while (!found) {
                        if (currentIndex >= list.size()) {
                            throw new ASN1ParseException("no more child elements expected");
                        }
                        se = list.get(currentIndex);
                        if (!se.tag.isEmpty()) {
                            if (ASN1StreamedTag.equals(el.tag, se.tag)) {
                                // An explicit child is not told about its wrapper; it first sees
                                // the inner element, delegated on the next call one level deeper.
                                // Only an implicit child receives el itself, flagged implicit.
                                se.len = new ASN1StreamedLength(el.len);
                                if (se.implicit) {
                                    se.parsable.setCurrent(el, true, context);
                                }
                                found = true;
                            }
                        } else {
                            if (se.implicit)
                                throw new ASN1ParseException("not tagged element can not be implicit");
                            if (!se.parsable.tagValid(el.tag, context)) {
                                //tag doesn't match ASN1StreamedParseable
                            } else {
                                se.parsable.setCurrent(el, false, context);
                                found = true;
                            }
                        }
                        if (found) {
                            list.get(currentIndex).present = true;
                        } else {
                            if (se.optional) {
                                //skip the missing optional element
                                se.present = false;
                                currentIndex++;
                            } else {
                                // A required entry that does not match is passed to checkRequired.
                                ASN1StreamedInput.checkRequired(false);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors setCurrent: each call ends one element at the context's current level.
     */
    @Override
    public void parseFinished(ASN1ParseContext context) throws IOException {
        entryCounter--;
        Counter.INSTANCE.dec(this);

        if (headLevel != -1) {
            // Only finishes at or below child level are forwarded. An explicit wrapper's own end
            // at headLevel + 1 is not, because the child never saw that header. Extra children
            // that skipChildren let past the end of the list have no element to finish.
            if (context.getLevel() >= (headLevel + 1) && currentIndex < list.size()) {
                StructElement el = list.get(currentIndex);
                if (el.tag.isEmpty() || el.implicit || (context.getLevel() > (headLevel + 1))) {
                    el.parsable.parseFinished(context);
                }
            }
        }

        if (entryCounter == 0) {
            headParseFinished();
        }
    }

    /**
     * Hooks for subclasses, run when the first element starts and when the last open one ends; the
     * base versions only feed the debug Counter.
     */
    protected void headParseStarted() throws IOException {
        Counter.INSTANCE.inc(this);
    }

    protected void headParseFinished() throws IOException {

        Counter.INSTANCE.dec(this);
    }


    /**
     * Returns the current child when the context is deeper than direct-child level, otherwise
     * null; before the head is fixed (headLevel -1) it returns null.
     */
    private StructElement getCurrentElementForDelegation(ASN1ParseContext context) throws ASN1ParseException {
        if ((headLevel != -1) && (context.getLevel() > (headLevel + 1))) {
            //delegate
            if (currentIndex >= list.size()) {
                throw new ASN1ParseException("no more child elements expected");
            }else {
                return list.get(currentIndex);
            }
        }
        return null;
    }

    /**
     * Returns the encoded size and stores each tagged child's content size in its len and the
     * struct's content size in len, the length objects write emits, so getLen has to run before
     * write. Example: a present child whose encodable reports 5 bytes under a one-byte context tag
     * adds 5 + 1 + the size of its length field.
     */
    @Override
    public long getLen(ASN1StreamedEncoding encoding, boolean implicit) throws ASN1EncodeException {
        long res = 0;

        for (StructElement el : list) {
            if (el.optional && !el.present) {
                continue;
            }
            long childLen = el.encodable.getLen(encoding, el.implicit);

            res += childLen;
            if (!el.tag.isEmpty()) {
                el.len.val = childLen;

                res += el.tag.getLen();
                res += el.len.getLen(encoding, el.tag);
            }
        }

        len.val = res;

        // implicit means an outer tag replaces this header, so only the contents count; an
        // untagged struct never adds a header.
        if (!implicit && !tag.isEmpty()) {
            res += tag.getLen();
            res += len.getLen(encoding, tag);
        }
        return res;
    }

    /**
     * Emits the header, then each present child wrapped in its tag and length when tagged, plus
     * the terminators ASN1StreamedLength writes for the chosen encoding; each child gets its
     * entry's implicit flag, so an implicit one leaves out its own header.
     */
    @Override
    public void write(OutputStream data, ASN1StreamedEncoding encoding, boolean implicit) throws IOException {
        if (!implicit && !tag.isEmpty()) {
            tag.write(data);
            len.write(data, encoding, tag);
        }
        for (StructElement el : list) {
            if (el.optional && !el.present) {
                continue;
            }
            if (!el.tag.isEmpty()) {
                el.tag.write(data);
                el.len.write(data, encoding, el.tag);
            }
            el.encodable.write(data, encoding, el.implicit);
            if (!el.tag.isEmpty()) {
                el.len.writeTerminator(data, encoding, el.tag);

            }
        }
        // The closing terminator for the struct's own length is requested whenever implicit is
        // false, whether or not the struct has a tag.
        if (!implicit) {
            len.writeTerminator(data, encoding, tag);
        }
    }

    /**
     * Creates an instance of ref's runtime class by reflection, so every subclass used as a
     * prototype needs an accessible no-argument constructor; failures surface as unchecked
     * RuntimeException.
     */
    protected ASN1StreamedStruct newInstance(ASN1StreamedStruct ref) throws ASN1ParseException {
        try {
            return ref.getClass().newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies the prototype's settings and builds fresh children; a subclass can extend this to
     * copy its own state.
     */
    protected void init(ASN1StreamedStruct ref, ASN1Element el, ASN1ParseContext context) throws IOException {
        skipChildren = ref.skipChildren;

        tag.flags = ref.tag.flags;
        tag.val = ref.tag.val;

        len.encoding = ref.len.encoding;
        len.val = ref.len.val;

        copyChildren(ref, el, context);
    }

    protected void copyChildren(ASN1StreamedStruct ref, ASN1Element el, ASN1ParseContext context) throws IOException {
        for (StructElement refEl : ref.list) {
            StructElement se = new StructElement(refEl, el, context);
            list.add(se);
        }
    }

    /**
     * Factory entry point: returns a new struct of the same class, configured like this one, with
     * its own child instances and parse state starting at -2.
     */
    @Override
    public ASN1StreamedParseable newInstance(ASN1StreamedSetFactory factory, ASN1Element el, ASN1ParseContext context) throws IOException {
        ASN1StreamedStruct res = newInstance(this);
        res.init(this, el, context);
        return res;
    }

    /**
     * Asks every child to close streams through both references; when cast made them the same
     * object, that object is called twice.
     */
    @Override
    public void closeStreams() throws IOException {
        for (StructElement el : list) {
            el.encodable.closeStreams();
            el.parsable.closeStreams();
        }
    }
}
