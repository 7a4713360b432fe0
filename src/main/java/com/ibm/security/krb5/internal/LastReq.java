/*
 * Decodes a LastReq sequence into two parallel arrays, where index i holds the lr-type and the
 * lr-value of entry i.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * LastReq ::= SEQUENCE OF SEQUENCE { lr-type [0] Int32, lr-value [1] KerberosTime }
 */
public class LastReq {

    public int[] lrType;
    public KerberosTime[] lrValue;

    public LastReq(DerValue encoding) throws Asn1Exception, IOException {
        // Each element must itself be a SEQUENCE. Any other tag fails the whole decode with
        // ASN1_BAD_ID, so no partly filled object is ever returned.
        DerValue[] entries = Asn1Tags.elements(encoding);
        lrType = new int[entries.length];
        lrValue = new KerberosTime[entries.length];
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].getTag() != DerValue.tag_Sequence) {
                throw new Asn1Exception(Krb5.ASN1_BAD_ID);
            }
            lrType[i] = Asn1Tags.intField(entries[i], 0);
            lrValue[i] = new KerberosTime(Asn1Tags.field(entries[i], 1, false));
            Asn1Tags.end(entries[i]);
        }
    }
}
