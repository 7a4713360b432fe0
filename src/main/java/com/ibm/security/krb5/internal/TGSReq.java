/*
 * Builds a TGS request as a KDC-REQ tagged with KRB_TGS_REQ.
 */
package com.ibm.security.krb5.internal;

/**
 * TGS-REQ ::= [APPLICATION 12] KDC-REQ
 */
public class TGSReq extends KDCReq {

    public TGSReq(PAData[] pAData, KDCReqBody reqBody) {
        super(pAData, reqBody, Krb5.KRB_TGS_REQ);
    }
}
