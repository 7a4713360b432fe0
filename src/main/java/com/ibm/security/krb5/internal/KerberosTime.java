/*
 * Represents a Kerberos time as milliseconds since the epoch together with the microseconds within
 * the current second, and converts it to and from a DER GeneralizedTime. Both fields must stay in
 * step. The constructors derive microseconds from the millisecond part, and setMicroSeconds
 * rewrites the milliseconds from the microseconds. Comparisons and equality use both fields, and
 * the clock-skew checks read the configured skew in seconds through getDefaultSkew.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.TimeZone;

/**
 * A Kerberos time (RFC 4120 KerberosTime, a GeneralizedTime of whole seconds),
 * kept in milliseconds with the microseconds of its second.
 */
public class KerberosTime {

    private long kerberosTime;  // milliseconds since the epoch
    private int microSeconds;   // 0 - 999999, within the second

    public KerberosTime(long time) {
        kerberosTime = time;
        // Only the millisecond part of the second is known here, so microseconds are that part
        // times 1000: time 1500 gives 500000. floorMod keeps times before the epoch non-negative,
        // so -1 gives 999000.
        microSeconds = (int) Math.floorMod(time, 1000L) * 1000;
    }

    public KerberosTime(Date time) {
        this(time.getTime());
    }

    /** The current time (with microseconds) if initToNow, else time zero. */
    public KerberosTime(boolean initToNow) {
        // When initToNow is false both fields stay 0, so isZero is true.
        if (initToNow) {
            Instant now = Instant.now();
            kerberosTime = now.toEpochMilli();
            // Instant gives sub-millisecond precision, so these microseconds can be finer than the
            // milliseconds alone.
            microSeconds = now.getNano() / 1000;
        }
    }

    /** Parses a DER GeneralizedTime. */
    public KerberosTime(DerValue encoding) throws Asn1Exception, IOException {
        if (encoding.getTag() != DerValue.tag_GeneralizedTime) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        kerberosTime = encoding.getGeneralizedTime().getTime();
        // Same derivation as the long constructor; no sub-millisecond precision is available from
        // the decoded date.
        microSeconds = (int) Math.floorMod(kerberosTime, 1000L) * 1000;
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        // Only the Date value is written, so microseconds below the millisecond are not encoded.
        out.putGeneralizedTime(toDate());
        return out.toByteArray();
    }

    /** Parses a time tagged [explicitTag]; null if it is optional and absent. */
    public static KerberosTime parse(DerInputStream data, byte explicitTag, boolean optional)
        throws Asn1Exception, IOException {
        if (optional && (data.available() == 0 || ((byte) data.peekByte() & 0x1F) != explicitTag)) {
            return null;
        }
        DerValue der = data.getDerValue();
        if (explicitTag != (der.getTag() & 0x1F)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        return new KerberosTime(der.getData().getDerValue());
    }

    public long getTime() {
        return kerberosTime;
    }

    public Date toDate() {
        return new Date(kerberosTime);
    }

    public int getMicroSeconds() {
        return microSeconds;
    }

    /** Sets the microseconds within the second (0 - 999999), the milliseconds with them. */
    public void setMicroSeconds(int usec) {
        microSeconds = usec;
        // The whole seconds are kept and the millisecond part is replaced: time 1500 with usec
        // 250000 becomes 1250.
        kerberosTime = Math.floorDiv(kerberosTime, 1000L) * 1000L + usec / 1000;
    }

    public boolean isZero() {
        return kerberosTime == 0 && microSeconds == 0;
    }

    public boolean greaterThan(KerberosTime time) {
        // Milliseconds decide first; microseconds break a tie.
        return kerberosTime > time.kerberosTime
            || (kerberosTime == time.kerberosTime && microSeconds > time.microSeconds);
    }

    /** True when this time is later than time by more than the clock skew. */
    public boolean greaterThanWRTClockSkew(KerberosTime time) {
        // Only milliseconds are compared; with the default skew of 300 seconds the gap must exceed
        // 300000 ms.
        return kerberosTime - time.kerberosTime > getDefaultSkew() * 1000L;
    }

    /** True when this time is within the clock skew of now. */
    public boolean inClockSkew() {
        return inClockSkew(getDefaultSkew());
    }

    /** True when this time is within clockSkew seconds of now. */
    public boolean inClockSkew(int clockSkew) {
        // The gap to now is taken in either direction, and a gap of exactly the skew still counts
        // as inside.
        return Math.abs(kerberosTime - System.currentTimeMillis()) <= clockSkew * 1000L;
    }

    /** [libdefaults] clockskew in seconds, 300 when not set. */
    public static int getDefaultSkew() {
        // Integer.MIN_VALUE marks no value; it stays when the lookup throws, and a returned
        // MIN_VALUE is treated the same.
        int skew = Integer.MIN_VALUE;
        try {
            skew = Config.getInstance().getDefaultIntValue("clockskew", "libdefaults");
        } catch (KrbException e) {
            // no configuration: the default
        }
        return skew == Integer.MIN_VALUE ? Krb5.DEFAULT_ALLOWABLE_CLOCKSKEW : skew;
    }

    public boolean equals(Object obj) {
        return obj instanceof KerberosTime && kerberosTime == ((KerberosTime) obj).kerberosTime
            && microSeconds == ((KerberosTime) obj).microSeconds;
    }

    public int hashCode() {
        return Long.hashCode(kerberosTime) * 31 + microSeconds;
    }

    /** The time as a GeneralizedTime string, YYYYMMDDHHMMSSZ. */
    public String toGeneralizedTimeString() {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe; the UTC
        // zone gives the Z suffix its meaning.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(toDate());
    }

    public String toString() {
        return toGeneralizedTimeString();
    }
}
