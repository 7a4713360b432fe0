/*
 * A value type for the time of one authenticator. equals and hashCode both use exactly the two
 * fields, so equal times collide as set or map keys.
 */
package com.ibm.security.krb5.internal.rcache;

/**
 * The time of one authenticator seen by the replay cache: its client time in
 * milliseconds and its microseconds.
 */
public class ReplayEntry {

    public long timestamp;

    public int subTimestamp;

    public ReplayEntry(long timestamp, int subTimestamp) {
        this.timestamp = timestamp;
        this.subTimestamp = subTimestamp;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ReplayEntry && ((ReplayEntry) o).timestamp == timestamp
            && ((ReplayEntry) o).subTimestamp == subTimestamp;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit time into 32 bits by XOR of its two halves, as Long.hashCode does, and
        // then mixes in the microseconds.
        return (int) (timestamp ^ (timestamp >>> 32)) * 31 + subTimestamp;
    }
}
