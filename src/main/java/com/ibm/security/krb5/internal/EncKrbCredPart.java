/*
 * Holds the encrypted part of a KRB-CRED message: the credential infos for the carried tickets
 * plus an optional nonce, timestamp, microseconds, and sender and recipient addresses. It is
 * parsed from or encoded to DER under [APPLICATION 29], with tags 0 to 5 handled in the same order
 * both ways.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * EncKrbCredPart ::= [APPLICATION 29] SEQUENCE { ticket-info [0] SEQUENCE OF KrbCredInfo,
 * nonce [1] UInt32 OPTIONAL, timestamp [2] KerberosTime OPTIONAL, usec [3] Microseconds OPTIONAL,
 * s-address [4] HostAddress OPTIONAL, r-address [5] HostAddress OPTIONAL }
 */
public class EncKrbCredPart {

    public KrbCredInfo[] ticketInfo;
    /**
     * The Integer fields are null when their optional element is absent.
     */
    public Integer nonce;
    public KerberosTime timeStamp;
    public Integer usec;
    public HostAddress sAddress;
    public HostAddress rAddress;

    public EncKrbCredPart(KrbCredInfo[] ticketInfo, KerberosTime timeStamp, Integer usec, Integer nonce,
                          HostAddress sAddress, HostAddress rAddress) {
        this.ticketInfo = ticketInfo;
        this.timeStamp = timeStamp;
        this.usec = usec;
        this.nonce = nonce;
        this.sAddress = sAddress;
        this.rAddress = rAddress;
    }

    public EncKrbCredPart(byte[] data) throws Asn1Exception, RealmException, IOException {
        this(new DerValue(data));
    }

    public EncKrbCredPart(DerValue encoding) throws Asn1Exception, RealmException, IOException {
        DerValue seq = Asn1Tags.application(encoding, 29);
        // Tag 0 is required; each element of the SEQUENCE OF becomes one KrbCredInfo, in order, so
        // an empty sequence yields a zero-length array.
        DerValue[] der = Asn1Tags.elements(Asn1Tags.field(seq, 0, false));
        ticketInfo = new KrbCredInfo[der.length];
        for (int i = 0; i < der.length; i++) {
            ticketInfo[i] = new KrbCredInfo(der[i]);
        }
        nonce = Asn1Tags.optionalIntField(seq, 1);
        timeStamp = KerberosTime.parse(seq.getData(), (byte) 2, true);
        usec = Asn1Tags.optionalIntField(seq, 3);
        sAddress = HostAddress.parse(seq.getData(), (byte) 4, true);
        rAddress = HostAddress.parse(seq.getData(), (byte) 5, true);
        Asn1Tags.end(seq);
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        // Each credential info is encoded first and the results are wrapped in one SEQUENCE OF
        // under tag 0, so ticketInfo must be non-null here.
        byte[][] der = new byte[ticketInfo.length][];
        for (int i = 0; i < der.length; i++) {
            der[i] = ticketInfo[i].asn1Encode();
        }
        Asn1Tags.put(out, 0, Asn1Tags.sequenceOf(der));
        // nonce and usec need explicit null tests because putInt takes an int; the other optional
        // fields are passed to put as null.
        if (nonce != null) {
            Asn1Tags.putInt(out, 1, nonce.intValue());
        }
        Asn1Tags.put(out, 2, timeStamp == null ? null : timeStamp.asn1Encode());
        if (usec != null) {
            Asn1Tags.putInt(out, 3, usec.intValue());
        }
        Asn1Tags.put(out, 4, sAddress == null ? null : sAddress.asn1Encode());
        Asn1Tags.put(out, 5, rAddress == null ? null : rAddress.asn1Encode());
        return Asn1Tags.sequence(out, 29);
    }
}
