/*
 * Static helpers that move Kerberos data between the javax.security.auth.kerberos types kept in a
 * Subject and this package's Credentials and EncryptionKey. They turn keytab keys into
 * EncryptionKeys, convert tickets to Credentials and back, and look up acceptor credentials first
 * in the Subject and, when allowed, in the default keytab.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSCaller;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.RealmException;

import java.io.IOException;
import java.security.AccessControlContext;

import javax.security.auth.Subject;

import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.KeyTab;

/**
 * Conversions between the javax.security.auth.kerberos credentials of a Subject and the
 * Kerberos classes of this package.
 */
public class Krb5Util {

    private Krb5Util() {
    }

    /** The keys of the principal in the keytab (etype, bytes, kvno); empty if it has none. */
    public static EncryptionKey[] keysFromJavaxKeyTab(KeyTab keyTab, PrincipalName principal) {
        // Keys are looked up by both the principal name and its name type.
        KerberosKey[] keys = keyTab.getKeys(
                new KerberosPrincipal(principal.getName(), principal.getNameType()));
        EncryptionKey[] result = new EncryptionKey[keys.length];
        // One EncryptionKey per keytab key, keeping order, key type and version number.
        for (int i = 0; i < keys.length; i++) {
            result[i] = new EncryptionKey(keys[i].getEncoded(), keys[i].getKeyType(),
                                          keys[i].getVersionNumber());
        }
        return result;
    }

    /**
     * The acceptor credentials of the principal (the default one when null): from the
     * Subject of acc; when javax.security.auth.useSubjectCredsOnly is false and it has
     * none, from the default keytab. Null when there are none.
     */
    static ServiceCreds getServiceCreds(GSSCaller caller, String serverPrincipal,
            AccessControlContext acc) throws IOException, RealmException {
        ServiceCreds creds = ServiceCreds.getInstance(Subject.getSubject(acc), serverPrincipal);
        // The default keytab is read only when the Subject gave nothing and useSubjectCredsOnly is
        // false; otherwise a null creds is returned as it is.
        if (creds == null && !GSSUtil.useSubjectCredsOnly()) {
            Credentials keytab = Credentials.getServiceCreds(serverPrincipal, null);
            if (keytab != null)
                creds = new ServiceCreds(keytab.getClient().toString(), keytab.getServiceKeys());
        }
        return creds;
    }

    /** The Credentials of a ticket of the Subject. */
    public static Credentials ticketToCreds(KerberosTicket ticket) throws KrbException, IOException {
        // Copies every ticket field: the client and server as name strings, and the session key as
        // raw bytes plus its type.
        return new Credentials(ticket.getEncoded(), ticket.getClient().getName(),
                ticket.getServer().getName(), ticket.getSessionKey().getEncoded(),
                ticket.getSessionKeyType(), ticket.getFlags(), ticket.getAuthTime(),
                ticket.getStartTime(), ticket.getEndTime(), ticket.getRenewTill(),
                ticket.getClientAddresses());
    }

    /** The Credentials as a ticket for the Subject. */
    public static KerberosTicket credsToTicket(Credentials creds) {
        EncryptionKey key = creds.getSessionKey();
        // The reverse of ticketToCreds: principals are rebuilt from their string forms, and the
        // session key from its bytes and etype.
        return new KerberosTicket(creds.getEncoded(),
                new KerberosPrincipal(creds.getClient().toString()),
                new KerberosPrincipal(creds.getServer().toString()),
                key.getBytes(), key.getEType(), creds.getFlags(), creds.getAuthTime(),
                creds.getStartTime(), creds.getEndTime(), creds.getRenewTill(),
                creds.getClientAddresses());
    }
}
