/*
 * Privileged action that puts a Kerberos ticket into a Subject's private credential set, so the
 * add runs with this code's own permissions when passed to AccessController.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

// Adds a given ticket to the given subject.
class AddTicketAction implements PrivilegedAction<Object> {

    final Subject subject;
    final KerberosTicket ticket;
    final Object owner;

    AddTicketAction(Object owner, Subject subject,
                    KerberosTicket ticket) {

        this.owner = owner;
        this.subject = subject;
        this.ticket = ticket;
    }

    @Override
    public Object run() {

        // Locks the credential set so the add cannot interleave with other code that synchronizes
        // on the same set.
        synchronized (subject.getPrivateCredentials()) {

            subject.getPrivateCredentials().add(ticket);
        }

        return null;
    }
}
