/*
 * Wraps and unwraps the two layers of explicit tagging in the Kerberos message classes. Decoding
 * walks one SEQUENCE: application() strips [APPLICATION n], then each field() or intField() call
 * takes the next [n] field from that SEQUENCE. Calls must therefore follow the schema's field
 * order, and end() confirms nothing is left. Encoding mirrors this: put() and putInt() append
 * context-tagged fields to a DerOutputStream, and sequence() wraps them.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The explicit tags of the Kerberos messages: [APPLICATION n] around a SEQUENCE,
 * and [n] around each field.
 */
final class Asn1Tags {

    private Asn1Tags() {
    }

    /** The SEQUENCE inside [APPLICATION tag]; Asn1Exception (906) for another tag. */
    static DerValue application(DerValue encoding, int tag) throws Asn1Exception, IOException {
        // The whole identifier octet is compared, so class, constructed bit and tag number must
        // all match.
        if (encoding.getTag() != DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) tag)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerValue seq = encoding.getData().getDerValue();
        if (seq.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        return seq;
    }

    /** The value inside the next field [tag] of seq; null if it is optional and absent. */
    static DerValue field(DerValue seq, int tag, boolean optional) throws Asn1Exception, IOException {
        // Only the low five bits, the tag number, are compared. An absent optional field is not
        // consumed, so the next call still sees it.
        if (optional && (seq.getData().available() == 0 || (seq.getData().peekByte() & 0x1F) != tag)) {
            return null;
        }
        DerValue der = seq.getData().getDerValue();
        if ((der.getTag() & 0x1F) != tag) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        return der.getData().getDerValue();
    }

    /** The INTEGER field [tag] that comes next in seq. */
    static int intField(DerValue seq, int tag) throws Asn1Exception, IOException {
        // Required, so a missing field throws rather than giving null.
        return field(seq, tag, false).getBigInteger().intValue();
    }

    /** The optional INTEGER field [tag] that may come next in seq. */
    static Integer optionalIntField(DerValue seq, int tag) throws Asn1Exception, IOException {
        DerValue der = field(seq, tag, true);
        return der == null ? null : der.getBigInteger().intValue();
    }

    /** Asn1Exception (906) when seq holds more than its fields. */
    static void end(DerValue seq) throws Asn1Exception {
        // Called after the last field, so extra trailing fields are refused.
        if (seq.getData().available() > 0) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
    }

    /** Writes encoding as field [tag]; nothing when encoding is null. */
    static void put(DerOutputStream out, int tag, byte[] encoding) throws IOException {
        // A null encoding skips the field, which is how encoders leave out optional fields.
        if (encoding != null) {
            out.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) tag), encoding);
        }
    }

    /** Writes an INTEGER field [tag]. */
    static void putInt(DerOutputStream out, int tag, int value) throws IOException {
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(value);
        put(out, tag, temp.toByteArray());
    }

    /** A SEQUENCE of the fields, inside [APPLICATION tag] unless tag is negative. */
    static byte[] sequence(DerOutputStream fields, int tag) throws IOException {
        DerOutputStream seq = new DerOutputStream();
        seq.write(DerValue.tag_Sequence, fields);
        // A negative tag gives a bare SEQUENCE for types with no application tag.
        if (tag < 0) {
            return seq.toByteArray();
        }
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) tag), seq);
        return out.toByteArray();
    }

    /** A SEQUENCE OF the encodings. */
    static byte[] sequenceOf(byte[][] encodings) throws IOException {
        DerValue[] der = new DerValue[encodings.length];
        for (int i = 0; i < der.length; i++) {
            // Each encoding is parsed back into a DerValue so putSequence can write them in the
            // given order.
            der[i] = new DerValue(encodings[i]);
        }
        DerOutputStream out = new DerOutputStream();
        out.putSequence(der);
        return out.toByteArray();
    }

    /** The elements of a SEQUENCE OF. */
    static DerValue[] elements(DerValue seq) throws Asn1Exception, IOException {
        if (seq.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        java.util.Vector<DerValue> v = new java.util.Vector<>();
        // Reads elements until the contents run out; an empty SEQUENCE gives an empty array.
        while (seq.getData().available() > 0) {
            v.add(seq.getData().getDerValue());
        }
        return v.toArray(new DerValue[v.size()]);
    }
}
