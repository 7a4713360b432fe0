/*
 * Builds the encrypted-timestamp pre-authentication body from the current clock and encodes it as
 * a bare SEQUENCE.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * PA-ENC-TS-ENC ::= SEQUENCE { patimestamp [0] KerberosTime, pausec [1] Microseconds OPTIONAL }
 */
public class PAEncTSEnc {

    public KerberosTime pATimeStamp;
    public Integer pAUSec;

    /** The current time. */
    public PAEncTSEnc() {
        pATimeStamp = new KerberosTime(true);
        // The microseconds come from the same timestamp, so this constructor always fills pausec
        // and the [1] field is always written.
        pAUSec = pATimeStamp.getMicroSeconds();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        Asn1Tags.put(out, 0, pATimeStamp.asn1Encode());
        if (pAUSec != null) {
            Asn1Tags.putInt(out, 1, pAUSec.intValue());
        }
        return Asn1Tags.sequence(out, -1);
    }
}
