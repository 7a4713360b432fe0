/*
 * Builds an AS-REQ from pre-authentication data and a body, typed KRB_AS_REQ.
 */
package com.ibm.security.krb5.internal;

/**
 * AS-REQ ::= [APPLICATION 10] KDC-REQ
 */
public class ASReq extends KDCReq {

    public ASReq(PAData[] pAData, KDCReqBody reqBody) {
        super(pAData, reqBody, Krb5.KRB_AS_REQ);
    }
}
