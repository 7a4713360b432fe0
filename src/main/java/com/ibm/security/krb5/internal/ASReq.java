package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * AS-REQ ::= [APPLICATION 10] KDC-REQ
 */
public class ASReq extends KDCReq {

    public ASReq(PAData[] pAData, KDCReqBody reqBody) {
        super(pAData, reqBody, Krb5.KRB_AS_REQ);
    }

    public ASReq(byte[] data) throws Asn1Exception, RealmException, KrbApErrException, IOException {
        this(new DerValue(data));
    }

    public ASReq(DerValue encoding) throws Asn1Exception, RealmException, KrbApErrException, IOException {
        super(encoding, Krb5.KRB_AS_REQ);
    }
}
