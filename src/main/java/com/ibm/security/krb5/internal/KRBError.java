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
    public Integer cuSec;
    public KerberosTime sTime;
    public Integer suSec;
    public int errorCode;
    public Realm crealm;
    public PrincipalName cname;
    public Realm realm;
    public PrincipalName sname;
    public String eText;
    public byte[] eData;

    public KRBError(KerberosTime cTime, Integer cuSec, KerberosTime sTime, Integer suSec, int errorCode,
                    PrincipalName cname, PrincipalName sname, String eText, byte[] eData) {
        this.pvno = Krb5.PVNO;
        this.msgType = Krb5.KRB_ERROR;
        this.cTime = cTime;
        this.cuSec = cuSec;
        this.sTime = sTime;
        this.suSec = suSec;
        this.errorCode = errorCode;
        this.crealm = cname == null ? null : cname.getRealm();
        this.cname = cname;
        this.realm = sname.getRealm();
        this.sname = sname;
        this.eText = eText;
        this.eData = eData;
    }

    public KRBError(byte[] data) throws Asn1Exception, RealmException, KrbApErrException, IOException {
        this(new DerValue(data));
    }

    public KRBError(DerValue encoding) throws Asn1Exception, RealmException, KrbApErrException, IOException {
        if (encoding.getTag() != DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) Krb5.KRB_ERROR)) {
            throw new Asn1Exception(906);
        }
        DerValue der = encoding.getData().getDerValue();
        if (der.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(906);
        }
        pvno = parseInt(der, 0);
        if (pvno != Krb5.PVNO) {
            throw new KrbApErrException(39);
        }
        msgType = parseInt(der, 1);
        if (msgType != Krb5.KRB_ERROR) {
            throw new KrbApErrException(40);
        }
        cTime = KerberosTime.parse(der.getData(), (byte) 2, true);
        if (der.getData().available() > 0 && (der.getData().peekByte() & 0x1F) == 3) {
            cuSec = parseInt(der, 3);
        }
        sTime = KerberosTime.parse(der.getData(), (byte) 4, false);
        suSec = parseInt(der, 5);
        errorCode = parseInt(der, 6);
        crealm = Realm.parse(der.getData(), (byte) 7, true);
        cname = PrincipalName.parse(der.getData(), (byte) 8, true, crealm);
        realm = Realm.parse(der.getData(), (byte) 9, false);
        sname = PrincipalName.parse(der.getData(), (byte) 10, false, realm);
        if (der.getData().available() > 0 && (der.getData().peekByte() & 0x1F) == 11) {
            eText = new KerberosString(der.getData().getDerValue().getData().getDerValue()).toString();
        }
        if (der.getData().available() > 0 && (der.getData().peekByte() & 0x1F) == 12) {
            eData = der.getData().getDerValue().getData().getOctetString();
        }
        if (der.getData().available() > 0) {
            throw new Asn1Exception(906);
        }
    }

    /** The INTEGER tagged [tag] that comes next in seq. */
    static int parseInt(DerValue seq, int tag) throws Asn1Exception, IOException {
        DerValue der = seq.getData().getDerValue();
        if ((der.getTag() & 0x1F) != tag) {
            throw new Asn1Exception(906);
        }
        return der.getData().getBigInteger().intValue();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream bytes = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(pvno);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), temp);
        temp = new DerOutputStream();
        temp.putInteger(msgType);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), temp);
        if (cTime != null) {
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 2), cTime.asn1Encode());
        }
        if (cuSec != null) {
            temp = new DerOutputStream();
            temp.putInteger(cuSec.intValue());
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 3), temp);
        }
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 4), sTime.asn1Encode());
        temp = new DerOutputStream();
        temp.putInteger(suSec.intValue());
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 5), temp);
        temp = new DerOutputStream();
        temp.putInteger(errorCode);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 6), temp);
        if (crealm != null) {
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 7), crealm.asn1Encode());
        }
        if (cname != null) {
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 8), cname.asn1Encode());
        }
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 9), realm.asn1Encode());
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 10), sname.asn1Encode());
        if (eText != null) {
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 11),
                        new KerberosString(eText).toDerValue().toByteArray());
        }
        if (eData != null) {
            temp = new DerOutputStream();
            temp.putOctetString(eData);
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 12), temp);
        }
        temp = new DerOutputStream();
        temp.write(DerValue.tag_Sequence, bytes);
        bytes = new DerOutputStream();
        bytes.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) Krb5.KRB_ERROR), temp);
        return bytes.toByteArray();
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
        return Objects.hash(errorCode, cTime, cuSec, sTime, suSec, crealm, cname, realm, sname, eText)
            * 31 + Arrays.hashCode(eData);
    }
}
