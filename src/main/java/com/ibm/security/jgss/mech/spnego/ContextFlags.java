/*
 * Converts SPNEGOContext's flag array to and from the RFC 4178 bit positions, using BITS as the
 * map from index to bit.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.security.util.BitArray;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * RFC 4178 ContextFlags, a BIT STRING: delegFlag (0), mutualFlag (1), replayFlag (2),
 * sequenceFlag (3), anonFlag (4), confFlag (5), integFlag (6). The flags are indexed the
 * way SPNEGOContext keeps them: 0 anonymity, 1 conf, 2 deleg, 3 integ, 4 mutual auth,
 * 5 replay det, 6 sequence det.
 */
class ContextFlags {

    /** The RFC 4178 bit of each index. */
    private static final int[] BITS = { 4, 5, 0, 6, 1, 2, 3 };

    private final boolean[] flags;

    /**
     * Keeps the caller's array itself, not a copy; encode() needs it to have at least seven
     * entries.
     */
    ContextFlags(boolean[] flags) {
        this.flags = flags;
    }

    ContextFlags(DerValue bitString) throws IOException {
        BitArray bits = bitString.getUnalignedBitString();
        flags = new boolean[BITS.length];
        for (int i = 0; i < BITS.length; i++)
            flags[i] = BITS[i] < bits.length() && bits.get(BITS[i]);
    }

    /**
     * index must be 0 to 6.
     */
    boolean isSet(int index) {
        return flags[index];
    }

    /** The DER BIT STRING, trailing zero bits left out (X.690 11.2.2). */
    byte[] encode() throws IOException {
        // The length is one past the highest set bit. For example, conf (index 1, bit 5) and
        // mutual auth (index 4, bit 1) give length 6 with bits 1 and 5 set. No flags set gives an
        // empty BIT STRING.
        int length = 0;
        for (int i = 0; i < BITS.length; i++)
            if (flags[i])
                length = Math.max(length, BITS[i] + 1);
        BitArray bits = new BitArray(length);
        for (int i = 0; i < BITS.length; i++)
            if (flags[i])
                bits.set(BITS[i], true);
        DerOutputStream out = new DerOutputStream();
        out.putUnalignedBitString(bits);
        return out.toByteArray();
    }
}
