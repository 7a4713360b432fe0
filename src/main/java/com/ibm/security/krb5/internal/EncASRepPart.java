/*
 * Parses the decrypted enc-part of an AS reply, passing 25 as the expected application tag to
 * EncKDCRepPart.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * EncASRepPart ::= [APPLICATION 25] EncKDCRepPart
 */
public class EncASRepPart extends EncKDCRepPart {

    public EncASRepPart(DerValue encoding) throws Asn1Exception, RealmException, IOException {
        super(encoding, 25);
    }
}
