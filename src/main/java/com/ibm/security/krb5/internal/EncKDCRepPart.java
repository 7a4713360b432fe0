/*
 * Parses the decrypted enc-part shared by AS and TGS replies into public fields. Tags 0 to 11 are
 * read in order, optional times and addresses are left null when absent, and the subclasses only
 * supply the expected application tag.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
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
    /**
     * The tag the caller expected (25 or 26), not necessarily the one found in the data.
     */
    public int msgType;

    /**
     * Parses the decrypted enc-part of a reply. Tag 25 and tag 26 are both taken
     * (RFC 4120 5.4.2: some KDCs send an EncTGSRepPart in an AS-REP).
     */
    public EncKDCRepPart(DerValue encoding, int msgType) throws Asn1Exception, RealmException, IOException {
        int tag = encoding.getTag() & 0x1F;
        // The low five bits give the actual application tag. 25 or 26 is accepted whichever the
        // caller expected, and any other tag is checked against msgType; for example, EncASRepPart
        // given a tag-26 body parses it and still records msgType 25.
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
        // srealm is read before sname because the name is bound to it.
        sname = new PrincipalName(Asn1Tags.field(seq, 10, false), srealm);
        caddr = HostAddresses.parse(seq.getData(), (byte) 11, true);
        Asn1Tags.end(seq);
    }
}
