/*
 * Holds the details of one credential entry, whose only required part is the key, and converts
 * them to and from a DER SEQUENCE. The DER constructor reads the key and then each optional field
 * [1] to [10] in tag order. asn1Encode writes the same fields in the same order, passing null for
 * absent ones. Each principal name is paired with the realm read just before it.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * KrbCredInfo ::= SEQUENCE { key [0] EncryptionKey, prealm [1] Realm OPTIONAL,
 * pname [2] PrincipalName OPTIONAL, flags [3] TicketFlags OPTIONAL,
 * authtime [4] KerberosTime OPTIONAL, starttime [5] KerberosTime OPTIONAL,
 * endtime [6] KerberosTime OPTIONAL, renew-till [7] KerberosTime OPTIONAL,
 * srealm [8] Realm OPTIONAL, sname [9] PrincipalName OPTIONAL, caddr [10] HostAddresses OPTIONAL }
 */
public class KrbCredInfo {

    public EncryptionKey key;
    public Realm prealm;
    public PrincipalName pname;
    public TicketFlags flags;
    public KerberosTime authtime;
    public KerberosTime starttime;
    public KerberosTime endtime;
    public KerberosTime renewTill;
    public Realm srealm;
    public PrincipalName sname;
    public HostAddresses caddr;

    /**
     * Every argument except key may be null; none is copied, so the objects are shared with the
     * caller.
     */
    public KrbCredInfo(EncryptionKey key, Realm prealm, PrincipalName pname, TicketFlags flags,
                       KerberosTime authtime, KerberosTime starttime, KerberosTime endtime,
                       KerberosTime renewTill, Realm srealm, PrincipalName sname, HostAddresses caddr) {
        this.key = key;
        this.prealm = prealm;
        this.pname = pname;
        this.flags = flags;
        this.authtime = authtime;
        this.starttime = starttime;
        this.endtime = endtime;
        this.renewTill = renewTill;
        this.srealm = srealm;
        this.sname = sname;
        this.caddr = caddr;
    }

    public KrbCredInfo(DerValue encoding) throws Asn1Exception, RealmException, IOException {
        if (encoding.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        // The key [0] is required, so it is read without the optional flag.
        key = new EncryptionKey(Asn1Tags.field(encoding, 0, false));
        // Each optional parse peeks at the next tag and leaves the stream alone when it does not
        // match, so these calls must follow tag order; moving one would make later fields look
        // absent.
        prealm = Realm.parse(encoding.getData(), (byte) 1, true);
        // pname is built with prealm and sname with srealm, so each realm is read first and is
        // null when absent.
        pname = PrincipalName.parse(encoding.getData(), (byte) 2, true, prealm);
        flags = TicketFlags.parse(encoding.getData(), (byte) 3, true);
        authtime = KerberosTime.parse(encoding.getData(), (byte) 4, true);
        starttime = KerberosTime.parse(encoding.getData(), (byte) 5, true);
        endtime = KerberosTime.parse(encoding.getData(), (byte) 6, true);
        renewTill = KerberosTime.parse(encoding.getData(), (byte) 7, true);
        srealm = Realm.parse(encoding.getData(), (byte) 8, true);
        sname = PrincipalName.parse(encoding.getData(), (byte) 9, true, srealm);
        caddr = HostAddresses.parse(encoding.getData(), (byte) 10, true);
        // Runs after field [10], once all fields have been read.
        Asn1Tags.end(encoding);
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        // key must be non-null; every other field is optional and passed as null when missing.
        Asn1Tags.put(out, 0, key.asn1Encode());
        Asn1Tags.put(out, 1, prealm == null ? null : prealm.asn1Encode());
        Asn1Tags.put(out, 2, pname == null ? null : pname.asn1Encode());
        Asn1Tags.put(out, 3, flags == null ? null : flags.asn1Encode());
        Asn1Tags.put(out, 4, authtime == null ? null : authtime.asn1Encode());
        Asn1Tags.put(out, 5, starttime == null ? null : starttime.asn1Encode());
        Asn1Tags.put(out, 6, endtime == null ? null : endtime.asn1Encode());
        Asn1Tags.put(out, 7, renewTill == null ? null : renewTill.asn1Encode());
        Asn1Tags.put(out, 8, srealm == null ? null : srealm.asn1Encode());
        Asn1Tags.put(out, 9, sname == null ? null : sname.asn1Encode());
        Asn1Tags.put(out, 10, caddr == null ? null : caddr.asn1Encode());
        // -1 is passed because this is a plain SEQUENCE with no APPLICATION wrapper.
        return Asn1Tags.sequence(out, -1);
    }
}
