package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.KeyTab;

/**
 * Utilities to lookup endpoint credentials from the subject.
 *
 * Several credential types may be tied to the subject, including
 * keytab, symmetric key, and tickets.  These methods look through
 * the subject's private credentials set for the credential which
 * satisfies the provided parameters.
 *
 */
class KrbCredentialLookup
{
    private static Debug debug = new Debug(null);
    private static final String[] strings;

    static {
        // Encoded string table: each character is XORed with a repeating five-value mask.
        String[] encoded = { "[\036`IA=\005|DNx\0055AJoQ", "O\024xHSx\0255FKyQqBVi\003z^@yQp_Ut\003pC\005i\030vL@iK5", "[\036`IA=\032p^\005{\036g\007", "=\024mWLo\030{@\005r\0375", "^\036`KA=\037zS\005y\024fSWr\0105B]m\030gBA=\005|DNx\005/\007", "=\005z\007BrQaH\005" };
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 5) {
                    case 0:
                        mask = 29;
                        break;
                    case 1:
                        mask = 113;
                        break;
                    case 2:
                        mask = 21;
                        break;
                    case 3:
                        mask = 39;
                        break;
                    default:
                        mask = 37;
                        break;
                }
                chars[k] = (char) (chars[k] ^ mask);
            }
            strings[n] = new String(chars).intern();
        }
    }

    private KrbCredentialLookup() {
    }

    /**
     * Returns a single credential stored on the subject with the
     * specified parameters.
     *
     * @param subject to examine for the specified credential
     * @param serverName to filter for when searching for a given credential.
     *        Ignored if null is passed
     * @param clientName to filter for when searching for a given ticket.
     *        Ignored if null was specified
     * @param cls used to filter the type of credentials to select from the
     *        subject.
     *
     * @return a credential with the correct parameters from the provided
     *         subject if it exists - otherwise null
     */
    @SuppressWarnings("unchecked")
    static <T> T getCredential(Subject subject,
                               String serverName,
                               String clientName,
                               Class cls)
    {
        return (T) findCredentials(subject, serverName, clientName, cls, true);
    }

    /**
     * Returns a list of credentials of type T stored on the subject
     * with the specified parameters.  The returned list is newly created.
     *
     * @param subject to examine for the specified credential
     * @param serverName to filter for when searching for a given credential.
     *        Ignored if null is passed.
     * @param clientName to filter for when searching for a given ticket.
     *        Ignored if null was specified
     * @param cls used to filter the type of credentials to select from the
     *        subject.
     *
     * @return a List of credentials with the correct parameters from the
     *         provided subject if any exist - otherwise an empty list;
     *         null if the subject is null
     */
    @SuppressWarnings("unchecked")
    static <T> List<T> getCredentials(Subject subject,
                                      String serverName,
                                      String clientName,
                                      Class cls)
    {
        return (List<T>) findCredentials(subject, serverName, clientName, cls, false);
    }

    static private Object findCredentials(Subject subject,
                                          String serverName,
                                          String clientName,
                                          Class cls,
                                          boolean stopAfterFirst)
    {
        if (subject == null) {
            return null;
        }

        List resultSet = stopAfterFirst ? null : new ArrayList();

        if (cls == KerberosKey.class)
        {
            // Select the keys whose principal matches the server name;
            // when no server name is given, the first key found fixes it.
            synchronized (subject.getPrivateCredentials()) {
                for (Iterator i = subject.getPrivateCredentials(KerberosKey.class).iterator(); i.hasNext();) {
                    KerberosKey serviceKey = (KerberosKey) i.next();
                    boolean serverMatches = (serverName == null) || serverName.equals(serviceKey.getPrincipal().getName());
                    if (! serverMatches) {
                        continue;
                    }

                    debug.out(5, strings[2] + serviceKey.getPrincipal() +
                                 " (etype " + serviceKey.getKeyType() + ")");
                    // Add key
                    if (stopAfterFirst) {
                        return serviceKey;
                    }
                    else {
                        if (serverName == null) {
                            serverName = serviceKey.getPrincipal().getName();
                        }
                        resultSet.add(serviceKey);
                    }
                }
                return resultSet;
            }

        }
        else if (cls == KerberosTicket.class)
        {
            // Expired tickets are removed and destroyed unless the subject is read-only.
            Set credSet = subject.getPrivateCredentials();
            synchronized (credSet) {
                for (Iterator i = credSet.iterator(); i.hasNext();) {
                    Object cred = i.next();
                    if (! (cred instanceof KerberosTicket)) {
                        continue;
                    }

                    KerberosTicket ticket = (KerberosTicket) cred;
                    debug.out(5, strings[0] +
                           ticket.getClient() + strings[5] +
                           ticket.getServer() + strings[3] +
                           ticket.getEndTime());

                    if (!ticket.isCurrent()) {
                        if (!subject.isReadOnly())
                        {
                            i.remove();
                            try {
                                ticket.destroy();
                                debug.out(5, strings[1] + ticket);
                            }
                            catch (javax.security.auth.DestroyFailedException ex) {
                                debug.out(5, strings[4] + ex);
                            }
                        }
                        // Expired ticket
                        continue;
                    }

                    boolean serverMatches = (serverName == null) || ticket.getServer().getName().equals(serverName);
                    boolean clientMatches = (clientName == null) || clientName.equals(ticket.getClient().getName());
                    if (serverMatches && clientMatches) {
                        if (stopAfterFirst) {
                            return ticket;
                        }
                        else {
                            if (clientName == null) {
                                clientName = ticket.getClient().getName();
                            }
                            if (serverName == null) {
                                serverName = ticket.getServer().getName();
                            }
                            resultSet.add(ticket);
                        }
                    }
                }

                return resultSet;
            }
        }
        else if (cls == KeyTab.class) {
            synchronized (subject.getPrivateCredentials()) {
                for (Iterator i = subject.getPrivateCredentials(cls).iterator(); i.hasNext();)
                {
                    Object cred = i.next();
                    if (stopAfterFirst) {
                        return cred;
                    }
                    else {
                        resultSet.add(cred);
                    }
                }
                return resultSet;
            }
        }
        else {
            return resultSet;
        }
    }
}
