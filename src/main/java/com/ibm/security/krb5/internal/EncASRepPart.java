package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * EncASRepPart ::= [APPLICATION 25] EncKDCRepPart
 */
public class EncASRepPart extends EncKDCRepPart {

    public EncASRepPart(EncryptionKey key, LastReq lastReq, int nonce, KerberosTime keyExpiration,
                         TicketFlags flags, KerberosTime authtime, KerberosTime starttime, KerberosTime endtime,
                         KerberosTime renewTill, PrincipalName sname, HostAddresses caddr) {
        super(key, lastReq, nonce, keyExpiration, flags, authtime, starttime, endtime, renewTill, sname, caddr, 25);
    }

    public EncASRepPart(byte[] data) throws Asn1Exception, RealmException, IOException {
        this(new DerValue(data));
    }

    public EncASRepPart(DerValue encoding) throws Asn1Exception, RealmException, IOException {
        super(encoding, 25);
    }
}
