/*
 * Stores Kerberos flags as a BitArray of at least 32 bits, bit 0 first, and converts it to and
 * from a DER BIT STRING. The static parseValue unwraps an explicit tag to give the BIT STRING that
 * the DER constructor accepts. get, set, equals and toString all work on the same bits.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.BitArray;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * RFC 4120 KerberosFlags: a BIT STRING of at least 32 bits, bit 0 first.
 */
public class KerberosFlags {

    protected BitArray bits;

    public KerberosFlags() {
        bits = new BitArray(32);
    }

    public KerberosFlags(boolean[] flags) {
        bits = new BitArray(32);
        // Entries past index 31 are ignored and missing ones stay false, so the result is always
        // exactly 32 bits.
        for (int i = 0; i < flags.length && i < 32; i++) {
            bits.set(i, flags[i]);
        }
    }

    /** Parses a DER BIT STRING. */
    public KerberosFlags(DerValue encoding) throws Asn1Exception, IOException {
        if (encoding.getTag() != DerValue.tag_BitString) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        BitArray b = encoding.getUnalignedBitString();
        // Shorter strings are padded with false to 32 bits; longer ones keep every bit, so a
        // 40-bit string gives 40.
        bits = new BitArray(Math.max(32, b.length()));
        for (int i = 0; i < b.length(); i++) {
            bits.set(i, b.get(i));
        }
    }

    /** The BIT STRING tagged [explicitTag] that comes next; null if optional and absent. */
    static DerValue parseValue(DerInputStream data, byte explicitTag, boolean optional)
        throws Asn1Exception, IOException {
        // With optional set, an empty stream or a different next tag number means absent, and
        // nothing is read.
        if (optional && (data.available() == 0 || ((byte) data.peekByte() & 0x1F) != explicitTag)) {
            return null;
        }
        DerValue der = data.getDerValue();
        if (explicitTag != (der.getTag() & 0x1F)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        return der.getData().getDerValue();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        out.putUnalignedBitString(bits);
        return out.toByteArray();
    }

    /** Flag index; false when out of range. */
    public boolean get(int index) {
        // Indexes outside the array read as false instead of throwing, so a flag that was never
        // stored is simply off.
        return index >= 0 && index < bits.length() && bits.get(index);
    }

    public void set(int index, boolean value) {
        bits.set(index, value);
    }

    public boolean[] toBooleanArray() {
        return bits.toBooleanArray();
    }

    public boolean equals(Object obj) {
        // Compares whole arrays, so flags of 32 and 40 bits differ even when the extra bits are
        // all false.
        return obj instanceof KerberosFlags
            && java.util.Arrays.equals(toBooleanArray(), ((KerberosFlags) obj).toBooleanArray());
    }

    public int hashCode() {
        return java.util.Arrays.hashCode(toBooleanArray());
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Bit 0 comes first: a value with only flag 1 set reads 01 followed by zeros.
        for (boolean b : toBooleanArray()) {
            sb.append(b ? '1' : '0');
        }
        return sb.toString();
    }
}
