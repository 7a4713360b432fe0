package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * TGS-REQ ::= [APPLICATION 12] KDC-REQ
 */
public class TGSReq extends KDCReq {

    public TGSReq(PAData[] pAData, KDCReqBody reqBody) {
        super(pAData, reqBody, Krb5.KRB_TGS_REQ);
    }

    public TGSReq(byte[] data) throws Asn1Exception, RealmException, KrbApErrException, IOException {
        this(new DerValue(data));
    }

    public TGSReq(DerValue encoding) throws Asn1Exception, RealmException, KrbApErrException, IOException {
        super(encoding, Krb5.KRB_TGS_REQ);
    }
}
