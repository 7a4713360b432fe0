/*
 * Holds the encrypted part of an AP-REP, the client time echoed back with an optional subkey and
 * sequence number, and converts it to and from DER under [APPLICATION 27]. The parsing
 * constructors and asn1Encode handle the same four tags in the same order.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * EncAPRepPart ::= [APPLICATION 27] SEQUENCE { ctime [0] KerberosTime, cusec [1] Microseconds,
 * subkey [2] EncryptionKey OPTIONAL, seq-number [3] UInt32 OPTIONAL }
 */
public class EncAPRepPart {

    public KerberosTime ctime;
    public int cusec;
    public EncryptionKey subKey;
    /**
     * null when no seq-number was sent; asn1Encode then omits tag 3.
     */
    public Integer seqNumber;

    public EncAPRepPart(KerberosTime ctime, int cusec, EncryptionKey subKey, Integer seqNumber) {
        this.ctime = ctime;
        this.cusec = cusec;
        this.subKey = subKey;
        this.seqNumber = seqNumber;
    }

    public EncAPRepPart(byte[] data) throws Asn1Exception, IOException {
        this(new DerValue(data));
    }

    public EncAPRepPart(DerValue encoding) throws Asn1Exception, IOException {
        DerValue seq = Asn1Tags.application(encoding, 27);
        ctime = new KerberosTime(Asn1Tags.field(seq, 0, false));
        cusec = Asn1Tags.intField(seq, 1);
        // EncryptionKey.parse reads from the data of seq with tag 2 marked optional, so subKey may
        // be null.
        subKey = EncryptionKey.parse(seq.getData(), (byte) 2, true);
        seqNumber = Asn1Tags.optionalIntField(seq, 3);
        Asn1Tags.end(seq);
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        Asn1Tags.put(out, 0, ctime.asn1Encode());
        Asn1Tags.putInt(out, 1, cusec);
        Asn1Tags.put(out, 2, subKey == null ? null : subKey.asn1Encode());
        // Tested separately because putInt needs an int, whereas an absent subKey at tag 2 is
        // passed to put as null.
        if (seqNumber != null) {
            Asn1Tags.putInt(out, 3, seqNumber.intValue());
        }
        return Asn1Tags.sequence(out, 27);
    }

    public KerberosTime getTime() {
        return ctime;
    }

    public int getMicroSeconds() {
        return cusec;
    }

    public EncryptionKey getSubKey() {
        return subKey;
    }

    public Integer getSeqNumber() {
        return seqNumber;
    }
}
