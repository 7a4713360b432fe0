/*
 * Adds no behavior to KerberosFlags. The no-argument constructor starts from KerberosFlags'
 * default state, and the other constructor decodes the flags from DER.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosFlags;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * KDC options of a KDC request (RFC 4120 KDCOptions: 1 forwardable, 2 forwarded,
 * 3 proxiable, 4 proxy, 5 allow-postdate, 6 postdated, 8 renewable,
 * 27 renewable-ok, 28 enc-tkt-in-skey, 30 renew, 31 validate).
 */
public class KDCOptions extends KerberosFlags {

    public KDCOptions() {
    }

    public KDCOptions(DerValue encoding) throws Asn1Exception, IOException {
        super(encoding);
    }
}
