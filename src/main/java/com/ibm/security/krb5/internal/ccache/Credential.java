/*
 * Holds one cache entry's fields, which the ccache streams read and write directly. An entry is
 * built from a decoded KDC reply or from cache data and turned into a Credentials object for use.
 * isValid decides whether the entry can still be used.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.LoginOptions;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

/**
 * One entry of a credentials cache: a ticket with its client and service names, its
 * session key, times, flags and addresses.
 */
public class Credential {

    PrincipalName cname;
    PrincipalName serviceName;
    Realm serviceRealm;
    EncryptionKey key;
    KerberosTime authtime;
    KerberosTime starttime;
    KerberosTime endtime;
    KerberosTime renewTill;
    /** The start time, else the authentication time: which of two entries is newer. */
    KerberosTime ticketTime;
    boolean isEncInSKey;
    TicketFlags flags;
    HostAddresses caddr;
    AuthorizationData authorizationData;
    Ticket ticket;
    Ticket secondTicket;
    LoginOptions loginOptions;

    Credential(PrincipalName cname, PrincipalName sname, EncryptionKey key, KerberosTime authtime,
               KerberosTime starttime, KerberosTime endtime, KerberosTime renewTill, boolean isEncInSKey,
               TicketFlags flags, HostAddresses caddr, AuthorizationData authData, Ticket ticket,
               Ticket secondTicket) {
        this.cname = cname;
        this.serviceName = sname;
        // The service realm is copied from sname once, here, and not tracked afterwards.
        this.serviceRealm = sname.getRealm();
        this.key = key;
        this.authtime = authtime;
        this.starttime = starttime;
        this.endtime = endtime;
        this.renewTill = renewTill;
        // For example, a ticket with a null starttime and an authtime T gets a ticketTime of T.
        this.ticketTime = starttime != null ? starttime : authtime;
        this.isEncInSKey = isEncInSKey;
        this.flags = flags;
        this.caddr = caddr;
        this.authorizationData = authData;
        this.ticket = ticket;
        this.secondTicket = secondTicket;
    }

    /** The ticket of a decrypted AS-REP or TGS-REP; secondTicket is the one of a user-to-user request. */
    public Credential(KDCRep rep, Ticket secondTicket) {
        // Authorization data is not carried over from the reply, and isEncInSKey is true exactly
        // when a second ticket is given.
        this(rep.cname, rep.encKDCRepPart.sname, rep.encKDCRepPart.key, rep.encKDCRepPart.authtime,
             rep.encKDCRepPart.starttime, rep.encKDCRepPart.endtime, rep.encKDCRepPart.renewTill,
             secondTicket != null, rep.encKDCRepPart.flags, rep.encKDCRepPart.caddr, null, rep.ticket,
             secondTicket);
    }

    public Credentials toCredentials() {
        // Authorization data, the second ticket and isEncInSKey are not passed on to the
        // Credentials object.
        return new Credentials(ticket, cname, serviceName, key, flags, authtime, starttime, endtime, renewTill, caddr);
    }

    /** True while the ticket may be used: it has not ended and its start is within the clock skew. */
    public boolean isValid() {
        long now = System.currentTimeMillis();
        // A missing end time counts as invalid. A start time up to the skew ahead of now is
        // accepted; the skew is in seconds, hence * 1000. For example, with a 300-second skew, a
        // start 200 s in the future passes.
        return endtime != null && endtime.getTime() > now
            && (starttime == null || starttime.getTime() <= now + KerberosTime.getDefaultSkew() * 1000L);
    }
}
