/*
 * Parses an AS-REP by passing the DER value to KDCRep with KRB_AS_REP as the expected message
 * type.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * AS-REP ::= [APPLICATION 11] KDC-REP
 */
public class ASRep extends KDCRep {

    public ASRep(DerValue encoding) throws Asn1Exception, RealmException, KrbApErrException, IOException {
        super(encoding, Krb5.KRB_AS_REP);
    }
}
