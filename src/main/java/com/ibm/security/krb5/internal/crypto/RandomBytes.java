/*
 * Fills a new array of n bytes from one shared SecureRandom, so each call returns a fresh array
 * that no other caller holds.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/** Random bytes for confounders, nonces and keys. */
public final class RandomBytes {

    private static final SecureRandom random = new SecureRandom();

    public static byte[] generate(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }
}
