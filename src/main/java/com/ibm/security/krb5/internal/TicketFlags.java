/*
 * Holds ticket flags as a KerberosFlags bit list, built either from a boolean array or from DER.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Ticket flags (RFC 4120 TicketFlags: 1 forwardable, 2 forwarded, 3 proxiable, 4 proxy,
 * 5 may-postdate, 6 postdated, 7 invalid, 8 renewable, 9 initial, 10 pre-authent, 13 ok-as-delegate).
 */
public class TicketFlags extends KerberosFlags {

    public TicketFlags(boolean[] flags) {
        super(flags);
    }

    public TicketFlags(DerValue encoding) throws Asn1Exception, IOException {
        super(encoding);
    }

    /** Parses the flags tagged [explicitTag]; null if optional and absent. */
    public static TicketFlags parse(DerInputStream data, byte explicitTag, boolean optional)
        throws Asn1Exception, IOException {
        // parseValue reads the explicitly tagged field from the stream. When it returns null,
        // meaning an optional field is absent, no flags object is made.
        DerValue der = parseValue(data, explicitTag, optional);
        return der == null ? null : new TicketFlags(der);
    }
}
