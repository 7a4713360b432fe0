package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * LastReq ::= SEQUENCE OF SEQUENCE { lr-type [0] Int32, lr-value [1] KerberosTime }
 */
public class LastReq {

    public int[] lrType;
    public KerberosTime[] lrValue;

    public LastReq(int[] lrType, KerberosTime[] lrValue) {
        this.lrType = lrType;
        this.lrValue = lrValue;
    }

    public LastReq(DerValue encoding) throws Asn1Exception, IOException {
        DerValue[] entries = Asn1Tags.elements(encoding);
        lrType = new int[entries.length];
        lrValue = new KerberosTime[entries.length];
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].getTag() != DerValue.tag_Sequence) {
                throw new Asn1Exception(906);
            }
            lrType[i] = Asn1Tags.intField(entries[i], 0);
            lrValue[i] = new KerberosTime(Asn1Tags.field(entries[i], 1, false));
            Asn1Tags.end(entries[i]);
        }
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        byte[][] entries = new byte[lrType.length][];
        for (int i = 0; i < entries.length; i++) {
            DerOutputStream out = new DerOutputStream();
            Asn1Tags.putInt(out, 0, lrType[i]);
            Asn1Tags.put(out, 1, lrValue[i].asn1Encode());
            entries[i] = Asn1Tags.sequence(out, -1);
        }
        return Asn1Tags.sequenceOf(entries);
    }
}
