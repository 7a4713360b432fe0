/*
 * Parses the decrypted part of a ticket under [APPLICATION 3]: the session key, client identity,
 * flags, transited realms, validity times, addresses and authorization data. It only reads and has
 * no encoder. Fields are taken in tag order 0 to 10 with Asn1Tags.end last, so the steps must keep
 * this order. Optional starttime, renewTill, caddr and authorizationData are null when absent, and
 * the getters return these fields directly.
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
 * EncTicketPart ::= [APPLICATION 3] SEQUENCE { flags [0] TicketFlags, key [1] EncryptionKey,
 * crealm [2] Realm, cname [3] PrincipalName, transited [4] TransitedEncoding,
 * authtime [5] KerberosTime, starttime [6] KerberosTime OPTIONAL, endtime [7] KerberosTime,
 * renew-till [8] KerberosTime OPTIONAL, caddr [9] HostAddresses OPTIONAL,
 * authorization-data [10] AuthorizationData OPTIONAL }
 */
public class EncTicketPart {

    public TicketFlags flags;
    public EncryptionKey key;
    public Realm crealm;
    public PrincipalName cname;
    public TransitedEncoding transited;
    public KerberosTime authtime;
    public KerberosTime starttime;
    public KerberosTime endtime;
    public KerberosTime renewTill;
    public HostAddresses caddr;
    public AuthorizationData authorizationData;

    public EncTicketPart(byte[] data) throws Asn1Exception, RealmException, IOException {
        this(new DerValue(data));
    }

    public EncTicketPart(DerValue encoding) throws Asn1Exception, RealmException, IOException {
        DerValue seq = Asn1Tags.application(encoding, 3);
        flags = new TicketFlags(Asn1Tags.field(seq, 0, false));
        key = new EncryptionKey(Asn1Tags.field(seq, 1, false));
        crealm = new Realm(Asn1Tags.field(seq, 2, false));
        // cname is bound to crealm, which is why tag 2 is parsed before tag 3.
        cname = new PrincipalName(Asn1Tags.field(seq, 3, false), crealm);
        transited = new TransitedEncoding(Asn1Tags.field(seq, 4, false));
        authtime = new KerberosTime(Asn1Tags.field(seq, 5, false));
        // Optional times are read through KerberosTime.parse on the data of seq, with the tag
        // number and true for optional, so a missing time leaves the field null.
        starttime = KerberosTime.parse(seq.getData(), (byte) 6, true);
        endtime = new KerberosTime(Asn1Tags.field(seq, 7, false));
        renewTill = KerberosTime.parse(seq.getData(), (byte) 8, true);
        caddr = HostAddresses.parse(seq.getData(), (byte) 9, true);
        // Tag 10 is optional; a null result leaves authorizationData null rather than failing.
        DerValue der = Asn1Tags.field(seq, 10, true);
        authorizationData = der == null ? null : new AuthorizationData(der);
        Asn1Tags.end(seq);
    }

    public EncryptionKey getEncryptionKey() {
        return key;
    }

    public PrincipalName getClient() {
        return cname;
    }

    public Realm getClientRealm() {
        return crealm;
    }

    public TicketFlags getTicketFlags() {
        return flags;
    }

    public KerberosTime getAuthTime() {
        return authtime;
    }

    /**
     * null when the ticket carried no starttime.
     */
    public KerberosTime getStartTime() {
        return starttime;
    }

    public KerberosTime getEndTime() {
        return endtime;
    }

    /**
     * null when the ticket carried no caddr.
     */
    public HostAddresses getClientAddresses() {
        return caddr;
    }
}
