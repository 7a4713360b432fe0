package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * AS-REP ::= [APPLICATION 11] KDC-REP
 */
public class ASRep extends KDCRep {

    public ASRep(PAData[] pAData, PrincipalName cname, Ticket ticket, EncryptedData encPart) {
        super(pAData, cname, ticket, encPart, Krb5.KRB_AS_REP);
    }

    public ASRep(byte[] data) throws Asn1Exception, RealmException, KrbApErrException, IOException {
        this(new DerValue(data));
    }

    public ASRep(DerValue encoding) throws Asn1Exception, RealmException, KrbApErrException, IOException {
        super(encoding, Krb5.KRB_AS_REP);
    }
}
