/*
 * Obtains Kerberos service credentials by sending TGS requests through KrbTgsReq, walking a chain
 * of realms when the service's realm differs from the client's. In a cross-realm walk, each hop
 * asks for a cross-realm ticket using the ticket from the previous hop. The hop that reaches the
 * service realm supplies the ticket for the final service request. If any hop's ticket fails
 * checkDelegate, the delegate flag is reset on the result. obtainCredentials (static) and
 * getCredentialsViaRealms (instance) run the same walk. getLocalCredentials only serves same-realm
 * requests and carries the renew-till time. All log and error text comes from a table decoded once
 * in the static initializer, which must fill strings before debug is built.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.KrbTgsReq;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;

public class CrossRealm {

    /**
     * Shared by static and instance methods. It is assigned in the static initializer only after
     * strings is decoded, because its name is built from decoded entries.
     */
    private static Krb5Debug debug;

    /**
     * The returned realm is compared with the service realm by every public method, so it decides
     * whether a cross-realm walk is attempted.
     */
    private static String realmToUse(Credentials serverCreds) throws KrbException {
        // use the client's realm, else the server's realm, else the default realm
        String clientRealm = serverCreds.getClient().getRealmString();
        if (clientRealm == null) {
            PrincipalName snm = serverCreds.getServer();
            if (snm != null)
                clientRealm = snm.getRealmString();
        }
        if (clientRealm == null)
            clientRealm = Config.getInstance().getDefaultRealm();
        return clientRealm;
    }

    /**
     * Rejects null arguments, then either makes one direct request (same realm) or walks the realm
     * list to reach the service realm before requesting the service ticket itself.
     */
    public static Credentials obtainCredentials(PrincipalName sname, Credentials serverCreds, KDCOptions options, HostAddresses addresses) throws KrbException, Exception {
        if (sname == null) {
            I18NException.throwIllegalArgumentException(strings[9]);
        }
        if (serverCreds == null) {
            I18NException.throwIllegalArgumentException(strings[16]);
        }
        String clientRealm = realmToUse(serverCreds);
        PrincipalName serverPN = sname;
        // serverPN is the same object as sname, so a service name without a realm gets the client
        // realm written into the caller's object.
        String serverRealm = serverPN.getRealmString();
        if (serverRealm == null) {
            serverRealm = clientRealm;
            serverPN.setRealm(serverRealm);
        }
        // Same realm: one direct request using the caller's options and addresses, with no walk
        // and no delegate check.
        if (clientRealm.equals(serverRealm)) {
            if (Krb5Debug.on(11))
                debug.out(11, strings[30]);

            return requestTgsCredentials(sname, serverCreds, options, addresses);
        }
        // The walk depends entirely on this list; a null or empty list ends in an exception before
        // any request is sent.
        String[] realmArray = Realm.getRealmsList(clientRealm, serverRealm);
        if (realmArray == null || realmArray.length == 0) {
            if (Krb5Debug.on(11)) {
                debug.out(11, strings[25]);
            }
            I18NException.throwException(strings[8]);
        }
        // Once false it stays false, so a single non-delegatable hop disables delegation on the
        // final credentials.
        boolean delegateok = true;
        Credentials interimCreds = null;
        // intra_creds is the ticket that authenticates the next hop; it starts as the caller's
        // ticket and is replaced by each successful hop's ticket.
        Credentials intra_creds = serverCreds, returnCreds = null;
        // k only ever jumps forward to a later index, so the loop runs at most realmArray.length
        // times. Example: list [A,B,C], service realm D. From A, a ticket for D fails; the
        // fallback gets one for C, so k becomes 2. From C, a ticket for D succeeds and the walk
        // ends.
        for (int start = 0, end = 0, k = start; k < realmArray.length; ) {
            // First tries a ticket straight into the service realm from the current realm k.
            ServiceName snm = new ServiceName(strings[20], serverRealm, realmArray[k]);
            if (Krb5Debug.on(11)) {
                debug.out(11, strings[22] + k + strings[17] + snm);
            }

            // Any failure is treated as "no ticket" so that the fallback below still runs.
            try {
                interimCreds = requestTgsCredentials(snm, intra_creds, null, null);
            } catch (Exception e) {
                interimCreds = null;
            }
            if (interimCreds == null) {
                if (Krb5Debug.on(11)) {
                    debug.out(11, strings[21]);
                }

                // Falls back to realms later in the list, farthest first, stopping at the first
                // success; realms at or before k are never asked for.
                for (end = realmArray.length - 1; interimCreds == null && end > k; end--) {
                    snm = new ServiceName(strings[20], realmArray[end], realmArray[k]);
                    if (Krb5Debug.on(11)) {
                        debug.out(11, strings[26] + end + strings[17] + snm);
                    }

                    try {
                        interimCreds = requestTgsCredentials(snm, intra_creds, null, null);
                    } catch (Exception e) {
                        interimCreds = null;
                    }
                }
            }
            // Neither the direct nor the fallback request worked, so the walk stops without
            // returnCreds and ends in the exception below.
            if (interimCreds == null) {
                if (Krb5Debug.on(11)) {
                    debug.out(11, strings[24]);
                }

                break;
            }
            // The instance component of the issued ticket's server names the realm the ticket
            // actually leads into, which may differ from the realm requested.
            String interRealm = interimCreds.getServer().getInstanceComponent();

            if (delegateok && !interimCreds.checkDelegate()) {
                if (Krb5Debug.on(11)) {
                    debug.out(11, strings[3] + interimCreds.getServer());
                }
                delegateok = false;
            }

            if (Krb5Debug.on(11))
                debug.out(11, strings[28]);

            // Reached the service realm: this ticket is used for the final service request.
            if (interRealm.equals(serverRealm)) {
                returnCreds = interimCreds;
                break;
            }
            // Looks only after k for the realm the ticket led into. A realm that is missing or
            // earlier in the list abandons the walk, which also prevents cycles.
            int m = k + 1;
            while (m < realmArray.length) {
                if (interRealm.equals(realmArray[m]))
                    break;
                m++;
            }
            if (m >= realmArray.length)
                break;

            k = m;
            intra_creds = interimCreds;

            if (Krb5Debug.on(11)) {
                debug.out(11, strings[29] + k);
            }
        }

        Credentials creds = null;
        if (returnCreds != null) {
            if (Krb5Debug.on(11)) {
                debug.out(11, strings[27]);
                Credentials.printKrb5Debug(returnCreds);
                debug.out(11, strings[23] + serverPN);
            }

            try {
                // Unlike hop failures, a failure here is logged and rethrown to the caller.
                creds = requestTgsCredentials(serverPN, returnCreds, options, addresses);
            } catch (Exception e) {
                debug.out(11, strings[13] + e.getMessage());
                e.printStackTrace();
                throw e;
            }

        }
        if (creds != null) {
            if (!delegateok)
                creds.resetDelegate();

            return creds;
        }
        // Reached when the walk ended without a ticket into the service realm.
        I18NException.throwException(strings[4]);
        return null;
    }

    /**
     * Substitutes default KDCOptions when options is null; hops pass null for both options and
     * addresses.
     */
    private static Credentials requestTgsCredentials(PrincipalName sname, Credentials serverCreds, KDCOptions options, HostAddresses addresses) throws KrbException, Exception {
        return (new KrbTgsReq(options != null ? options : new KDCOptions(), serverCreds, sname, null, null, null, null, addresses, null, null, null)).sendAndGetCreds();
    }

    /**
     * Only same-realm requests are served, as renewals; any other realm returns null without
     * contacting a KDC.
     */
    public Credentials getLocalCredentials(PrincipalName sname, Credentials serverCreds, KDCOptions options, HostAddresses addresses) throws KrbException, Exception {
        if (sname == null) {
            I18NException.throwIllegalArgumentException(strings[9]);
        }
        if (serverCreds == null) {
            I18NException.throwIllegalArgumentException(strings[16]);
        }

        String clientRealm = realmToUse(serverCreds);
        PrincipalName serverPN = sname;
        String serverRealm = serverPN.getRealmString();
        if (serverRealm == null) {
            serverRealm = clientRealm;
            serverPN.setRealm(serverRealm);
        }
        if (clientRealm.equals(serverRealm)) {
            return requestRenewal(sname, serverCreds, options, addresses);
        } else {
            return null;
        }
    }

    /**
     * Mirrors obtainCredentials step for step but routes requests through sendTgsRequest and logs
     * with its own message entries; a change to one walk must be repeated in the other.
     */
    public Credentials getCredentialsViaRealms(PrincipalName sname, Credentials serverCreds, KDCOptions options, HostAddresses addresses) throws KrbException, Exception {
        if (sname == null) {
            I18NException.throwIllegalArgumentException(strings[9]);
        }
        if (serverCreds == null) {
            I18NException.throwIllegalArgumentException(strings[16]);
        }

        String clientRealm = realmToUse(serverCreds);
        PrincipalName serverPN = sname;
        String serverRealm = serverPN.getRealmString();
        if (serverRealm == null) {
            serverRealm = clientRealm;
            serverPN.setRealm(serverRealm);
        }
        long startTime = System.currentTimeMillis();
        if (clientRealm.equals(serverRealm)) {
            if (Krb5Debug.on(11))
                debug.out(11, strings[14]);

            return sendTgsRequest(sname, serverCreds, options, addresses);
        }

        String[] realmArray = Realm.getRealmsList(clientRealm, serverRealm);
        if (realmArray == null || realmArray.length == 0) {
            if (Krb5Debug.on(11))
                debug.out(11, strings[7]);

            I18NException.throwException(strings[8]);
        }
        boolean delegateok = true;
        Credentials interimCreds = null;
        Credentials intra_creds = serverCreds, returnCreds = null;
        // Same forward-only walk as in obtainCredentials; k grows on every iteration that
        // continues.
        for (int start = 0, end = 0, k = start; k < realmArray.length; ) {
            ServiceName snm = new ServiceName(strings[20], serverRealm, realmArray[k]);
            if (Krb5Debug.on(11)) {
                debug.out(11, strings[6] + k + strings[17] + snm);
            }

            try {
                interimCreds = sendTgsRequest(snm, intra_creds, null, null);
            } catch (Exception e) {
                interimCreds = null;
            }
            if (interimCreds == null) {
                if (Krb5Debug.on(11)) {
                    debug.out(11, strings[15]);
                }

                // Tries later realms, farthest first, until one issues a ticket from the current
                // realm.
                for (end = realmArray.length - 1; interimCreds == null && end > k; end--) {
                    snm = new ServiceName(strings[20], realmArray[end], realmArray[k]);
                    if (Krb5Debug.on(11)) {
                        debug.out(11, strings[11] + end + strings[17] + snm);
                    }

                    try {
                        interimCreds = sendTgsRequest(snm, intra_creds, null, null);
                    } catch (Exception e) {
                        interimCreds = null;
                    }
                }
            }
            if (interimCreds == null) {
                if (Krb5Debug.on(11)) {
                    debug.out(11, strings[5]);
                }

                break;
            }
            String interRealm = interimCreds.getServer().getInstanceComponent();

            if (delegateok && !interimCreds.checkDelegate()) {
                if (Krb5Debug.on(11)) {
                    debug.out(11, strings[3] + interimCreds.getServer());
                }
                delegateok = false;
            }

            if (Krb5Debug.on(11))
                debug.out(11, strings[12]);

            // The ticket leads into the service realm, so the walk is complete.
            if (interRealm.equals(serverRealm)) {
                returnCreds = interimCreds;
                break;
            }
            // Search is limited to indexes after k, which keeps the walk moving forward.
            int m = k + 1;
            while (m < realmArray.length) {
                if (interRealm.equals(realmArray[m]))
                    break;
                m++;
            }
            if (m >= realmArray.length)
                break;

            k = m;
            intra_creds = interimCreds;

            if (Krb5Debug.on(11)) {
                debug.out(11, strings[10] + k);
            }
        }

        Credentials creds = null;
        if (returnCreds != null) {
            if (Krb5Debug.on(11)) {
                debug.out(11, strings[19]);
                Credentials.printKrb5Debug(returnCreds);
                debug.out(11, strings[18] + serverPN);
            }
            try {
                creds = sendTgsRequest(serverPN, returnCreds, options, addresses);
            } catch (Exception e) {
                debug.out(11, strings[13] + e.getMessage());
                e.printStackTrace();
                throw e;
            }
        }
        // The delegate reset here covers every hop, including ones before the fallback path was
        // taken.
        if (creds != null) {
            if (!delegateok)
                creds.resetDelegate();

            return creds;
        }
        I18NException.throwException(strings[4]);
        return null;
    }

    /**
     * Builds the same request as requestTgsCredentials, defaulting KDCOptions when none are given.
     */
    private Credentials sendTgsRequest(PrincipalName sname, Credentials serverCreds, KDCOptions options, HostAddresses addresses) throws KrbException, Exception {
        return (new KrbTgsReq(options != null ? options : new KDCOptions(), serverCreds, sname, null, null, null, null, addresses, null, null, null)).sendAndGetCreds();
    }

    /**
     * Builds a fresh debug logger on every call, named with the calling thread's name.
     */
    private Credentials requestRenewal(PrincipalName sname, Credentials serverCreds, KDCOptions options, HostAddresses addresses) throws KrbException, Exception {
        Krb5Debug debug2 = new Krb5Debug(strings[1] + Thread.currentThread().getName() + strings[0]);
        debug2.out(11, strings[2] + serverCreds.getRenewTill());
        // Passes the existing renew-till time as a KerberosTime, or null when the ticket has none,
        // in an argument slot that the other request helpers leave null.
        return (new KrbTgsReq(options != null ? options : new KDCOptions(), serverCreds, sname, null, null, (serverCreds.getRenewTill() == null) ? null : new KerberosTime(serverCreds.getRenewTill()
        ), null, addresses, null, null, null)).sendAndGetCreds();
    }

    /**
     * Decoded message table indexed by position throughout the class, so entry order must not
     * change.
     */
    private static final String[] strings;

    static {
        // The entries' positions match the indexes used in the methods above.
        final String[] encoded = {
                "B!", ";sH~g*dFayB!", "*dIhc\021o@64\012dIhcXuNaxX", ",hDfq\014!N~4\026nS-[3,f^9<DkHS9Ub74", "\033sH~g\012dFayVgFdx\035e", "6n\007nf\027rT f\035`K`4,Fs-{\032uFdz\035e\034-s\021wNcsXtW", "*dVxq\013uNcsXbUbg\013,Uhu\024l\007YS,-\007\177q\031mJ-}\026eBu4", "6n\007\177q\031mJ-d\031uO-r\027tIi",
                "\033sH~g\012dFayVoH}u\014i", "\033sH~g\012dFayVrIly\035/Ixx\024", ";nIy}\026tNcsX`S-f\035`K`4\021oChlX", ",s^dz\037!Uhu\024l\007dz\034d_-", "7cSl}\026dC-w\012nT~9\012dFayXU`Y", "+dU{}\033d\007y}\033jBy4\012dVxq\013u\007ku\021mBi.X", ";mNhz\014!FcpXrB\177b\021bB-}\026!SeqXrF`qXsBlx\025", "6n\007i}\012dDy4,Fs64\014s^dz\037!Nc`\035sJhp\021`Sh4\012dFay\013",
                "\033sH~g\012dFayVbUhp\013/Ixx\024", "B!", "*dVxq\013uNcsXrB\177b\021bB-`\021bLh`XgH\1774", ">hIlxXbUbg\013,Uhu\024l\007YS,;", "\023sEys\014", "6n\007i}\012dDy4,Fs64\014s^dz\037!Nc`\035sJhp\021`Sh4\012dFay\013", "*dVxq\013uNcsXbUbg\013,Uhu\024l\007YS,-\007\177q\031mJ-}\026eBu4", "*dVxq\013uNcsXrB\177b\021bB-`\021bLh`XgH\1774",
                "6n\007nf\027rT f\035`K`4,Fs-{\032uFdz\035e\034-s\021wNcsXtW", "6n\007\177q\031mJ-d\031uO-r\027tIi", ",s^dz\037!Uhu\024l\007dz\034d_-", ">hIlxXbUbg\013,Uhu\024l\007YS,;", "7cSl}\026dC-w\012nT~9\012dFayXU`Y", ";nIy}\026tNcsX`S-f\035`K`4\021oChlX", ";mNhz\014!FcpXrB\177b\021bB-}\026!SeqXrF`qXsBlx\025", "B!"
        };
        final String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        strings = decoded;

        // The logger name embeds the name of whichever thread triggers class initialization.
        debug = new Krb5Debug(strings[1] + Thread.currentThread().getName() + strings[31]);
    }

    // each character is XORed with a value chosen by its position modulo 5
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            int key;
            // Key cycles every five characters; for example, index 7 gives 7 % 5 = 2, so key 39.
            switch (i % 5) {
                case 0:
                    key = 120;
                    break;
                case 1:
                    key = 1;
                    break;
                case 2:
                    key = 39;
                    break;
                case 3:
                    key = 13;
                    break;
                default:
                    key = 20;
                    break;
            }
            // XOR is its own inverse, so applying the same keys to decoded text would reproduce
            // the table entry.
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned, so equal decoded entries share one String instance.
        return new String(chars).intern();
    }

}
