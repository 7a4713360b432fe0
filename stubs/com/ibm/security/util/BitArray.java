/*
 * Stand-in for the platform class com.ibm.security.util.BitArray, which is not
 * available here: a fixed-length array of bits, bit 0 being the most significant
 * bit of the first octet (the order of an ASN.1 BIT STRING).
 * It holds only the members this product calls.
 */
package com.ibm.security.util;

public class BitArray {

    private final int length;
    private final byte[] bits;

    public BitArray(int length) {
        this.length = length;
        this.bits = new byte[(length + 7) / 8];
    }

    public BitArray(int length, byte[] a) {
        this(length);
        // An array too short for length is zero-filled here, and bits past length in the last
        // octet are kept, so they come back from toByteArray; the platform BitArray throws
        // IllegalArgumentException for a short array and clears those bits.
        System.arraycopy(a, 0, bits, 0, Math.min(a.length, bits.length));
    }

    public int length() {
        return length;
    }

    public boolean get(int index) {
        check(index);
        return (bits[index / 8] & (0x80 >>> (index % 8))) != 0;
    }

    public void set(int index, boolean value) {
        check(index);
        if (value) {
            bits[index / 8] |= (byte) (0x80 >>> (index % 8));
        } else {
            bits[index / 8] &= (byte) ~(0x80 >>> (index % 8));
        }
    }

    public byte[] toByteArray() {
        return bits.clone();
    }

    public boolean[] toBooleanArray() {
        boolean[] b = new boolean[length];
        for (int i = 0; i < length; i++) {
            b[i] = get(i);
        }
        return b;
    }

    private void check(int index) {
        if (index < 0 || index >= length) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
    }
}
