/*
 * Stand-in for the platform class com.ibm.security.util.DerValue, which is not
 * available here: one ASN.1 DER value (tag, length, contents), X.690.
 * It holds only the members this product calls.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

public class DerValue {

    public static final byte tag_Boolean = 0x01;
    public static final byte tag_Integer = 0x02;
    public static final byte tag_BitString = 0x03;
    public static final byte tag_OctetString = 0x04;
    public static final byte tag_Null = 0x05;
    public static final byte tag_ObjectId = 0x06;
    public static final byte tag_Enumerated = 0x0A;
    public static final byte tag_IA5String = 0x16;
    public static final byte tag_GeneralizedTime = 0x18;
    public static final byte tag_GeneralString = 0x1B;
    public static final byte tag_Sequence = 0x30;

    public static final byte TAG_APPLICATION = (byte) 0x40;
    public static final byte TAG_CONTEXT = (byte) 0x80;

    private final byte tag;
    private final byte[] value;
    private final DerInputStream data;

    /** Parses one whole DER value from its encoding. */
    public DerValue(byte[] encoding) throws IOException {
        DerInputStream in = new DerInputStream(encoding);
        DerValue v = in.getDerValue();
        this.tag = v.tag;
        this.value = v.value;
        this.data = new DerInputStream(value);
    }

    public DerValue(byte tag, byte[] value) {
        this.tag = tag;
        this.value = value == null ? new byte[0] : value.clone();
        this.data = new DerInputStream(this.value);
    }

    public static byte createTag(byte tagClass, boolean constructed, byte number) {
        byte t = (byte) (tagClass | number);
        if (constructed) {
            t |= 0x20;
        }
        return t;
    }

    public byte getTag() {
        return tag;
    }

    /** True for a context-specific tag [number]. */
    public boolean isContextSpecific(byte number) {
        return (tag & 0xC0) == 0x80 && (tag & 0x1F) == number;
    }

    /** The contents as a stream; the same stream on every call. */
    public DerInputStream getData() {
        return data;
    }

    public byte[] getDataBytes() throws IOException {
        return value.clone();
    }

    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        writeLength(out, value.length);
        out.write(value);
        return out.toByteArray();
    }

    public BigInteger getBigInteger() throws IOException {
        check(tag_Integer);
        if (value.length == 0) {
            throw new IOException("empty INTEGER");
        }
        return new BigInteger(value);
    }

    public int getEnumerated() throws IOException {
        check(tag_Enumerated);
        return new BigInteger(value).intValue();
    }

    public byte[] getOctetString() throws IOException {
        check(tag_OctetString);
        return value.clone();
    }

    /** A BIT STRING's bits, the first content octet (unused bits) dropped. */
    public BitArray getUnalignedBitString() throws IOException {
        check(tag_BitString);
        if (value.length == 0) {
            throw new IOException("bad BIT STRING");
        }
        // value[0], the unused-bit count, is not checked here. The platform rejects a count
        // outside 0 to 7. Here a larger count shortens the result down to 0 bits, and a negative
        // byte lengthens it with zero bits.
        int bits = (value.length - 1) * 8 - value[0];
        byte[] b = new byte[value.length - 1];
        System.arraycopy(value, 1, b, 0, b.length);
        return new BitArray(Math.max(bits, 0), b);
    }

    /** A GeneralizedTime of the form YYYYMMDDHHMMSS[.f]Z, as a Date. */
    public Date getGeneralizedTime() throws IOException {
        check(tag_GeneralizedTime);
        // Only times that end in Z parse here. The platform also accepts a +hhmm or -hhmm offset,
        // which here ends in an IOException.
        String s = new String(value, StandardCharsets.US_ASCII);
        int dot = s.indexOf('.');
        long fraction = 0;
        if (dot > 0) {
            String f = (s.substring(dot + 1, s.length() - 1) + "000").substring(0, 3);
            fraction = Long.parseLong(f);
            s = s.substring(0, dot) + "Z";
        }
        try {
            return new Date(timeFormat().parse(s).getTime() + fraction);
        } catch (ParseException e) {
            throw new IOException("bad GeneralizedTime " + s);
        }
    }

    public Oid getOID() throws IOException {
        check(tag_ObjectId);
        try {
            return new Oid(toByteArray());
        } catch (GSSException e) {
            throw new IOException("bad OBJECT IDENTIFIER");
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DerValue && ((DerValue) o).tag == tag
            && java.util.Arrays.equals(((DerValue) o).value, value);
    }

    @Override
    public int hashCode() {
        return tag ^ java.util.Arrays.hashCode(value);
    }

    private void check(byte expected) throws IOException {
        if (tag != expected) {
            throw new IOException("DER tag " + (tag & 0xff) + " where " + expected + " is expected");
        }
    }

    static SimpleDateFormat timeFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        f.setLenient(false);
        return f;
    }

    static void writeLength(ByteArrayOutputStream out, int len) {
        if (len < 0x80) {
            out.write(len);
        } else {
            int n = len > 0xFFFFFF ? 4 : len > 0xFFFF ? 3 : len > 0xFF ? 2 : 1;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) {
                out.write(len >>> (8 * i));
            }
        }
    }
}
