/*
 * Draws every nonce from one shared SecureRandom and masks off the sign bit, so each value lies
 * between 0 and 2^31-1.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random nonces for KDC requests.
 */
public class Nonce {

    private static final SecureRandom random = new SecureRandom();

    /** A random non-negative 31-bit nonce. */
    public static synchronized int value() {
        return random.nextInt() & 0x7fffffff;
    }
}
