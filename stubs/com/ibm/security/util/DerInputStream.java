/*
 * Stand-in for the platform class com.ibm.security.util.DerInputStream, which is not
 * available here: reads DER values (X.690) one after another from a buffer.
 * It holds only the members this product calls.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;

public class DerInputStream {

    private final byte[] buf;
    private int pos;

    public DerInputStream(byte[] data) {
        this.buf = data;
        this.pos = 0;
    }

    public int available() {
        return buf.length - pos;
    }

    /** The next tag byte, not consumed. */
    public int peekByte() throws IOException {
        if (pos >= buf.length) {
            throw new IOException("end of DER data");
        }
        return buf[pos] & 0xff;
    }

    public DerValue getDerValue() throws IOException {
        int tag = peekByte();
        pos++;
        if ((tag & 0x1F) == 0x1F) {
            throw new IOException("multi-byte DER tags are not supported");
        }
        int len = readLength();
        if (len > available()) {
            throw new IOException("DER length " + len + " exceeds the data");
        }
        byte[] value = new byte[len];
        System.arraycopy(buf, pos, value, 0, len);
        pos += len;
        return new DerValue((byte) tag, value);
    }

    public BigInteger getBigInteger() throws IOException {
        return getDerValue().getBigInteger();
    }

    public byte[] getOctetString() throws IOException {
        return getDerValue().getOctetString();
    }

    /** The values of a SEQUENCE (SEQUENCE OF) that comes next. */
    public DerValue[] getSequence(int sizeHint) throws IOException {
        DerValue seq = getDerValue();
        if (seq.getTag() != DerValue.tag_Sequence) {
            throw new IOException("DER SEQUENCE expected");
        }
        java.util.List<DerValue> items = new java.util.ArrayList<>(Math.max(sizeHint, 1));
        while (seq.getData().available() > 0) {
            items.add(seq.getData().getDerValue());
        }
        return items.toArray(new DerValue[0]);
    }

    private int readLength() throws IOException {
        int first = peekByte();
        pos++;
        if (first < 0x80) {
            return first;
        }
        int n = first & 0x7F;
        // A first length octet of 0x80 (indefinite length) gives an IOException here, while the
        // platform stream also accepts that BER form.
        if (n == 0 || n > 4) {
            throw new IOException("unsupported DER length form");
        }
        int len = 0;
        for (int i = 0; i < n; i++) {
            len = (len << 8) | peekByte();
            pos++;
        }
        if (len < 0) {
            throw new IOException("bad DER length");
        }
        return len;
    }
}
