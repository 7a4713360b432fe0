/*
 * Keeps one counter under the object's lock, so current and step called from different threads see
 * a single sequence.
 */
package com.ibm.security.krb5.internal;

import java.security.SecureRandom;

/**
 * A message sequence number: current() is the number to use, step() moves to the next.
 */
public class LocalSeqNumber {

    private int lastSeqNumber;

    /** Starts at a random number. */
    public LocalSeqNumber() {
        // The mask keeps the start between 0 and 2^30-1, which leaves more than 2^30 steps before
        // the int turns negative.
        init(new SecureRandom().nextInt() & 0x3fffffff);
    }

    public LocalSeqNumber(int start) {
        init(start);
    }

    public synchronized void init(int start) {
        lastSeqNumber = start;
    }

    public synchronized int current() {
        return lastSeqNumber;
    }

    public synchronized int step() {
        return ++lastSeqNumber;
    }
}
