/*
 * A subclass that only passes the context, Subject and ticket on to AddTicketAction and defines
 * nothing else.
 */
package com.ibm.security.jgss.mech.krb5;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

/** Adds the forwarded TGT to the Subject's private credentials. */
class AddTicketToSubjectAction extends AddTicketAction {

    AddTicketToSubjectAction(Krb5Context owner, Subject subject, KerberosTicket ticket) {
        super(owner, subject, ticket);
    }
}
