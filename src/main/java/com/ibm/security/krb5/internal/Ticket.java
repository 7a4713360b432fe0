/*
 * Decodes and encodes a Kerberos ticket, removing and adding the [APPLICATION 1] tag around its
 * four fields. The encrypted part is kept as EncryptedData and is not decrypted here, and the
 * getters return the stored objects.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Ticket ::= [APPLICATION 1] SEQUENCE { tkt-vno [0] INTEGER (5), realm [1] Realm,
 * sname [2] PrincipalName, enc-part [3] EncryptedData -- EncTicketPart }
 */
public class Ticket {

    public int tkt_vno;
    public Realm realm;
    public PrincipalName sname;
    public EncryptedData encPart;

    public Ticket(byte[] data) throws Asn1Exception, RealmException, KrbApErrException, IOException {
        this(new DerValue(data));
    }

    public Ticket(DerValue encoding) throws Asn1Exception, RealmException, KrbApErrException, IOException {
        // Fields are read strictly in tag order. A protocol version other than Krb5.PVNO is
        // rejected before the rest is parsed.
        DerValue seq = Asn1Tags.application(encoding, 1);
        tkt_vno = Asn1Tags.intField(seq, 0);
        if (tkt_vno != Krb5.PVNO) {
            throw new KrbApErrException(39);
        }
        realm = new Realm(Asn1Tags.field(seq, 1, false));
        // sname needs the realm from field [1], so the realm must be parsed first.
        sname = new PrincipalName(Asn1Tags.field(seq, 2, false), realm);
        encPart = new EncryptedData(Asn1Tags.field(seq, 3, false));
        Asn1Tags.end(seq);
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        Asn1Tags.putInt(out, 0, tkt_vno);
        Asn1Tags.put(out, 1, realm.asn1Encode());
        Asn1Tags.put(out, 2, sname.asn1Encode());
        Asn1Tags.put(out, 3, encPart.asn1Encode());
        // Passing 1 adds the [APPLICATION 1] wrapper, so the output has the form the DerValue
        // constructor reads back.
        return Asn1Tags.sequence(out, 1);
    }

    public Realm getRealm() {
        return realm;
    }

    public PrincipalName getServer() {
        return sname;
    }

    public EncryptedData getEncryptedPart() {
        return encPart;
    }
}
