/*
 * Stretches or shrinks a byte string to any length, as deriveKey and string-to-key need. It builds
 * the rotated copies of the input in a buffer, then sums that buffer one output-sized piece at a
 * time. The input array is kept without copying, and fold may be called several times with
 * different lengths.
 */
package com.ibm.security.krb5.internal.crypto;

/**
 * The n-fold operation of RFC 3961 section 5.1: the input is repeated to the least
 * common multiple of input and output length, each copy rotated right by 13 more
 * bits, and the output-sized pieces are added in ones' complement.
 */
public final class NFold {

    private final byte[] input;

    public NFold(byte[] input) {
        this.input = input;
    }

    public byte[] fold(int outputBytes) {
        int inBits = input.length * 8;
        // For example, a 5-byte input folded to 8 bytes has gcd 1, so lcm is 40 bytes, holding
        // eight 40-bit copies and making five pieces of 8 bytes.
        int lcm = input.length * outputBytes / gcd(input.length, outputBytes);
        byte[] buf = new byte[lcm];
        for (int copy = 0; copy < lcm / input.length; copy++) {
            for (int bit = 0; bit < inBits; bit++) {
                // Copy c reads input bit b − 13c, modulo the input length, which rotates that copy
                // right by 13c bits. floorMod keeps the index non-negative.
                int from = Math.floorMod(bit - 13 * copy, inBits);
                // Bits are numbered from the most significant bit of byte 0.
                if ((input[from >>> 3] & (0x80 >>> (from & 7))) != 0) {
                    int to = copy * inBits + bit;
                    buf[to >>> 3] |= 0x80 >>> (to & 7);
                }
            }
        }
        byte[] out = new byte[outputBytes];
        // Each piece is added as a big-endian number, from the last byte up. A carry out of byte 0
        // is then added back at the last byte and keeps moving upward, wrapping around until it
        // dies out; this is the ones' complement sum.
        for (int off = 0; off < lcm; off += outputBytes) {
            int carry = 0;
            for (int i = outputBytes - 1; i >= 0; i--) {
                int sum = (out[i] & 0xff) + (buf[off + i] & 0xff) + carry;
                out[i] = (byte) sum;
                carry = sum >>> 8;
            }
            // end-around carry
            for (int i = outputBytes - 1; carry != 0; i = (i + outputBytes - 1) % outputBytes) {
                int sum = (out[i] & 0xff) + carry;
                out[i] = (byte) sum;
                carry = sum >>> 8;
            }
        }
        return out;
    }

    private static int gcd(int a, int b) {
        // Euclid's algorithm. With b equal to 0 it returns a.
        return b == 0 ? a : gcd(b, a % b);
    }
}
