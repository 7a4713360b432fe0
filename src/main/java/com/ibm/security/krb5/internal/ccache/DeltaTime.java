/*
 * Stores the offset as separate seconds and microseconds, as read from tag 1 of the header.
 */
package com.ibm.security.krb5.internal.ccache;

/**
 * The time offset of a version 4 credentials cache header: the KDC's clock minus the local clock.
 */
public class DeltaTime {

    public int seconds;
    public int microSeconds;

    public DeltaTime(int seconds, int microSeconds) {
        this.seconds = seconds;
        this.microSeconds = microSeconds;
    }
}
