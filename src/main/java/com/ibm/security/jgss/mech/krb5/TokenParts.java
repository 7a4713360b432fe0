/*
 * Bundles the fields of one received Wrap token in final fields, so later steps can read them by
 * name.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * The fields of a received RFC 1964 / RFC 4757 Wrap token, as
 * Krb5TokenBase.parseToken splits them.
 */
class TokenParts {

    final int sgnAlg;        // SGN_ALG code (SecurityAlgorithmPair 1-5)
    final int sealAlg;       // SEAL_ALG code (SecurityAlgorithmPair 6-9)
    final byte[] header;     // the first 8 bytes
    final byte[] sndSeq;     // encrypted SND_SEQ
    final byte[] cksum;      // SGN_CKSUM, 8 or 20 bytes
    final byte[] data;       // confounder, data and padding

    /**
     * The arrays are stored as passed, not copied, so whoever built them shares them with every
     * reader.
     */
    TokenParts(int sgnAlg, int sealAlg, byte[] header, byte[] sndSeq, byte[] cksum, byte[] data) {
        this.sgnAlg = sgnAlg;
        this.sealAlg = sealAlg;
        this.header = header;
        this.sndSeq = sndSeq;
        this.cksum = cksum;
        this.data = data;
    }
}
