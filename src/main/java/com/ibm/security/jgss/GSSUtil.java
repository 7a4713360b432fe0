/*
 * Static helpers shared across the GSS layer: the Kerberos OID constant, the SPNEGO test, two
 * property switches and the JAAS login used to fetch credentials. The SPNEGO header property is
 * read under doPrivileged, while useSubjectCredsOnly defers to GSSManagerImpl.
 */
package com.ibm.security.jgss;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.Oid;

/**
 * Helpers shared by the GSS framework and its mechanisms.
 */
public class GSSUtil {

    /**
     * Aliases GSSManagerImpl's constant, so both names refer to the same Oid object.
     */
    public static final Oid GSS_KRB5_MECH_OID = GSSManagerImpl.MECH_TYPE_KRB5;

    /** JAAS entries GSS logs in with when it must get credentials itself. */
    static final String INITIATE_ENTRY = "com.ibm.security.jgss.initiate";
    static final String ACCEPT_ENTRY = "com.ibm.security.jgss.accept";

    public static boolean isSpNegoMech(Oid mech) {
        // Calls equals on the constant, so a null mech simply gives false.
        return GSSManagerImpl.MECH_TYPE_SPNEGO.equals(mech);
    }

    /**
     * True when com.ibm.security.jgss.spnego.rfc2478 is "true": every SPNEGO token then
     * carries the RFC 2743 header; otherwise (RFC 4178) only the first one does.
     */
    public static boolean is2478Behavior() {
        // Boolean.getBoolean gives false when the property is unset or holds anything other than
        // true in any letter case.
        return AccessController.doPrivileged((PrivilegedAction<Boolean>) () ->
                Boolean.getBoolean("com.ibm.security.jgss.spnego.rfc2478"));
    }

    public static boolean useSubjectCredsOnly() {
        return GSSManagerImpl.useSubjectCredsOnly();
    }

    /**
     * Logs in through the JAAS entry of the caller (com.ibm.security.jgss.accept for an
     * acceptor, com.ibm.security.jgss.initiate otherwise) and returns the Subject.
     */
    public static Subject login(GSSCaller caller, Oid mech) throws LoginException {
        // Every caller other than CALLER_ACCEPT, including CALLER_UNKNOWN, an HttpCaller and null,
        // logs in with the initiate entry.
        LoginContext lc = new LoginContext(
                caller == GSSCaller.CALLER_ACCEPT ? ACCEPT_ENTRY : INITIATE_ENTRY);
        // A failed login throws LoginException here, so no Subject is returned in that case.
        lc.login();
        return lc.getSubject();
    }
}
