/*
 * AP options as Kerberos flags; each constructor leaves the work to KerberosFlags: none, a flag
 * array, or a DER value.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * AP options (RFC 4120 APOptions: 1 use-session-key, 2 mutual-required).
 */
public class APOptions extends KerberosFlags {

    public APOptions() {
    }

    public APOptions(boolean[] flags) {
        super(flags);
    }

    public APOptions(DerValue encoding) throws Asn1Exception, IOException {
        super(encoding);
    }
}
