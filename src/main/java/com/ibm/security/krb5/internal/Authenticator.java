/*
 * Holds a Kerberos Authenticator and converts it to and from its DER form. The field constructor
 * builds one for sending and stamps the protocol version itself. The byte-array and DerValue
 * constructors parse a received one field by field in tag order and reject a wrong version.
 * asn1Encode writes the same tags back, in the same order, inside the [APPLICATION 2] wrapper.
 * Optional parts (checksum, subkey, sequence number, authorization data) are null when absent, and
 * the getters return the stored objects as they are.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Authenticator ::= [APPLICATION 2] SEQUENCE { authenticator-vno [0] INTEGER (5),
 * crealm [1] Realm, cname [2] PrincipalName, cksum [3] Checksum OPTIONAL,
 * cusec [4] Microseconds, ctime [5] KerberosTime, subkey [6] EncryptionKey OPTIONAL,
 * seq-number [7] UInt32 OPTIONAL, authorization-data [8] AuthorizationData OPTIONAL }
 */
public class Authenticator {

    public int authenticator_vno;
    public Realm crealm;
    public PrincipalName cname;
    public Checksum cksum;
    public int cusec;
    public KerberosTime ctime;
    public EncryptionKey subKey;
    /**
     * Boxed so that null can mark an absent seq-number; the encoder tests it before writing tag 7.
     */
    public Integer seqNumber;
    public AuthorizationData authorizationData;

    public Authenticator(Realm crealm, PrincipalName cname, Checksum cksum, int cusec, KerberosTime ctime,
                         EncryptionKey subKey, Integer seqNumber, AuthorizationData authorizationData) {
        // The version always comes from Krb5.PVNO here and is never taken from the caller.
        this.authenticator_vno = Krb5.PVNO;
        this.crealm = crealm;
        this.cname = cname;
        this.cksum = cksum;
        this.cusec = cusec;
        this.ctime = ctime;
        this.subKey = subKey;
        this.seqNumber = seqNumber;
        this.authorizationData = authorizationData;
    }

    public Authenticator(byte[] data) throws Asn1Exception, RealmException, KrbApErrException, IOException {
        this(new DerValue(data));
    }

    public Authenticator(DerValue encoding) throws Asn1Exception, RealmException, KrbApErrException, IOException {
        // Each step below reads the next field from the data of seq, so the steps must stay in tag
        // order 0 to 8, with Asn1Tags.end last.
        DerValue seq = Asn1Tags.application(encoding, 2);
        authenticator_vno = Asn1Tags.intField(seq, 0);
        // Any version other than Krb5.PVNO ends the parse with a KrbApErrException before any
        // later field is read.
        if (authenticator_vno != Krb5.PVNO) {
            throw new KrbApErrException(39);
        }
        crealm = new Realm(Asn1Tags.field(seq, 1, false));
        // cname is bound to the realm just parsed, so crealm must be read first.
        cname = new PrincipalName(Asn1Tags.field(seq, 2, false), crealm);
        // With true the field is optional; a null result leaves cksum null instead of failing, and
        // tag 8 below is handled the same way.
        DerValue der = Asn1Tags.field(seq, 3, true);
        cksum = der == null ? null : new Checksum(der);
        cusec = Asn1Tags.intField(seq, 4);
        ctime = new KerberosTime(Asn1Tags.field(seq, 5, false));
        subKey = EncryptionKey.parse(seq.getData(), (byte) 6, true);
        seqNumber = Asn1Tags.optionalIntField(seq, 7);
        der = Asn1Tags.field(seq, 8, true);
        authorizationData = der == null ? null : new AuthorizationData(der);
        Asn1Tags.end(seq);
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        Asn1Tags.putInt(out, 0, authenticator_vno);
        Asn1Tags.put(out, 1, crealm.asn1Encode());
        Asn1Tags.put(out, 2, cname.asn1Encode());
        // Absent optional fields go to Asn1Tags.put as null, while seqNumber needs its own null
        // test because putInt takes a primitive int.
        Asn1Tags.put(out, 3, cksum == null ? null : cksum.asn1Encode());
        Asn1Tags.putInt(out, 4, cusec);
        Asn1Tags.put(out, 5, ctime.asn1Encode());
        Asn1Tags.put(out, 6, subKey == null ? null : subKey.asn1Encode());
        if (seqNumber != null) {
            Asn1Tags.putInt(out, 7, seqNumber.intValue());
        }
        Asn1Tags.put(out, 8, authorizationData == null ? null : authorizationData.asn1Encode());
        return Asn1Tags.sequence(out, 2);
    }

    public Realm getRealm() {
        return crealm;
    }

    public PrincipalName getClient() {
        return cname;
    }

    public Checksum getChecksum() {
        return cksum;
    }

    public int getMicroSeconds() {
        return cusec;
    }

    public KerberosTime getTime() {
        return ctime;
    }

    public EncryptionKey getSubKey() {
        return subKey;
    }

    public Integer getSeqNumber() {
        return seqNumber;
    }

    public AuthorizationData getAuthzData() {
        return authorizationData;
    }
}
