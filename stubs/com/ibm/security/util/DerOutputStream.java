/*
 * Stand-in for the platform class com.ibm.security.util.DerOutputStream, which is not
 * available here: writes DER values (X.690) into a byte buffer.
 * It holds only the members this product calls.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

public class DerOutputStream extends ByteArrayOutputStream {

    public DerOutputStream() {
        super();
    }

    /** Writes tag, length and the bytes written so far to content. */
    public void write(byte tag, DerOutputStream content) throws IOException {
        write(tag, content.toByteArray());
    }

    public void write(byte tag, byte[] value) throws IOException {
        write(tag);
        DerValue.writeLength(this, value.length);
        write(value);
    }

    public void putDerValue(DerValue v) throws IOException {
        write(v.toByteArray());
    }

    public void putInteger(int i) throws IOException {
        putInteger(BigInteger.valueOf(i));
    }

    public void putInteger(BigInteger i) throws IOException {
        write(DerValue.tag_Integer, i.toByteArray());
    }

    public void putEnumerated(int i) throws IOException {
        write(DerValue.tag_Enumerated, BigInteger.valueOf(i).toByteArray());
    }

    public void putBoolean(boolean b) throws IOException {
        write(DerValue.tag_Boolean, new byte[] {(byte) (b ? 0xFF : 0)});
    }

    public void putOctetString(byte[] octets) throws IOException {
        write(DerValue.tag_OctetString, octets);
    }

    /** A BIT STRING of the bits of a BitArray, its last octet padded. */
    public void putUnalignedBitString(BitArray bits) throws IOException {
        byte[] b = bits.toByteArray();
        byte[] v = new byte[b.length + 1];
        v[0] = (byte) (b.length * 8 - bits.length());
        System.arraycopy(b, 0, v, 1, b.length);
        write(DerValue.tag_BitString, v);
    }

    public void putIA5String(String s) throws IOException {
        write(DerValue.tag_IA5String, s.getBytes(StandardCharsets.US_ASCII));
    }

    /** A GeneralizedTime YYYYMMDDHHMMSSZ (whole seconds). */
    public void putGeneralizedTime(Date d) throws IOException {
        write(DerValue.tag_GeneralizedTime,
              DerValue.timeFormat().format(d).getBytes(StandardCharsets.US_ASCII));
    }

    public void putOID(Oid oid) throws IOException {
        try {
            write(oid.getDER());
        } catch (GSSException e) {
            throw new IOException(e.getMessage());
        }
    }

    public void putSequence(DerValue[] values) throws IOException {
        DerOutputStream seq = new DerOutputStream();
        for (DerValue v : values) {
            seq.putDerValue(v);
        }
        write(DerValue.tag_Sequence, seq);
    }
}
