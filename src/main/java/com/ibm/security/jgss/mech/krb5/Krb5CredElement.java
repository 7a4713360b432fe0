/*
 * Builds the Kerberos 5 element of a GSS credential. Four constructors run init, which gets
 * Credentials and then fixes initiator and acceptor lifetimes relative to a recorded start time;
 * the fifth wraps ready Credentials directly. acquireCredentials chooses the sources and their
 * order from the caller type, the subject-credentials-only setting, the use-all-credentials
 * setting and the usage mode. It hands the work to helpers that read the credential cache, the
 * current Subject's tickets or service keys, or request a fresh ticket, mostly through privileged
 * actions. The lifetime getters later subtract elapsed seconds from the stored values, and dispose
 * drops the credentials so those getters fail. Most log and error text comes from a string table
 * built once when the class loads.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSCaller;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.jgss.HttpCaller;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.RealmException;

import java.io.IOException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.Provider;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

// This class handles an element of a GSS credential on the Kerberos 5
// mechanism: it acquires initiator tickets and acceptor service
// credentials and tracks their lifetimes.

class Krb5CredElement implements GSSCredentialSpi {

    /**
     * Holds the acquired Kerberos credentials. It is null until acquisition succeeds and again
     * after dispose, and getCredentials returns this reference as it is.
     */
    private Credentials credentials = null;
    /**
     * Usage mode that decides which lifetime getters report a non-zero value. init overwrites this
     * default only after the lifetimes have been applied, so a failed acquisition leaves it as
     * initiate-only.
     */
    private int usage = GSSCredential.INITIATE_ONLY;

    private boolean keepSubject = false;

    // lifetimes in seconds
    private long acceptLifetime = 0;
    /**
     * Initiator lifetime in seconds, counted from startTime rather than from now. It is either the
     * credential's remaining lifetime or the smaller of that and the requested value.
     */
    private long initLifetime = 0;
    /**
     * Epoch seconds at which the lifetimes were fixed. Both lifetime getters subtract the elapsed
     * time from it, and toString treats 0 as not set.
     */
    private long startTime = 0;
    /**
     * Principal name of the element. init fills it from the acquired credentials' client, not from
     * the requested name argument, and dispose sets it back to null.
     */
    private GSSNameSpi name = null;
    private GSSNameSpi targetName = null;
    /**
     * Set by dispose. Once it is true, both lifetime getters throw UNAVAILABLE instead of
     * computing a value.
     */
    private boolean disposed = false;

    /*
     * Debug functionality
     */
    private Debug debug = new Debug(null);

    // remember the caller that created this element
    private GSSCaller caller = GSSCaller.CALLER_UNKNOWN;

    /*
     * Get the mechanism oid for this credential element
     */
    @Override
    public Oid getMechanism() {
        return Krb5MechFactory.getMechOid();
    }

    //
    // This section implements the GSSCredentialSpi
    // interface
    //

    @Override
    public GSSNameSpi getName() throws GSSException {
        // There is no disposed check here, unlike the lifetime getters, so after dispose this
        // simply returns null.
        return name;
    }
    @Override
    public int getInitLifetime() throws GSSException {
        // After dispose the call fails with UNAVAILABLE before any lifetime arithmetic is done.
        if (disposed)
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                                            strings[17]);
        // An element without initiator usage reports 0 seconds and logs the fact, rather than
        // failing.
        if (!isInitiatorCredential()) {
            debug.out(5, strings[75]);
            return 0;
        } else if (initLifetime == Integer.MAX_VALUE) {
            // Integer.MAX_VALUE is the unlimited marker and is returned unchanged, so it never
            // shrinks with time.
            return Integer.MAX_VALUE;
        } else {
            // Remaining time is the stored lifetime minus the seconds since startTime. For
            // example, startTime 1000, initLifetime 3600 and a clock of 1600 seconds give 3000.
            // Once the clock passes startTime plus the lifetime, the result is clamped to 0
            // instead of going negative.
            long newLifetime = (startTime + initLifetime) -
                (System.currentTimeMillis()/1000);
            if (newLifetime < 0)
                newLifetime = 0;
            return (int)newLifetime;     // convert to int seconds
        }
    }

    @Override
    public int getAcceptLifetime() throws GSSException {
        if (disposed)
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                                            strings[17]);
        // Mirrors the initiator getter: non-acceptor usage gives 0, the unlimited marker is passed
        // through, and otherwise elapsed seconds are subtracted and the result is clamped at 0.
        if (!isAcceptorCredential()) {
            debug.out(5, strings[16]);
            return 0;
        } else if (acceptLifetime == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        } else {
            // A requested accept lifetime of 0 is stored as Integer.MAX_VALUE, so this branch runs
            // only for a positive request. For example, 600 requested at startTime 5000 and read
            // at 5200 yields 400.
            long newLifetime = (startTime + acceptLifetime) -
                            (System.currentTimeMillis()/1000);
            if (newLifetime < 0)
                newLifetime = 0;
            return (int)newLifetime;    // convert to int seconds
        }
    }

    @Override
    public boolean isInitiatorCredential() throws GSSException {
        // INITIATE_AND_ACCEPT counts as both initiator and acceptor, so this method and
        // isAcceptorCredential both return true for it.
        return usage == GSSCredential.INITIATE_ONLY ||
            usage == GSSCredential.INITIATE_AND_ACCEPT;
    }

    @Override
    public boolean isAcceptorCredential() throws GSSException {
        return usage == GSSCredential.ACCEPT_ONLY ||
            usage == GSSCredential.INITIATE_AND_ACCEPT;
    }

    // the provider of this mechanism
    @Override
    public Provider getProvider() {
        return Krb5MechFactory.getProviderInstance();
    }

    //
    // This section implements the Krb5CredElement-specific part
    // of this class
    //

    public Krb5CredElement(GSSNameSpi name,
                int initLifetime,
                int acceptLifetime,
                    int usage)
            throws GSSException {
        init(name, null, initLifetime, acceptLifetime, usage);
    }

    public Krb5CredElement(GSSNameSpi name,
                GSSNameSpi targetName,
                int initLifetime,
                int acceptLifetime,
                    int usage)
            throws GSSException {
        init(name, targetName, initLifetime, acceptLifetime, usage);
    }

    public Krb5CredElement(GSSNameSpi name,
                GSSNameSpi targetName,
                int initLifetime,
                int acceptLifetime,
                    int usage, boolean keepSubject)
            throws GSSException {
        this.keepSubject = keepSubject;
        init(name, targetName, initLifetime, acceptLifetime, usage);
    }

    // records the caller requesting the credential
    public Krb5CredElement(GSSCaller caller,
                GSSNameSpi name,
                int initLifetime,
                int acceptLifetime,
                    int usage)
            throws GSSException {
        // The caller must be set before init runs. acquireCredentials reads it to choose the HTTP
        // Subject path, and acquireTicket passes it on with the ticket request.
        this.caller = caller;
        init(name, null, initLifetime, acceptLifetime, usage);
    }

    // default credential for the given usage
    Krb5CredElement(int usageMode) throws GSSException {
        // A null name and zero lifetimes select the default principal. The initiator lifetime then
        // equals the credential's remaining time and the accept lifetime is unlimited.
        this(null, 0, 0, usageMode);
    }

    Krb5CredElement(Credentials creds) throws GSSException {
        // Wraps ready Credentials for initiation only, with no acquisition step and the caller
        // left unknown.
        usage = GSSCredential.INITIATE_ONLY;

        // determine the time for use in calculated lifetimes
        startTime = (System.currentTimeMillis()/1000);

        // Lifetimes are applied before the field is assigned, so a null argument fails here with
        // CREDENTIALS_EXPIRED instead of reaching getClient below. A requested lifetime of zero
        // makes the initiator lifetime equal the credential's remaining time.
        applyLifetimes(usage,0,0,startTime,creds);

        credentials = creds;
        name = new Krb5GSSName(credentials.getClient());

        // log the lifetime
        logLifetimes();
    }

    /**
     * Shared body of the acquiring constructors. It gets credentials for the usage, takes the
     * element name from their client, fixes the lifetimes and only then records the usage.
     */
    private void init(GSSNameSpi name,
                GSSNameSpi targetName,
                int initLifetime,
                int acceptLifetime,
                    int usage)
            throws GSSException {

        debug.out(5,
            strings[20] + name +
                strings[19] + targetName
            + strings[23] + usage);

        // A GSSException raised inside passes through with its major code intact. Any other
        // exception becomes a FAILURE carrying the exception's text.
        try {
            if (targetName != null) {
                this.targetName = targetName;
            }

            // try to acquire the credential if not successful we throw an
            // exception
            credentials = acquireCredentials(name, usage);
            // acquireCredentials can return null without throwing, for example when the optional
            // ticket sources all come back empty. A null result is turned into a FAILURE here that
            // names the requested principal or a placeholder.
            if (credentials == null) {
                String nameStr = strings[24];
                if (name != null)
                        nameStr = name.toString();
                debug.out(5, strings[22] + name);
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                        strings[14],
                        new String[] { nameStr });
            }

            // if a client was specified we grab the name from it
            if (credentials.getClient() != null)
                this.name = new Krb5GSSName(credentials.getClient());

            debug.out(5,
                      strings[21] + this.name);

            // determine the time for use in calculated lifetimes
            startTime = (System.currentTimeMillis()/1000);

            // The credentials field is already assigned when this can throw CREDENTIALS_EXPIRED
            // for credentials past their end time.
            applyLifetimes(usage, initLifetime,
                    acceptLifetime, startTime, credentials);

            // remember what this was set for
            this.usage = usage;

            // log the lifetime
            logLifetimes();
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            // anything else we throw the generic failure exception
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            strings[18],
                                            new String[] { e.toString() });
        }
    }

    // release the held resources by dereferencing the Credentials
    @Override
    public void dispose() throws GSSException {
        // blow away any reference to Credentials now and let the
        // garbage collector handle it
        disposed=true;
        // Clearing these makes getName and getCredentials return null. The usage and lifetime
        // fields are left unchanged.
        name = null;
        credentials = null;
    }

    // setup the lifetimes that will be remembered by this credential.
    private void setInitLifetime(long credLifetime, long lifetime)
        throws GSSException {
        // A request of 0 takes the credential's remaining time, and a positive request is capped
        // by it. For example, with credLifetime 7200, a request of 3600 stores 3600 and a request
        // of 9000 stores 7200.
        debug.out(5, strings[74] +
                      lifetime + strings[55]);

        // a requested lifetime of 0 means the credential lifetime
        if (lifetime == 0) {
            initLifetime = credLifetime;
        // requested lifetime is of negative value, throw exception
        } else if (lifetime <= 0) {
            // Zero was handled above, so only negative requests arrive here, and they are rejected
            // as FAILURE.
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            strings[72]);
        } else {
                // mins the lifetimes together
            initLifetime = Math.min(credLifetime, lifetime);
        }
    }
    /**
     * Unlike the initiator side, the acceptor lifetime is not capped by the credential's end time.
     * A request of 0 becomes the unlimited marker, a positive request is stored as given, and a
     * negative one fails.
     */
    private void setAcceptLifetime(long credLifetime, long lifetime)
        throws GSSException {
        debug.out(5, strings[73] +
                      lifetime + strings[55]);
        if (lifetime == 0) {
            acceptLifetime = Integer.MAX_VALUE;
        } else if (lifetime <= 0) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            strings[72]);
        } else {
            acceptLifetime = lifetime;
        }
    }
    /**
     * Derives the credential's remaining lifetime in seconds and passes it, with the requested
     * values, to the setters chosen by usage. An unrecognised usage value fails with FAILURE.
     */
    private void applyLifetimes(int usage, long initLifetime,
                long acceptLifetime, long startTime,
                Credentials creds)
        throws GSSException {

        // A null credential is reported as expired rather than as missing.
        if (creds == null)
            I18NException.throwGSSException(GSSException.CREDENTIALS_EXPIRED,
                                            0, strings[54]);


        long credLifetime = -1;
        if (creds.getEndTime() != null) {
            // The end time is converted from milliseconds to epoch seconds so it can be compared
            // with startTime.
            long endTime = creds.getEndTime().getTime() / 1000;
            if (debug.on(5))
                debug.out(5, strings[51] + endTime +
                            strings[52] + new Date(endTime*1000));
            // how long this is valid is based on the end time
            if (endTime <= startTime)
                I18NException.throwGSSException(GSSException.CREDENTIALS_EXPIRED,
                                0, strings[56]);
            // Remaining lifetime is measured from the current clock, not from startTime. For
            // example, an end time 7200 seconds after now gives 7200.
            credLifetime = endTime - (System.currentTimeMillis()/1000);
            debug.out(5, strings[50] + credLifetime +
                    strings[55]);
        } else {
            // no end time: assume one day
            credLifetime = 86400;
            debug.out(5, strings[53] + credLifetime + strings[55]);
        }

        // Rejects a non-positive remaining lifetime with CREDENTIALS_EXPIRED. This covers the
        // clock moving past the end time after the startTime check.
        if (credLifetime <= 0)
            I18NException.throwGSSException(GSSException.CREDENTIALS_EXPIRED,
                                0, strings[56]);

        // set the lifetimes based on usage
        if (usage == GSSCredential.INITIATE_ONLY) {
            setInitLifetime(credLifetime, initLifetime);
        } else if (usage == GSSCredential.ACCEPT_ONLY) {
            setAcceptLifetime(credLifetime, acceptLifetime);
        } else if (usage == GSSCredential.INITIATE_AND_ACCEPT) {
            // The same remaining lifetime feeds both setters. The initiator side is therefore
            // capped by it while the acceptor side is not.
            setInitLifetime(credLifetime, initLifetime);
            setAcceptLifetime(credLifetime, acceptLifetime);
        } else {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                            strings[28],
                            new Integer[] {new Integer(usage)});
        }
    }

    /**
     * Gets the java GSS Credentials
     */
    Credentials getCredentials() {
        // Returns the live reference, which is null after dispose.
        return credentials;
    }

    /**
     * Acquire credentials depending on mode
     * @param name Name of principal.  If null use the default principal
     * @param usage mode for credential
     * @returns Credential
     */
    private Credentials acquireCredentials(GSSNameSpi name, int usage)
        throws GSSException
    {
        // Picks the credential sources and their order. An HTTP caller asking for initiation first
        // tries a Kerberos ticket already in the Subject. After that, the subject-credentials-only
        // setting, the use-all-credentials setting and the usage select one of the two chains
        // below.
        debug.out(5, strings[37] + name);

        Credentials myCred = null;

        // If the caller is HTTP, first try to get it from the Subject
        if (caller instanceof HttpCaller &&
                (usage == GSSCredential.INITIATE_ONLY ||
                usage == GSSCredential.INITIATE_AND_ACCEPT)) {
            // clientName and realm stay null, so the lookup accepts any KerberosTicket in the
            // Subject of the current access control context, whatever name was requested.
            String clientName = null;
            String realm = null;
            debug.out(5, strings[33] + name);
            KerberosTicket tgt = KrbCredentialLookup.
                getCredential(Subject.getSubject(AccessController.getContext()),
                clientName,
                realm,
                KerberosTicket.class);

            // When the Subject holds no ticket and GSSUtil does not restrict use to Subject
            // credentials, a JAAS login for the Kerberos mechanism runs. The resulting Subject is
            // then searched the same way.
            if (tgt == null && (!GSSUtil.useSubjectCredsOnly())) {
                try {
                    Subject subject = GSSUtil.login(caller,
                             GSSUtil.GSS_KRB5_MECH_OID);
                    tgt = KrbCredentialLookup.getCredential(
                        subject, clientName, realm, KerberosTicket.class);
                } catch (LoginException le) {
                    // JAAS configuration or callback handling error.
                    debug.out(5, strings[31]);
                    // A login failure becomes NO_CRED with the LoginException kept as its cause.
                    // This ends acquisition instead of falling through to the other sources.
                    GSSException gsse = new GSSException
                        (GSSException.NO_CRED);
                    gsse.initCause(le);
                    throw gsse;
                }
            }
            // Conversion errors are only logged. myCred stays null, as it also does for a null
            // ticket, and control falls through to the source chains below.
            try {
                myCred = toCredentials(tgt);
            } catch (KrbException ke) {
                debug.out(5, strings[38]);
            } catch (IOException ioe){
                debug.out(5, strings[38]);
            }

            if (myCred != null) {
                debug.out(5, strings[39]);
                return myCred;
            }
        }

        // With allCreds set, a missing Subject ticket may be replaced from the credential cache
        // instead of failing.
        boolean allCreds = GSSManagerImpl.useAllCreds();

        // Subject-credentials-only chain. The Subject is the main source, and lookups are required
        // unless allCreds permits a fallback.
        if (GSSManagerImpl.useSubjectCredsOnly()) {
            if (usage == GSSCredential.INITIATE_ONLY) {
                debug.out(5, strings[36] + allCreds);
                // The ticket lookup is required only when allCreds is off. With it on, a miss
                // returns null and the named lookup below runs with fail set, so this branch
                // either yields credentials or throws.
                myCred = acquireTicketCreds(name, !allCreds);
                if (myCred == null && allCreds) {
                    debug.out(5, strings[34]);
                    boolean fail = true;
                    myCred = acquireNamedCreds(name, fail);
                }
        } else if (usage == GSSCredential.ACCEPT_ONLY) {
            debug.out(5, strings[42]);
                boolean fail = true;
                myCred = acquireServiceCreds(name, fail);
        } else if (usage == GSSCredential.INITIATE_AND_ACCEPT) {
            debug.out(5, strings[32] + allCreds);
                // set caller if unknown
                if (caller == GSSCaller.CALLER_UNKNOWN) {
                    caller = GSSCaller.CALLER_ACCEPT;
                }
                // acquireTicket returns null when no ticket comes back. If allCreds is off, that
                // null reaches addServiceKeys, which does nothing, and init then reports the
                // failure.
                myCred = acquireTicket(name);
                if (myCred == null && allCreds) {
            debug.out(5, strings[34]);
                    boolean fail = true;
                    myCred = acquireNamedCreds(name, fail);
            }
                // The service credentials are fetched with fail set even when myCred is null,
                // because the argument is evaluated first. A missing service key therefore still
                // throws here.
                addServiceKeys(myCred, acquireServiceCreds(name, true));
        } else {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                            strings[28],
                            new Integer[] {new Integer(usage)});
            }
        } else {
        // General chain. Initiator sources are tried in the order cache, Subject ticket, fresh
        // ticket request, while acceptor credentials are required.
        boolean required = true;
            if (usage == GSSCredential.INITIATE_ONLY) {
        debug.out(5, strings[29] + allCreds);
                // The cache lookup (named or default) runs with failures suppressed. A null result
                // falls to the optional Subject lookup, then to acquireTicket, which throws only
                // on request or conversion errors.
                myCred = acquireNamedCreds(name, !required);
                if (myCred == null) {
                    debug.out(5, strings[41]);
                    myCred = acquireTicketCreds(name, !required);
        }
                if (myCred == null) {
                    debug.out(5, strings[40]);
                    myCred = acquireTicket(name);
        }
        } else if (usage == GSSCredential.ACCEPT_ONLY) {
        debug.out(5, strings[35]);
            myCred = acquireServiceCreds(name, required);
        } else if (usage == GSSCredential.INITIATE_AND_ACCEPT) {
        debug.out(5, strings[30]);
            // Service credentials come first so their client name can steer the initiator lookup.
            // The required flag makes a missing key fail before any ticket work starts.
            Credentials acceptCred = acquireServiceCreds(name, required);

            Krb5GSSName cName = new Krb5GSSName(acceptCred.getClient());
            // The cache is searched for the service principal's own credentials. If that lookup
            // throws, the default credential is tried instead.
            try {
                myCred = acquireNamedCreds(cName, !required);
            } catch (Exception e) {
                myCred = acquireNamedCreds(null, !required);
            }

            // Only this last Subject lookup is required, so the chain fails with NO_CRED when
            // neither the cache nor the Subject has a ticket.
            if (myCred == null)
                myCred = acquireTicketCreds(name, required);
            // The acceptor's service keys are attached to the initiator credentials, so one
            // Credentials object serves both usages.
            addServiceKeys(myCred, acceptCred);
        } else {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                            strings[28],
                            new Integer[] {new Integer(usage)});
            }
        }

        return myCred;
    }

    /** Gives the TGT the keys of the acceptor credentials (INITIATE_AND_ACCEPT). */
    private static void addServiceKeys(Credentials tgt, Credentials service) throws GSSException {
        // A null TGT is left for the caller to detect. Any failure while copying the keys,
        // including a null service argument, becomes NO_CRED with a fixed message key.
        if (tgt == null)
            return;
        try {
            tgt.setServiceKeys(service.getServiceKeys());
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.NO_CRED, 0, "krb5cred.acquireFailed",
                                            new String[] { e.toString() });
        }
    }

    /**
     * Gets Credentials from the cache or the Subject.
     * @param principal name of principal
     * @param fail if true throw exception.
     * @return the credential or null
     * @exception GSSException
     */
    private Credentials acquireNamedCreds(GSSNameSpi principal, boolean fail)
        throws GSSException {
        // With fail clear, a miss or an exception returns null. With fail set, an exception
        // becomes FAILURE and a miss becomes NO_CRED naming the principal or a placeholder.
        Credentials myCred = null;

        String principalS = null;

        // a null principal means the default credential
        try {
        if (principal == null) {
            // Use default credential
            debug.out(5, strings[15]);
            myCred = Credentials.acquireDefaultCreds();
        } else {
            // Use principal specified
            principalS = principal.toString();
            debug.out(5, strings[13] + principalS);
            // A credential found for a different client is discarded, because the client's string
            // form must equal principalS exactly. A difference only in letter case also counts as
            // a mismatch.
            myCred =
                Credentials.acquireCreds(principalS, null);

            // confirm that the client name matches the one provided
            if (myCred != null &&
                        !myCred.getClient().toString().equals(principalS)) {
                    debug.out(5,
                                strings[12] +
                                myCred.getClient().toString());
                    myCred = null;           // null it to say failure
            }
            }
        } catch (Exception e) {
            // The failure is thrown from inside the catch block, so this try does not catch it
            // again.
            if (fail) {             // fail is set
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                                                strings[11],
                                                new String[] { e.toString() } );
            }                       // otherwise ignore it
        }

        // if null then throw a failure
        if (myCred == null && fail) {
            // Also reached when a credential with a mismatched client was discarded above.
            I18NException.throwGSSException(GSSException.NO_CRED, 0,
                                            strings[14],
                                            new String[] { principalS == null ?
                                                               strings[9] :
                                                               principalS} );
        }

        // log the success
        if (myCred != null)
             debug.out(5, strings[10]);

        return myCred;
    }

    /**
     * Acquires credentials for an acceptor
     * @param principal name of creds required
     * @param fail if true throw exception
     * @return Credential or null.
     * @exception GSSException
     */
    private Credentials acquireServiceCreds(GSSNameSpi principal, boolean fail)
        throws GSSException {
        Credentials myCred = null;
        String principalS = null;
        String principalstring = null;

        // Errors from the privileged lookup are NO_CRED GSSExceptions and escape whatever fail is,
        // since only IllegalArgumentException and RealmException are caught below. fail governs
        // only those two and the final null check.
        try {
            // Use principal specified
            if (principal != null)
                principalS = principal.toString();
            // principalstring is used only in messages; a null principal shows a table
            // placeholder.
            principalstring = (principalS == null ? strings[62] : principalS);

            debug.out(5,
                                strings[61] +
                                principalstring);
            // The caller's context is captured here, outside the privileged block, and passed to
            // the action.
            AccessControlContext acc = AccessController.getContext();

            // get the creds, so we can get the name of it
            ServiceCreds sCreds = null;
            try {
                sCreds = AccessController.doPrivileged(new ServiceCredsAction(
                            this, principalS, acc));
            } catch (PrivilegedActionException pae) {
                I18NException.throwGSSException(GSSException.NO_CRED, 0,
                                                strings[47],
                                                new String[] { principalstring });
            }
            // A null result is treated as missing service credentials, the same as a failed
            // action.
            if (sCreds == null)
                I18NException.throwGSSException(GSSException.NO_CRED, 0,
                                                strings[47],
                                                new String[] { principalstring });
            // If the passed in principal was null or an empty string
            // we take the principal name from the service creds
            if (principalS == null || principalS.equals(""))
                principalS = sCreds.getName();

            // create a new Credentials object based on the service creds
            myCred =
                new Credentials(principalS, sCreds);
            } catch (IllegalArgumentException iae) {
            // With fail clear, these two exceptions leave myCred null and the method returns null.
            if (fail) {             // fail is set
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                                                strings[63],
                                                new String[] { iae.getMessage() } );
            }                       // otherwise ignore it
            } catch (RealmException re) {
            if (fail) {             // fail is set
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                                                strings[63],
                                                new String[] { re.getMessage() } );
            }                       // otherwise ignore it
        }

        // if null then throw a failure
        if (myCred == null && fail) {
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                                                strings[14],
                                                new String[] { principalstring });
        }

        return myCred;
    }


    /**
     * Copies a Credentials object into the current Subject as a KerberosTicket plus one
     * KerberosKey per service key. This happens only when Subject credentials only is configured
     * and the Subject exists and is writable; otherwise it only logs.
     */
    private void storeInSubject(Credentials myCred)
        throws GSSException {
        // store Credentials in the current Subject if configured to
        // use Subject credentials only
        if (GSSManagerImpl.useSubjectCredsOnly()) {
            EncryptionKey sessionKey = myCred.getSessionKey();

            AccessControlContext acc = AccessController.getContext();
            Subject subject =
                  (Subject) AccessController.doPrivileged(new GetSubjectAction(this, acc));
            // we only fill the Subject when it is not read-only
            if (subject != null && (! subject.isReadOnly())) {

                // The ticket is built field by field from the credentials, with client and server
                // names passed through their string forms.
                KerberosTicket ticket = new KerberosTicket(myCred.getEncoded(),
                               new KerberosPrincipal(myCred.getClient().toString()),
                               new KerberosPrincipal(myCred.getServer().toString()),
                               sessionKey.getBytes(),
                               sessionKey.getEType(),
                               myCred.getFlags(),
                               myCred.getAuthTime(),
                               myCred.getStartTime(),
                               myCred.getEndTime(),
                               myCred.getRenewTill(),
                               myCred.getClientAddresses());

                // See if we have service keys embedded in the
                // credential. If so store one KerberosKey instance for
                // each key into Subject's private credentials set
                EncryptionKey[] serviceKeys = myCred.getServiceKeys();
                // kerbKeys stays null when there are no service keys, which skips the key block
                // below.
                KerberosKey[] kerbKeys = null;
                if (serviceKeys != null) {
                    kerbKeys = new KerberosKey[serviceKeys.length];
                    for (int i = 0; i < serviceKeys.length; i++) {
                        // A missing key version number is stored as 0.
                        Integer vno = serviceKeys[i].getKeyVersionNumber();
                        // Each key is attributed to the credential's client principal, not to the
                        // server.
                        kerbKeys[i] = new KerberosKey(new
                                KerberosPrincipal(myCred.getClient().toString()),
                                serviceKeys[i].getBytes(),
                                serviceKeys[i].getEType(),
                                (vno == null) ? 0 : vno.intValue());
                    }
                }

                // The ticket is added through AddTicketAction before any keys are stored.
                AccessController.doPrivileged
                    (new AddTicketAction(this, subject, ticket));

                if (kerbKeys != null) {
                    if (debug.on(4)) {
                        debug.out(4, strings[5] +
                            kerbKeys.length +
                            strings[0]);
                    }
                    // Add service keys to Subject's private credential set
                    int keysAdded = 0;
                    Set privCredSet = subject.getPrivateCredentials();
                    // The adds happen while holding the set's own lock, so other code that locks
                    // the same set sees all of this call's keys added together.
                    synchronized (privCredSet) {
                        for (int i=0; i<kerbKeys.length; i++) {
                            // Set.add returns false for a key already present. Such duplicates are
                            // skipped and only logged, so keysAdded counts new keys only.
                            if (!privCredSet.add(kerbKeys[i])) {
                                if (debug.on(4)) {
                                    debug.out(4, strings[2] +
                                        EncryptedData.encTypeToString
                                        (kerbKeys[i].getKeyType()) +
                                        strings[8]);
                                }
                            } else {
                                keysAdded++;
                                if (debug.on(4)) {
                                    debug.out(4, strings[7] +
                                    EncryptedData.encTypeToString
                                    (kerbKeys[i].getKeyType()));

                                }

                            }
                        }
                        if (debug.on(4)) {
                            debug.out(4, strings[1] +
                                keysAdded + strings[4]);
                        }
                    }
                }

                debug.out(4, strings[6]);
            } else {
                // Reached when there is no Subject or it is read-only; nothing is stored.
                debug.out(4,
                    strings[3]);
            }
        }
    }

    /**
     * acquire a Ticket from Subject or external.
     * @param principal name of the principal
     * @param required if the ticket is not found throw exception
     *        if the authentication is required. Otherwise return null.
     * @return the Credentials or null depending on the required parameter
     * @exception GSSException
     */
    private Credentials acquireTicketCreds(GSSNameSpi principal,
                                           boolean required)
        throws GSSException {
        // Looks a ticket up through TicketLookupAction. With required clear, every failure yields
        // null; with it set, a missing or unconvertible ticket becomes NO_CRED.
        Credentials myCred = null;
        String principalS = null;
        final String clientName = null;
        String realm = null;

        // A principal of another type fails when required. Otherwise it is ignored, and the lookup
        // runs with a null name and realm.
        if (principal != null) {
            // use the name and realm of the principal to search Kerberos
            if (principal instanceof Krb5GSSName) {
                principalS = principal.toString();
                realm = ((Krb5GSSName) principal).getRealm();
                // The realm is rewritten as the prefix from table entry 49, the realm, "@" and the
                // realm again, so realm R becomes that prefix followed by "R@R".
                realm = strings[49] + realm + "@" + realm;
            } else if (required)          // otherwise we cannot handle it
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                                                strings[46]);
        }

        debug.out(5, strings[48] +
                      (principal == null ?
                       strings[24] :
                       principalS ));

        // look the ticket up in a privileged action
        KerberosTicket ticket = null;
        // When required, the action's exception is rethrown as the GSSException it wraps.
        // Otherwise a failed lookup just leaves ticket null.
        try {
            AccessControlContext acc = AccessController.getContext();
            ticket =
                  AccessController.doPrivileged
                   (new TicketLookupAction(this, acc, principalS, realm));
        } catch (PrivilegedActionException pae) {
            // required
            if (required)
                throw (GSSException) pae.getException();
        }

        if (ticket != null) {
            try {
                // KrbException and other exceptions get different table messages but the same
                // NO_CRED code, and both are ignored when not required.
                myCred = toCredentials(ticket); // make a full credentials object
             } catch (KrbException e1) {
                if (required)
                I18NException.throwGSSException(GSSException.NO_CRED, 0,
                                                strings[45],
                                                new String[] { e1.toString()} );
            } catch (Exception e1) {
                if (required)
                I18NException.throwGSSException(GSSException.NO_CRED, 0,
                                                strings[44],
                                                new String[] { e1.toString()} );
             }
        }

        if (myCred == null && required)
            I18NException.throwGSSException(GSSException.NO_CRED, 0,
                                            strings[47],
                                            new String[] { principalS == null ?
                                                           strings[9] :
                                                               principalS.toString() });

        // log the success
        if (myCred != null)
            debug.out(5, strings[43]);

        return myCred;
    }

    /**
     * Turns a Kerberos ticket into Java GSS credentials
     * @param ticket the Kerberos ticket
     * @return the Credentials or null
     * @exception KrbException
     * @exception IOException
     */
    private Credentials toCredentials(KerberosTicket ticket)
        throws KrbException, IOException {
        // A null ticket gives null. Otherwise every field of the KerberosTicket, including the
        // session key's encoded bytes and type, is copied into a new Credentials.
        Credentials myCred = null;


        if (ticket != null) {
            myCred =
                new Credentials(ticket.getEncoded(),
                                ticket.getClient().getName(),
                                ticket.getServer().getName(),
                                ticket.getSessionKey().getEncoded(),
                                ticket.getSessionKeyType(),
                                ticket.getFlags(),
                                ticket.getAuthTime(),
                                ticket.getStartTime(),
                                ticket.getEndTime(),
                                ticket.getRenewTill(),
                                ticket.getClientAddresses());
        }

        return myCred;
    }

    /********************************************************************
     * Acquire a ticket
     **/
    private Credentials acquireTicket(GSSNameSpi principal)
        throws GSSException {
        // Unlike acquireTicketCreds, a principal that is not a Krb5GSSName is ignored silently,
        // and every error becomes FAILURE whatever the mode. A null ticket returns null without an
        // error.
        Credentials myCred = null;
        String principalS = null;
        final String clientName = null;
        String realm = null;

        if (principal != null) {
            // use the name and realm of the principal to search Kerberos
            if (principal instanceof Krb5GSSName) {
                principalS = principal.toString();
                realm = ((Krb5GSSName)principal).getRealm();
                realm = strings[49] + realm + "@" + realm;
            }
        }

        debug.out(5, strings[57] +
                      (principal == null ?
                       strings[24] :
                       principalS ));

        // request the ticket in a privileged action
        KerberosTicket ticket = null;
        AccessControlContext acc = AccessController.getContext();
        // The field itself is not changed. An unknown caller is presented to TicketRequestAction
        // as an initiator, so the CALLER_UNKNOWN left by the plain constructors becomes
        // CALLER_INITIATE.
        try {
            // an unknown caller requests as initiator
            GSSCaller requestCaller = caller == GSSCaller.CALLER_UNKNOWN ?
                    GSSCaller.CALLER_INITIATE : caller;

            ticket =
                  AccessController.doPrivileged
                   (new TicketRequestAction(this,
                                               requestCaller,
                                               principalS,
                                               realm,
                                               acc));
        } catch (PrivilegedActionException pae) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                           strings[11],
                                           new String[] { pae.toString() } );
        }

        if (ticket != null) {
            try { // make a full credentials object
                myCred = toCredentials(ticket);
            } catch (Exception e) {
                 I18NException.throwGSSException(GSSException.FAILURE, 0,
                                                strings[11],
                                                new String[] { e.toString() } );
             }
        }

        // log the success
        if (myCred != null)
            debug.out(5, strings[10]);

        return myCred;
    }

    @Override
    public String toString() {
        // Builds a description from eight parts. Any exception along the way returns a fixed table
        // string instead, for example UNAVAILABLE from the lifetime getters after dispose or
        // FAILURE from describeUsage for an unrecognised usage.
        PropertyResource myProp = null;
        String myName = null;

        try {
            myProp = PropertyResource.getGeneralInstance();
            myName = myProp.getString(strings[68]);

            // construct the string's parts
            String mechStr = getMechanism().toString();
            String nameStr = null;
            if (name != null)
                nameStr = name.toString();
            else
                nameStr = myName;

            // This local usage string shadows the field; describeUsage receives the field's value.
            String usage = describeUsage(this.usage);
                SimpleDateFormat formatter = new SimpleDateFormat();
                String start = null;
            // A startTime of 0 means the lifetimes were never applied, so the not-set text stands
            // in.
            if (startTime > 0) {
                Date withMillis = new Date(startTime*1000);
                start = formatter.format(withMillis);
            } else {
                start = myName;
            }

            String infinite = myProp.getString(strings[66]);
            String init = null;
            String accept = null;
                int expireSecs = -1;

            // The unlimited marker shows the infinite text, a positive value shows a formatted
            // seconds count and 0 shows another table text. A side the usage lacks shows the
            // not-set text, and the same rules apply to the acceptor side below.
            if (isInitiatorCredential()) {
                    expireSecs = getInitLifetime();
                    if (expireSecs == Integer.MAX_VALUE) {
                        init = infinite;
                    }
                    else if (expireSecs > 0) {
                       init = myProp.getFormattedString(strings[70],
                       new Integer[] { new Integer(expireSecs)});
                       } else {
                        init = myProp.getString(strings[64]);
                    }
                }

                if (init == null)
                    init = myName;

            if (isAcceptorCredential()) {
                    expireSecs = getAcceptLifetime();
                    if (expireSecs == Integer.MAX_VALUE) {
                        accept = infinite;
                    }
                    else if (expireSecs > 0) {
                       accept = myProp.getFormattedString(strings[70],
                        new Integer[] { new Integer(expireSecs)});
                    } else {
                        accept = myProp.getString(strings[64]);
                    }
                }
                if (accept == null)
                    accept = myName;

            // get the principal name from the Credentials
            String client = null;
            String server = null;
            // Missing credentials or principal names fall back to the not-set text.
            if (credentials != null) {
                    PrincipalName tmpPN = credentials.getClient();
                    if (tmpPN != null)
                        client = tmpPN.toString();

                tmpPN = credentials.getServer();
                if (tmpPN != null)
                        server = tmpPN.toString();
            }

            if (client == null)
                client = myName;
            if (server == null)
                server = myName;

            // now format it all
            return myProp.getFormattedString
                (strings[67],
                new String[] {mechStr, nameStr, usage,
                              start, init, accept,
                              client, server});
        } catch (Exception e) {
            debug.out(5, strings[65] + e.toString());
        }
        return strings[69];
    }

    private static String describeUsage(int usage) throws
                            GSSException {
        // Every valid case overwrites this initial key and the default case throws FAILURE, so
        // only the three GSSCredential usages produce text.
        String msgKey = strings[26];
        switch (usage) {
            case GSSCredential.INITIATE_AND_ACCEPT:
                msgKey = strings[25];
                break;
            case GSSCredential.INITIATE_ONLY:
                msgKey = strings[26];
                break;
            case GSSCredential.ACCEPT_ONLY:
                msgKey = strings[27];
                break;
            default:
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                            strings[28],
                            new Integer[] {new Integer(usage)});
        }
            PropertyResource resource = PropertyResource.getGeneralInstance();
            return resource.getString(msgKey);
    }

    /**
     * Does nothing unless debug level 5 is on. It logs the start time both as seconds and as a
     * Date, then the lifetimes for the active usage.
     */
    private void logLifetimes() {
        if (!debug.on(5))
            return;
        debug.out(5, strings[59] + startTime +
                    strings[52] + new Date(startTime*1000).toString());

        if (usage == GSSCredential.INITIATE_ONLY) {
            debug.out(5, strings[58] + formatLifetime(initLifetime));
        } else if (usage == GSSCredential.ACCEPT_ONLY) {
            debug.out(5, strings[60] + formatLifetime(acceptLifetime));
        } else if (usage == GSSCredential.INITIATE_AND_ACCEPT) {
            debug.out(5, strings[58] + formatLifetime(initLifetime));
            debug.out(5, strings[60] + formatLifetime(acceptLifetime));
        }
    }

    private String formatLifetime(long lifetime) {

        // The unlimited marker prints as a table word. Any other value prints as the number
        // followed by table entry 55, as in the other lifetime log lines.
        if (lifetime == Integer.MAX_VALUE)
            return strings[71];
        else
            return String.valueOf(lifetime) + strings[55];
    }

    // accessors used by the privileged actions
    static GSSCaller getCaller(Krb5CredElement credElement) {
        // Exposes the element's private caller to other classes, including any change
        // acquireCredentials made, such as CALLER_ACCEPT.
        return credElement.caller;
    }

    static Debug getDebug(Krb5CredElement credElement) {
        // Gives other classes this element's own Debug instance, so their output goes through the
        // same object.
        return credElement.debug;
    }

    // encoded string table, decoded once at class load
    private static final String[] strings;
    static {
        // The table has 76 slots, and the loop fills every one from the encoded array by index.
        // Entries are addressed by position throughout the class, so the array must hold at least
        // that many entries.
        String[] table = new String[76];
        String[] encoded = {
            "$\031g|\002m\011g.\037a\023*}]$\036m.\025`\016\"z\033$\036jkTW\037`d\021g\036", "E\016fk\020$", "W\017px\035g\017\"e\021}JmhTp\023rkT", "W\037`d\021g\036\"g\007$\004wb\030$\005p.\006a\013f#\033j\006{5Tg\030gj\021j\036ko\030wJla\000$\031va\006a\016",
            "$\031g|\002m\011g.\037a\023*}]$\036m.\000l\017\"]\001f\000gm\000", "B\005w`\020$", "W\036m|\021`Jvf\021$\036km\037a\036\"g\032$\036jkTW\037`d\021g\036", "E\016fk\020$\031g|\002m\011g.\037a\023\"a\022$\036{~\021$",
            "$\003q.\025h\030go\020}Jk`Tp\002g.'q\010hk\027p", "8\016gh\025q\006v.\004v\003lm\035t\013n0", "G\030gj\021j\036ko\030wJcm\005q\003pk\020", "o\030`;\027v\017f \025g\033wg\006a,cg\030a\016",
            "G\013af\021`Ja|\021`\017lz\035e\006\"g\007$\014m|Te\004mz\034a\030\"m\030m\017lzN$", "C\017vz\035j\015\"m\006a\016g`\000m\013n}Tb\030mcTp\002g.\027e\011jkTb\005p.", "o\030`;\027v\017f \032k\004g", "C\017vz\035j\015\"z\034aJfk\022e\037nzTg\030gj\021j\036ko\030wJd|\033iJvf\021$\011cm\034a",
            "J\005v.\025jJcm\027a\032va\006$\011pk\020a\004vg\025hP\"o\027g\017rzTh\003dk\000m\007g.\035wJ2", "o\030`;\027v\017f \020m\031ra\007a\016", "o\030`;\027v\017f \035j\003vH\025m\006gj", "(Jvo\006c\017v.\032e\007g3",
            "G\030go\000m\004e.\027v\017fk\032p\003cbTa\006gc\021j\0368.\032e\007g3", "G\030gj\021j\036ko\030$\017nk\031a\004v.\032e\007g4T", "J\005\"m\006a\016g`\000m\013n}Tb\005p.", "(Jw}\025c\017?",
            "8\016gh\025q\006v0", "o\030`;\027v\017f \001w\013ek6k\036j", "o\030`;\027v\017f \001w\013ek=j\003v", "o\030`;\027v\017f \001w\013ek5g\011g~\000",
            "o\030`;\027v\017f \026e\016W}\025c\017", "M\004kz\035e\036m|Tg\030gj\021j\036ko\030$Bao\027l\017..\000l\017l.'q\010hk\027pF\"z\034a\004\"`\021sJvg\027o\017v'O$\037qk5h\006A|\021`\031?", "M\004kz\035e\036g#\025j\016/o\027g\017rzTg\030gj\021j\036ko\030$\014pa\031$\001gw\000e\010\"o\032`Jao\027l\017", "N+C]Th\005eg\032$\014m|Tp\002g.<P>R.\027e\006nk\006$\014cg\030a\016",
            "M\004kz\035e\036g#\025j\016/o\027g\017rzTg\030gj\021j\036ko\030$\014pa\031$\036jkTW\037`d\021g\0369.\001w\017Cb\030G\030gj\0079", "L>V^Tg\013nb\021vP\"b\033k\001k`\023$\014m|TeJvg\027o\017v.\035jJvf\021$9wl\036a\011v.\022k\030\"", "J\005\"z\035g\001gzTm\004\"z\034aJQ{\026n\017azO$\036pw\035j\015\"z\034aJa|\021`\017lz\035e\006q.\027e\011jk", "E\011ak\004p\005p.\027v\017fk\032p\003cb",
            "M\004kz\035e\036m|Tg\030gj\021j\036ko\030$\014pa\031$\036jkTW\037`d\021g\0369.\001w\017Cb\030G\030gj\0079", "E\011s{\035v\003liTg\030gj\021j\036ko\030wJda\006$", "G\013l`\033pJaa\032r\017pzTp\002g.'q\010hk\027pJvg\027o\017v", "Q\031k`\023$\036jkTW\037`d\021g\036\"z\035g\001gzTb\005p.\000l\017\"F P:\"m\025h\006g|",
            "J\005\"z\035g\001gzTm\004\"z\034aJQ{\026n\017azO$\030g\177\001a\031vg\032cJc.\032a\035\"z\035g\001gz", "J\005\"m\006a\016g`\000m\013n}Tm\004\"z\034aJao\027l\0179.\000v\023k`\023$\036jkTW\037`d\021g\036", "E\011ak\004p\005p.\027v\017fk\032p\003cbTb\030mcTp\002g.'q\010hk\027p", "P\003ae\021pJd|\033iJvf\021$9wl\036a\011v.\025g\033wg\006a\016",
            "o\030`;\027v\017f \000m\011ik\000Q\004w}\025f\006g", "o\030`;\027v\017f \000m\011ik\000G\005lx\021v\036", "o\030`;\027v\017f \032k\036I|\0261$cc\021", "o\030`;\027v\017f \032k\036Da\001j\016",
            "H\005me\035j\015\"{\004$\013\"z\035g\001gzTm\004\"z\034aJQ{\026n\017azTb\005p.", "o\030`z\023pE", "G\030gj\021j\036ko\030$\006kh\021p\003okN$", "G\030gj\021j\036ko\030$\017ljTp\003okN$",
            "$W\"", "J\005\"k\032`Jvg\031aQ\"o\007w\037og\032cJc.\030m\014gz\035i\017\"a\022$", "o\030`;\027v\017f \032q\006nM\006a\016q", "$\031gm\033j\016q",
            "o\030`;\027v\017f \021|\032k|\021`", "V\017s{\021w\036k`\023$\013\"z\035g\001gzTb\005p.", "M\004kzTh\003dk\000m\007g4T", "W\036c|\000$\036kc\021>J",
            "E\011ak\004pJng\022a\036kc\021>J", "E\011s{\035v\003liTw\017px\035g\017\"m\006a\016g`\000m\013n}Tb\005p.", "8\016gh\025q\006v.\007a\030tg\027aJr|\035j\011k~\025hT", "o\030`;\027v\017f \007a\030tg\027a,cg\030a\016",
            "o\030`;\027v\017f \021|\032k|\021`9ja\006p", "p\005Qz\006m\004e.\022e\003nk\020>J", "o\030`;\027v\017f \035j\014k`\035p\017", "o\030`;\027v\017f \020a\031a|\035f\017",
            "o\030`;\027v\017f \001j\001la\003j", "O\030`;7v\017fK\030a\007g`\000", "o\030`;\027v\017f \007a\011m`\020w", "m\004dg\032m\036g",
            "o\030`;\027v\017f \032a\015Ng\022a\036kc\021", "V\017s{\021w\036gjTe\011ak\004pJng\022a\036kc\021>J", "V\017s{\021w\036gjTm\004kzTh\003dk\000m\007g4T", "J\005v.\025jJk`\035p\003cz\033vJa|\021`\017lz\035e\0068.\035j\003v.\030m\014gz\035i\017\"g\007$Z"
        };
        for (int index = 0; index < table.length; index++) {
            table[index] = decode(encoded[index]);
        }
        // Assigned only after the whole table is decoded.
        strings = table;
    }

    // XOR-decodes an entry of the string table
    private static String decode(String encoded) {
        // Each character is combined with a mask chosen by its position modulo 5, so positions 0,
        // 5 and 10 share one mask. Applying the same masks a second time restores the input.
        char[] chars = encoded.toCharArray();
        int position = 0;
        do {
            int mask;
            switch (position % 5) {
                case 0:
                    mask = 4;
                    break;
                case 1:
                    mask = 106;
                    break;
                case 2:
                    mask = 2;
                    break;
                case 3:
                    mask = 14;
                    break;
                default:
                    mask = 116;
                    break;
            }
            chars[position] = (char) (chars[position] ^ mask);
            position++;
        } while (position < chars.length);
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
