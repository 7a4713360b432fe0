/*
 * Decodes and re-encodes a KRB-ERROR reply. The DER constructor checks the version and message
 * type, then reads fields [2] to [12] strictly in tag order. It uses peek-based parse helpers for
 * the optional fields, so an absent field yields null. asn1Encode writes back the same fields,
 * passing null for absent optional ones. getPA reads e-data as pre-authentication data, for
 * instance for error 25, and equals and hashCode compare by value across all fields.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.util.KerberosString;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

/**
 * KRB-ERROR (RFC 4120 section 5.9.1):
 * <pre>
 * KRB-ERROR ::= [APPLICATION 30] SEQUENCE {
 *     pvno [0] INTEGER (5), msg-type [1] INTEGER (30),
 *     ctime [2] KerberosTime OPTIONAL, cusec [3] Microseconds OPTIONAL,
 *     stime [4] KerberosTime, susec [5] Microseconds, error-code [6] Int32,
 *     crealm [7] Realm OPTIONAL, cname [8] PrincipalName OPTIONAL,
 *     realm [9] Realm, sname [10] PrincipalName,
 *     e-text [11] KerberosString OPTIONAL, e-data [12] OCTET STRING OPTIONAL }
 * </pre>
 */
public class KRBError {

    public int pvno;
    public int msgType;
    public KerberosTime cTime;
    /**
     * Integer rather than int, so an absent cusec is null, distinct from zero.
     */
    public Integer cuSec;
    public KerberosTime sTime;
    /**
     * Required, but kept as Integer like cuSec; the decoder always sets it.
     */
    public Integer suSec;
    public int errorCode;
    public Realm crealm;
    public PrincipalName cname;
    public Realm realm;
    public PrincipalName sname;
    public String eText;
    public byte[] eData;

    public KRBError(byte[] data) throws Asn1Exception, RealmException, KrbApErrException, IOException {
        this(new DerValue(data));
    }

    public KRBError(DerValue encoding) throws Asn1Exception, RealmException, KrbApErrException, IOException {
        DerValue seq = Asn1Tags.application(encoding, Krb5.KRB_ERROR);
        pvno = Asn1Tags.intField(seq, 0);
        if (pvno != Krb5.PVNO) {
            throw new KrbApErrException(39);
        }
        msgType = Asn1Tags.intField(seq, 1);
        if (msgType != Krb5.KRB_ERROR) {
            throw new KrbApErrException(40);
        }
        // Each optional helper peeks at the next tag and consumes nothing when it differs, so
        // these calls must stay in tag order.
        cTime = KerberosTime.parse(seq.getData(), (byte) 2, true);
        cuSec = Asn1Tags.optionalIntField(seq, 3);
        sTime = new KerberosTime(Asn1Tags.field(seq, 4, false));
        suSec = Asn1Tags.intField(seq, 5);
        errorCode = Asn1Tags.intField(seq, 6);
        // crealm is read before cname, and realm before sname, because each name is built with its
        // realm.
        crealm = Realm.parse(seq.getData(), (byte) 7, true);
        cname = PrincipalName.parse(seq.getData(), (byte) 8, true, crealm);
        realm = new Realm(Asn1Tags.field(seq, 9, false));
        sname = new PrincipalName(Asn1Tags.field(seq, 10, false), realm);
        // e-text [11] and e-data [12] are both fetched with optional set; a null result means the
        // field was not present.
        DerValue der = Asn1Tags.field(seq, 11, true);
        eText = der == null ? null : new KerberosString(der).toString();
        der = Asn1Tags.field(seq, 12, true);
        eData = der == null ? null : der.getOctetString();
        Asn1Tags.end(seq);
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        Asn1Tags.putInt(out, 0, pvno);
        Asn1Tags.putInt(out, 1, msgType);
        Asn1Tags.put(out, 2, cTime == null ? null : cTime.asn1Encode());
        // An absent cusec is left out of the encoding rather than written as 0.
        if (cuSec != null) {
            Asn1Tags.putInt(out, 3, cuSec.intValue());
        }
        Asn1Tags.put(out, 4, sTime.asn1Encode());
        Asn1Tags.putInt(out, 5, suSec.intValue());
        Asn1Tags.putInt(out, 6, errorCode);
        Asn1Tags.put(out, 7, crealm == null ? null : crealm.asn1Encode());
        Asn1Tags.put(out, 8, cname == null ? null : cname.asn1Encode());
        Asn1Tags.put(out, 9, realm.asn1Encode());
        Asn1Tags.put(out, 10, sname.asn1Encode());
        // The text is wrapped as a KerberosString so it is encoded as that type, matching how the
        // decoder reads it back.
        Asn1Tags.put(out, 11, eText == null ? null : new KerberosString(eText).toDerValue().toByteArray());
        if (eData != null) {
            // e-data is first written as an OCTET STRING and then placed under tag [12], the
            // inverse of getOctetString in the decoder.
            DerOutputStream temp = new DerOutputStream();
            temp.putOctetString(eData);
            Asn1Tags.put(out, 12, temp.toByteArray());
        }
        return Asn1Tags.sequence(out, Krb5.KRB_ERROR);
    }

    /** The pre-authentication data of e-data (METHOD-DATA, as with error 25); null if none. */
    public PAData[] getPA() {
        try {
            // Any failure to parse e-data as a sequence of PA-DATA is treated as no
            // pre-authentication data, so callers get null rather than an exception.
            return eData == null ? null : PAData.parseSequence(new DerValue(eData));
        } catch (Exception e) {
            return null;  // e-data of another form
        }
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof KRBError)) {
            return false;
        }
        KRBError other = (KRBError) obj;
        return pvno == other.pvno && msgType == other.msgType && errorCode == other.errorCode
            && Objects.equals(cTime, other.cTime) && Objects.equals(cuSec, other.cuSec)
            && Objects.equals(sTime, other.sTime) && Objects.equals(suSec, other.suSec)
            && Objects.equals(crealm, other.crealm) && Objects.equals(cname, other.cname)
            && Objects.equals(realm, other.realm) && Objects.equals(sname, other.sname)
            && Objects.equals(eText, other.eText) && Arrays.equals(eData, other.eData);
    }

    public int hashCode() {
        // pvno and msgType are left out of the hash; equal errors still hash alike because every
        // hashed field is also compared in equals.
        return Objects.hash(errorCode, cTime, cuSec, sTime, suSec, crealm, cname, realm, sname, eText)
            * 31 + Arrays.hashCode(eData);
    }
}
