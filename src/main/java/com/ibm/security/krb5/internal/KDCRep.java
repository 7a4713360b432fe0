/*
 * Decodes an AS or TGS reply from DER. It checks the protocol version and that the msg-type field
 * equals the type the caller expects, then reads fields [2] to [6] in tag order. encKDCRepPart
 * stays null here; only encPart, still encrypted, is filled.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * KDC-REP ::= SEQUENCE { pvno [0] INTEGER (5), msg-type [1] INTEGER (11 -- AS -- | 13 -- TGS --),
 * padata [2] SEQUENCE OF PA-DATA OPTIONAL, crealm [3] Realm, cname [4] PrincipalName,
 * ticket [5] Ticket, enc-part [6] EncryptedData -- EncASRepPart or EncTGSRepPart },
 * inside [APPLICATION msg-type]. encKDCRepPart holds the enc-part once decrypted.
 */
public class KDCRep {

    public int pvno;
    public int msgType;
    public PAData[] pAData;
    public Realm crealm;
    public PrincipalName cname;
    public Ticket ticket;
    public EncryptedData encPart;
    public EncKDCRepPart encKDCRepPart;

    /**
     * msgType is both the expected APPLICATION tag and the required msg-type value; a mismatch in
     * the field gives code 40, which Krb5 maps to the key krb5.error.40.
     */
    public KDCRep(DerValue encoding, int msgType)
        throws Asn1Exception, RealmException, KrbApErrException, IOException {
        DerValue seq = Asn1Tags.application(encoding, msgType);
        pvno = Asn1Tags.intField(seq, 0);
        if (pvno != Krb5.PVNO) {
            throw new KrbApErrException(39);
        }
        this.msgType = Asn1Tags.intField(seq, 1);
        if (this.msgType != msgType) {
            throw new KrbApErrException(40);
        }
        DerValue der = Asn1Tags.field(seq, 2, true);
        // padata is the only optional field; a null pAData means it was absent.
        pAData = der == null ? null : PAData.parseSequence(der);
        crealm = new Realm(Asn1Tags.field(seq, 3, false));
        // crealm is read first because the client name is built with it.
        cname = new PrincipalName(Asn1Tags.field(seq, 4, false), crealm);
        ticket = new Ticket(Asn1Tags.field(seq, 5, false));
        encPart = new EncryptedData(Asn1Tags.field(seq, 6, false));
        Asn1Tags.end(seq);
    }
}
