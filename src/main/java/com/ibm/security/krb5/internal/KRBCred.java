/*
 * Holds a KRB-CRED message, made of the tickets it carries plus an encrypted part, and converts it
 * both ways with DER. Decoding checks the version and message type, then reads fields [0] to [3]
 * in order. Encoding writes the same fields and wraps them in the KRB_CRED APPLICATION tag. The
 * tickets array is stored as given, not copied.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * KRB-CRED ::= [APPLICATION 22] SEQUENCE { pvno [0] INTEGER (5), msg-type [1] INTEGER (22),
 * tickets [2] SEQUENCE OF Ticket, enc-part [3] EncryptedData -- EncKrbCredPart }
 */
public class KRBCred {

    public int pvno;
    public int msgType;
    public Ticket[] tickets;
    public EncryptedData encPart;

    public KRBCred(Ticket[] tickets, EncryptedData encPart) {
        this.pvno = Krb5.PVNO;
        this.msgType = Krb5.KRB_CRED;
        this.tickets = tickets;
        this.encPart = encPart;
    }

    public KRBCred(byte[] data) throws Asn1Exception, RealmException, KrbApErrException, IOException {
        this(new DerValue(data));
    }

    public KRBCred(DerValue encoding) throws Asn1Exception, RealmException, KrbApErrException, IOException {
        DerValue seq = Asn1Tags.application(encoding, Krb5.KRB_CRED);
        pvno = Asn1Tags.intField(seq, 0);
        if (pvno != Krb5.PVNO) {
            throw new KrbApErrException(39);
        }
        msgType = Asn1Tags.intField(seq, 1);
        if (msgType != Krb5.KRB_CRED) {
            throw new KrbApErrException(40);
        }
        // Field [2] is required; each element of its SEQUENCE OF becomes one Ticket, in order, so
        // an empty sequence gives an empty array.
        DerValue[] der = Asn1Tags.elements(Asn1Tags.field(seq, 2, false));
        tickets = new Ticket[der.length];
        for (int i = 0; i < der.length; i++) {
            tickets[i] = new Ticket(der[i]);
        }
        encPart = new EncryptedData(Asn1Tags.field(seq, 3, false));
        // Called only after field [3], once every field has been read in order.
        Asn1Tags.end(seq);
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        Asn1Tags.putInt(out, 0, pvno);
        Asn1Tags.putInt(out, 1, msgType);
        // Each ticket is encoded on its own before the list is wrapped as a SEQUENCE OF, mirroring
        // the decode loop above.
        byte[][] der = new byte[tickets.length][];
        for (int i = 0; i < der.length; i++) {
            der[i] = tickets[i].asn1Encode();
        }
        Asn1Tags.put(out, 2, Asn1Tags.sequenceOf(der));
        Asn1Tags.put(out, 3, encPart.asn1Encode());
        return Asn1Tags.sequence(out, Krb5.KRB_CRED);
    }
}
