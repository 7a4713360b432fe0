/*
 * A privileged action that takes the Subject of the given access control context and searches it
 * for a ticket-granting ticket. findTgt() is also used on Subjects obtained by other means, such
 * as the fresh login in TicketRequestAction.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.AccessControlContext;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

import org.ietf.jgss.GSSException;

/**
 * Looks up a current ticket-granting ticket in the Subject of the access control context:
 * that of the TGS principal (krbtgt/REALM@REALM) and client when given, else the first
 * TGT (of the client, when given). Null when there is none.
 */
class TicketLookupAction implements PrivilegedExceptionAction<KerberosTicket> {

    final Krb5CredElement owner;
    final AccessControlContext context;
    final String clientPrincipal;
    final String tgsPrincipal;

    TicketLookupAction(Krb5CredElement owner, AccessControlContext context,
                       String clientPrincipal, String tgsPrincipal) {
        this.owner = owner;
        this.context = context;
        this.clientPrincipal = clientPrincipal;
        this.tgsPrincipal = tgsPrincipal;
    }

    @Override
    public KerberosTicket run() throws GSSException {
        // Subject.getSubject gives null when the context has no Subject, and findTgt() then
        // returns null.
        return findTgt(Subject.getSubject(context), clientPrincipal, tgsPrincipal);
    }

    static KerberosTicket findTgt(Subject subject, String client, String tgs) {
        if (subject == null)
            return null;
        // With a TGS name the lookup is direct, and client may be null.
        if (tgs != null)
            return KrbCredentialLookup.getCredential(subject, tgs, client, KerberosTicket.class);
        // Iterates a copy of the private ticket set in its own order; each ticket whose server
        // name starts with krbtgt/ is a candidate.
        for (KerberosTicket t : new ArrayList<KerberosTicket>(
                subject.getPrivateCredentials(KerberosTicket.class))) {
            String server = t.getServer().getName();
            if (server.startsWith("krbtgt/")) {
                // The candidate itself is not returned: the lookup for its server and client
                // decides what is, and a null result moves on to the next candidate. When no
                // client is given, the candidate's own client is used.
                KerberosTicket tgt = KrbCredentialLookup.getCredential(subject, server,
                        client == null ? t.getClient().getName() : client, KerberosTicket.class);
                if (tgt != null)
                    return tgt;
            }
        }
        return null;
    }
}
