/*
 * Carries the body of an AS or TGS request and writes it as a DER SEQUENCE of context-tagged
 * fields [0] to [11] in ascending order. The constructor fills every field and takes the
 * encryption types from configuration when none are given. asn1Encode emits required fields
 * directly and hands absent optional ones to Asn1Tags.put as null. The getters expose the stored
 * values, so a caller can check a reply against the request it sent.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.crypto.EType;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * KDC-REQ-BODY ::= SEQUENCE { kdc-options [0] KDCOptions,
 * cname [1] PrincipalName OPTIONAL -- AS-REQ only --, realm [2] Realm,
 * sname [3] PrincipalName OPTIONAL, from [4] KerberosTime OPTIONAL, till [5] KerberosTime,
 * rtime [6] KerberosTime OPTIONAL, nonce [7] UInt32, etype [8] SEQUENCE OF Int32,
 * addresses [9] HostAddresses OPTIONAL, enc-authorization-data [10] EncryptedData OPTIONAL,
 * additional-tickets [11] SEQUENCE OF Ticket OPTIONAL }
 * <p>
 * The client name is kept for a TGS-REQ too (to check the reply) but sent only in an AS-REQ.
 */
public class KDCReqBody {

    public KDCOptions kdcOptions;
    public PrincipalName cname;
    public Realm crealm;
    public PrincipalName sname;
    public KerberosTime from;
    public KerberosTime till;
    public KerberosTime rtime;
    public int nonce;
    /**
     * Private and copied in, so the encryption types cannot change between construction and
     * encoding.
     */
    private int[] eType;
    public HostAddresses addresses;
    public EncryptedData encAuthorizationData;
    public Ticket[] additionalTickets;

    /**
     * crealm is the realm field of the request (the realm of the server);
     * eTypes null gives [libdefaults] default_tkt_enctypes.
     */
    public KDCReqBody(KDCOptions options, PrincipalName cname, Realm crealm, PrincipalName sname,
                      KerberosTime from, KerberosTime till, KerberosTime rtime, int nonce, int[] eTypes,
                      HostAddresses addresses, EncryptedData encAuthorizationData, Ticket[] additionalTickets) {
        this.kdcOptions = options;
        this.cname = cname;
        this.crealm = crealm;
        this.sname = sname;
        this.from = from;
        this.till = till;
        this.rtime = rtime;
        this.nonce = nonce;
        // clone keeps the caller's array from being shared; a later change to it does not reach
        // the encoding.
        this.eType = eTypes == null ? EType.getDefaults("default_tkt_enctypes") : eTypes.clone();
        this.addresses = addresses;
        this.encAuthorizationData = encAuthorizationData;
        this.additionalTickets = additionalTickets;
    }

    /** The encoding for a request of msgType (the client name goes in an AS-REQ only). */
    public byte[] asn1Encode(int msgType) throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        Asn1Tags.put(out, 0, kdcOptions.asn1Encode());
        // For a TGS-REQ (12) the client name is skipped even when cname is set; for an AS-REQ (10)
        // cname must be non-null.
        if (msgType == Krb5.KRB_AS_REQ) {
            Asn1Tags.put(out, 1, cname.asn1Encode());
        }
        Asn1Tags.put(out, 2, crealm.asn1Encode());
        Asn1Tags.put(out, 3, sname == null ? null : sname.asn1Encode());
        Asn1Tags.put(out, 4, from == null ? null : from.asn1Encode());
        Asn1Tags.put(out, 5, till.asn1Encode());
        Asn1Tags.put(out, 6, rtime == null ? null : rtime.asn1Encode());
        Asn1Tags.putInt(out, 7, nonce);
        // The etype list is built by hand: each Int32 is written in the order given, then the
        // whole is wrapped in a SEQUENCE tag; an empty array gives an empty SEQUENCE.
        DerOutputStream etypes = new DerOutputStream();
        for (int e : eType) {
            etypes.putInteger(e);
        }
        DerOutputStream temp = new DerOutputStream();
        temp.write(DerValue.tag_Sequence, etypes);
        Asn1Tags.put(out, 8, temp.toByteArray());
        Asn1Tags.put(out, 9, addresses == null ? null : addresses.asn1Encode());
        Asn1Tags.put(out, 10, encAuthorizationData == null ? null : encAuthorizationData.asn1Encode());
        // A null array leaves field [11] out entirely; otherwise each ticket is encoded separately
        // and the results are joined into a SEQUENCE OF.
        if (additionalTickets != null) {
            byte[][] tickets = new byte[additionalTickets.length][];
            for (int i = 0; i < tickets.length; i++) {
                tickets[i] = additionalTickets[i].asn1Encode();
            }
            Asn1Tags.put(out, 11, Asn1Tags.sequenceOf(tickets));
        }
        // -1 is passed where the message classes pass their message type, since the body is a
        // plain SEQUENCE.
        return Asn1Tags.sequence(out, -1);
    }

    public KDCOptions getOptions() {
        return kdcOptions;
    }

    public PrincipalName getClient() {
        return cname;
    }

    public Realm getRealm() {
        return crealm;
    }

    public PrincipalName getServer() {
        return sname;
    }

    public KerberosTime getStartTime() {
        return from;
    }

    public KerberosTime getEndTime() {
        return till;
    }

    public KerberosTime getRenewableTillTime() {
        return rtime;
    }

    public HostAddresses getAddresses() {
        return addresses;
    }
}
