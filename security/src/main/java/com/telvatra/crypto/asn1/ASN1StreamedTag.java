/*
 * Models one ASN.1 identifier as flags, the top three bits of the identifier octet (class plus
 * constructed bit), and val, the tag number. read and write handle the single-octet form for
 * numbers up to 30 and the long form. In the long form a marker octet with low bits 31 is followed
 * by base-128 groups, with the high bit set on all but the last, and getLen returns the byte count
 * write produces. An all-zero tag counts as empty, and write refuses to emit it.
 */
package com.telvatra.crypto.asn1;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ASN1StreamedTag {
    public static final int TAG_CLASS_UNIVERSAL = 0;
    public static final int TAG_CLASS_APPLICATION = 64;
    public static final int TAG_CLASS_CONTEXT_SPECIFIC = 128;
    public static final int TAG_CLASS_PRIVATE = 192;
    public static final int TAG_CLASS_MASK = 192;
    public static final int TAG_COMPOUND_MASK = 32;
    public static final int TAG_VALUE_MASK = 31;
    /**
     * SEQUENCE and SET already carry the constructed bit: 48 splits into flags 0x20 and number 16.
     */
    public static final int TAG_SEQUENCE = 48;
    public static final int TAG_SET = 49;
    public static final int TAG_BOOLEAN = 1;
    public static final int TAG_INTEGER = 2;
    public static final int TAG_BIT_STRING = 3;
    public static final int TAG_OCTET_STRING = 4;
    public static final int TAG_NULL = 5;
    public static final int TAG_OBJECT_IDENTIFIER = 6;
    public static final ASN1StreamedTag INTEGER                 = new ASN1StreamedTag(TAG_INTEGER);
    public static final ASN1StreamedTag OCTET_STRING            = new ASN1StreamedTag(TAG_OCTET_STRING);
    public static final ASN1StreamedTag OCTET_STRING_COMPOUND   = new ASN1StreamedTag(TAG_OCTET_STRING | TAG_COMPOUND_MASK);
    public static final ASN1StreamedTag OBJECT_IDENTIFIER       = new ASN1StreamedTag(TAG_OBJECT_IDENTIFIER);
    public static final ASN1StreamedTag NULL                    = new ASN1StreamedTag(TAG_NULL);
    public static final ASN1StreamedTag SEQUENCE                = new ASN1StreamedTag(TAG_SEQUENCE);
    public static final ASN1StreamedTag SET                     = new ASN1StreamedTag(TAG_SET);
    /**
     * All zero, which isEmpty reports as no tag.
     */
    public static final ASN1StreamedTag EMPTY                   = new ASN1StreamedTag(0);
    
    public int flags;
    public int val;

    /**
     * Only the low five bits of the index survive, so index 33 gives the same identifier as index
     * 1.
     */
    public static int contextSpecific(int tagIndex) {
        return (TAG_CLASS_CONTEXT_SPECIFIC | TAG_COMPOUND_MASK) | (TAG_VALUE_MASK & tagIndex);
    }

    public ASN1StreamedTag() {
        val = 0;
        flags = 0;
    }

    /**
     * Masks flags to the top three bits but keeps val unmasked, so numbers of 31 and above can be
     * set.
     */
    public ASN1StreamedTag(int flags, int val) {
        this.flags = flags & 0xE0;
        this.val = val;
    }

    /**
     * Splits one identifier octet: 0xA1 gives flags 0xA0 and number 1.
     */
    public ASN1StreamedTag(int val) {
        this.flags = val & 0xE0;
        this.val = val & TAG_VALUE_MASK;
    }

    /**
     * A null source leaves the tag empty.
     */
    public ASN1StreamedTag(ASN1StreamedTag tag) {
        if (null != tag) {
            this.flags = tag.flags;
            this.val = tag.val;
        }
    }

    /**
     * Returns how many bytes were consumed. At end of stream an optional read returns 0 and leaves
     * the fields unchanged; otherwise it throws EOFException. Example: 0x9F 0x81 0x00 gives flags
     * 0x80 and number (1 << 7) | 0 = 128, and returns 3.
     */
    public int read(InputStream data, boolean optional) throws IOException {
        int res = 0;
        int i = data.read();

        if (i == -1) {
            if (optional) {
                return 0;
            } else {
                throw new EOFException("tag expected");
            }
        } else {
            res++;

            flags = i & 0xE0;

            i = i & TAG_VALUE_MASK;
            if (i == TAG_VALUE_MASK) {
                i = 0;
                int j;
                do {
                    j = data.read();
                    if (j == -1) {
                        throw new EOFException("tag continue expected");
                    } else {
                        res++;
                    }
                    i = (i << 7) | ((j & 0x7F));
                } while ((j & 0x80) != 0);
            }
            this.val = i;
        }

        return res;
    }

    public void write(OutputStream data) throws IOException {
        if (isEmpty())
            throw new IOException("tag.isEmpty()");

        // Numbers of 31 and above use the long form. The groups are emitted most significant
        // first, as read expects.
        if (val < TAG_VALUE_MASK) {
            data.write(flags | val);
        } else {
            data.write(flags | TAG_VALUE_MASK);

            // Finds the shift of the most significant 7-bit group; for 128 it stops at 7, so the
            // bytes written are flags | 0x1F, 0x81, 0x00; a number of exactly 31 takes two bytes.
            int shift = 0;
            while ((val >> (shift + 7)) > 0) {
                shift += 7;
            }
            for (; shift > 0; shift -= 7) {
                data.write(((val >> shift) & 0x7F) | 0x80);
            }
            data.write(val & 0x7F);
        }
    }

    /**
     * Matches write's output: one byte, plus one for each 7-bit group in the long form; 128 gives
     * 3 and 31 gives 2.
     */
    public int getLen() {
        int res = 0;

        if (val < TAG_VALUE_MASK) {
            res++;
        } else {
            res++;

            int i = val;
            while (i > 0) {
                i = i >> 7;
                res++;
            }
        }
        return res;
    }

    public int getTagClass() {
        return flags & TAG_CLASS_MASK;
    }

    public boolean getTagCompound() {
        return (flags & TAG_COMPOUND_MASK) != 0;
    }

    public void setTagCompound(boolean value) {
        if (value) {
            flags |= TAG_COMPOUND_MASK;
        } else {
            flags &= ~TAG_COMPOUND_MASK;
        }
    }

    /**
     * Constructed or non-universal tags are always accepted; among universal primitive tags OCTET
     * STRING is accepted, while BOOLEAN, INTEGER, BIT STRING, NULL, OBJECT IDENTIFIER and unlisted
     * numbers are not.
     */
    public boolean isBEREncodable() {
        if ((getTagClass() == TAG_CLASS_UNIVERSAL) && !getTagCompound()) {
            switch (val) {
                case TAG_BOOLEAN:
                    return false;
                case TAG_INTEGER:
                    return false;
                case TAG_BIT_STRING:
                    return false;
                case TAG_OCTET_STRING:
                    return true;
                case TAG_NULL:
                    return false;
                case TAG_OBJECT_IDENTIFIER:
                    return false;
                case TAG_SEQUENCE:
                    return true;
                case TAG_SET:
                    return true;
                default:
                    return false;
            }
        } else {
            return true;
        }
    }

    public static void checkEquals(ASN1StreamedTag tag1, ASN1StreamedTag tag2) throws ASN1ParseException {
        if (!equals(tag1, tag2))
            throw new ASN1IncorrectTagException();
    }

    /**
     * Two nulls are equal; otherwise both flags and number must match.
     */
    public static boolean equals(ASN1StreamedTag tag1, ASN1StreamedTag tag2) {
        if (tag1 == null) {
            return tag2 == null;
        } else if (tag2 == null) {
            return false;
        } else {
            return (tag1.flags == tag2.flags) && (tag1.val == tag2.val);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (super.equals(obj)) {
            return true;
        } else if (obj instanceof ASN1StreamedTag) {
            ASN1StreamedTag tag = (ASN1StreamedTag) obj;
            return equals(this, tag);
        } else {
            return false;
        }
    }

    public boolean isEmpty() {
        return (val == 0) && (flags == 0);
    }
}
