/*
 * A subclass that only forwards the context, Subject and ticket to the AddTicketAction constructor
 * and adds no code of its own.
 */
package com.ibm.security.jgss.mech.krb5;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

/** Adds the delegated ticket of an accepted context to the Subject's private credentials. */
class AddCredsTicketAction extends AddTicketAction {

    AddCredsTicketAction(Krb5Context owner, Subject subject, KerberosTicket ticket) {
        super(owner, subject, ticket);
    }
}
