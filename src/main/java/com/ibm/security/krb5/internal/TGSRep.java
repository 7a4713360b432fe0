/*
 * Decodes a TGS reply through the shared KDC-REP parser, passing KRB_TGS_REP as the message type
 * it expects.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * TGS-REP ::= [APPLICATION 13] KDC-REP
 */
public class TGSRep extends KDCRep {

    public TGSRep(DerValue encoding) throws Asn1Exception, RealmException, KrbApErrException, IOException {
        super(encoding, Krb5.KRB_TGS_REP);
    }
}
