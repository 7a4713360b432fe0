/*
 * Runs as a privileged action: it reads the Subject of the stored access control context and asks
 * KrbCredentialLookup for a KerberosTicket that matches the service name and, when known, the
 * context's source principal.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.PrincipalName;

import java.security.AccessControlContext;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

/**
 * Looks up, in the Subject of the given access control context, a current
 * ticket of the context's source principal for the given service.
 * Returns null when there is none.
 */
class GetTicketAction implements PrivilegedExceptionAction<KerberosTicket> {

    private final Krb5Context owner;
    private final PrincipalName service;
    private final AccessControlContext context;

    GetTicketAction(Krb5Context owner, PrincipalName service, AccessControlContext context) {
        this.owner = owner;
        this.service = service;
        this.context = context;
    }

    @Override
    public KerberosTicket run() throws Exception {
        Subject subject = Subject.getSubject(context);
        // Without a Subject there are no credentials to search, so the result is null rather than
        // an exception.
        if (subject == null) {
            return null;
        }
        // When the context has no source name yet, null is passed as the client principal.
        Krb5GSSName client = Krb5Context.srcNameOf(owner);
        return KrbCredentialLookup.getCredential(subject, service.toString(),
                client == null ? null : client.getPrincipalName().toString(), KerberosTicket.class);
    }
}
