/*
 * A privileged action that performs a fresh JAAS login for the Kerberos mechanism. It then
 * searches the resulting Subject for a TGT using the same rules as TicketLookupAction.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSCaller;
import com.ibm.security.jgss.GSSUtil;

import java.security.AccessControlContext;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.kerberos.KerberosTicket;

/**
 * Gets a new ticket-granting ticket: logs in through the caller's JAAS entry
 * (GSSUtil.login) and takes the TGT of the client from the Subject it gives.
 */
class TicketRequestAction implements PrivilegedExceptionAction<KerberosTicket> {

    final Krb5CredElement owner;
    final GSSCaller caller;
    final String clientPrincipal;
    final String tgsPrincipal;
    final AccessControlContext context;

    TicketRequestAction(Krb5CredElement owner, GSSCaller caller, String clientPrincipal,
                        String tgsPrincipal, AccessControlContext context) {
        this.owner = owner;
        this.caller = caller;
        this.clientPrincipal = clientPrincipal;
        this.tgsPrincipal = tgsPrincipal;
        this.context = context;
    }

    @Override
    public KerberosTicket run() throws Exception {
        // Login exceptions propagate out of run(). A Subject with no matching TGT, or no Subject,
        // gives null.
        return TicketLookupAction.findTgt(GSSUtil.login(caller, GSSUtil.GSS_KRB5_MECH_OID),
                clientPrincipal, tgsPrincipal);
    }
}
