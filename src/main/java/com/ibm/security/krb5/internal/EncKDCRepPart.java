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
 * EncKDCRepPart ::= SEQUENCE { key [0] EncryptionKey, last-req [1] LastReq, nonce [2] UInt32,
 * key-expiration [3] KerberosTime OPTIONAL, flags [4] TicketFlags, authtime [5] KerberosTime,
 * starttime [6] KerberosTime OPTIONAL, endtime [7] KerberosTime,
 * renew-till [8] KerberosTime OPTIONAL, srealm [9] Realm, sname [10] PrincipalName,
 * caddr [11] HostAddresses OPTIONAL },
 * inside [APPLICATION 25] (EncASRepPart) or [APPLICATION 26] (EncTGSRepPart).
 */
public class EncKDCRepPart {

    public EncryptionKey key;
    public LastReq lastReq;
    public int nonce;
    public KerberosTime keyExpiration;
    public TicketFlags flags;
    public KerberosTime authtime;
    public KerberosTime starttime;
    public KerberosTime endtime;
    public KerberosTime renewTill;
    public Realm srealm;
    public PrincipalName sname;
    public HostAddresses caddr;
    public int msgType;

    public EncKDCRepPart(EncryptionKey key, LastReq lastReq, int nonce, KerberosTime keyExpiration,
                         TicketFlags flags, KerberosTime authtime, KerberosTime starttime, KerberosTime endtime,
                         KerberosTime renewTill, PrincipalName sname, HostAddresses caddr, int msgType) {
        this.key = key;
        this.lastReq = lastReq;
        this.nonce = nonce;
        this.keyExpiration = keyExpiration;
        this.flags = flags;
        this.authtime = authtime;
        this.starttime = starttime;
        this.endtime = endtime;
        this.renewTill = renewTill;
        this.srealm = sname.getRealm();
        this.sname = sname;
        this.caddr = caddr;
        this.msgType = msgType;
    }

    /**
     * Parses the decrypted enc-part of a reply. Tag 25 and tag 26 are both taken
     * (RFC 4120 5.4.2: some KDCs send an EncTGSRepPart in an AS-REP).
     */
    public EncKDCRepPart(DerValue encoding, int msgType) throws Asn1Exception, RealmException, IOException {
        int tag = encoding.getTag() & 0x1F;
        DerValue seq = Asn1Tags.application(encoding, tag == 25 || tag == 26 ? tag : msgType);
        this.msgType = msgType;
        key = new EncryptionKey(Asn1Tags.field(seq, 0, false));
        lastReq = new LastReq(Asn1Tags.field(seq, 1, false));
        nonce = Asn1Tags.intField(seq, 2);
        keyExpiration = KerberosTime.parse(seq.getData(), (byte) 3, true);
        flags = new TicketFlags(Asn1Tags.field(seq, 4, false));
        authtime = new KerberosTime(Asn1Tags.field(seq, 5, false));
        starttime = KerberosTime.parse(seq.getData(), (byte) 6, true);
        endtime = new KerberosTime(Asn1Tags.field(seq, 7, false));
        renewTill = KerberosTime.parse(seq.getData(), (byte) 8, true);
        srealm = new Realm(Asn1Tags.field(seq, 9, false));
        sname = new PrincipalName(Asn1Tags.field(seq, 10, false), srealm);
        caddr = HostAddresses.parse(seq.getData(), (byte) 11, true);
        Asn1Tags.end(seq);
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        Asn1Tags.put(out, 0, key.asn1Encode());
        Asn1Tags.put(out, 1, lastReq.asn1Encode());
        Asn1Tags.putInt(out, 2, nonce);
        Asn1Tags.put(out, 3, keyExpiration == null ? null : keyExpiration.asn1Encode());
        Asn1Tags.put(out, 4, flags.asn1Encode());
        Asn1Tags.put(out, 5, authtime.asn1Encode());
        Asn1Tags.put(out, 6, starttime == null ? null : starttime.asn1Encode());
        Asn1Tags.put(out, 7, endtime.asn1Encode());
        Asn1Tags.put(out, 8, renewTill == null ? null : renewTill.asn1Encode());
        Asn1Tags.put(out, 9, srealm.asn1Encode());
        Asn1Tags.put(out, 10, sname.asn1Encode());
        Asn1Tags.put(out, 11, caddr == null ? null : caddr.asn1Encode());
        return Asn1Tags.sequence(out, msgType);
    }
}
