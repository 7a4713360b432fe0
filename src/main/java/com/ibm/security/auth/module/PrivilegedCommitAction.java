/*
 * Reads the module's state through Krb5LoginModule's static accessors and copies it into the
 * Subject in a fixed order: principal, then ticket, keys and key tab. Each item is added only when
 * it is non-null, so a login that produced only keys still commits. A read-only Subject stops the
 * commit before anything is added.
 */
package com.ibm.security.auth.module;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;

import java.security.PrivilegedExceptionAction;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.KeyTab;
import javax.security.auth.login.LoginException;

/**
 * Commit of Krb5LoginModule: puts the module's KerberosPrincipal into the Subject's
 * principals, and its KerberosTicket, KerberosKeys and KeyTab (those it has) into the
 * Subject's private credentials.
 */
class PrivilegedCommitAction implements PrivilegedExceptionAction<Object> {

    private final Krb5LoginModule module;

    PrivilegedCommitAction(Krb5LoginModule module) {
        this.module = module;
    }

    @Override
    public Object run() throws LoginException {
        Subject subject = Krb5LoginModule.getSubject(module);
        Debug debug = Krb5LoginModule.getDebug(module);
        // Checked first so that a read-only Subject is left untouched rather than half filled; the
        // helper always throws.
        if (subject.isReadOnly()) {
            I18NException.throwLoginException("login.subject.readonly");
        }
        KerberosPrincipal principal = Krb5LoginModule.getKerberosPrincipal(module);
        if (principal != null) {
            subject.getPrincipals().add(principal);
        }
        Set<Object> creds = subject.getPrivateCredentials();
        KerberosTicket ticket = Krb5LoginModule.getTicket(module);
        if (ticket != null) {
            creds.add(ticket);
        }
        // Each key is added on its own, so the credential set holds KerberosKey objects rather
        // than the array.
        KerberosKey[] keys = Krb5LoginModule.getServiceKeys(module);
        if (keys != null) {
            for (KerberosKey key : keys) {
                creds.add(key);
            }
        }
        KeyTab keyTab = Krb5LoginModule.getKeyTab(module);
        if (keyTab != null) {
            creds.add(keyTab);
        }
        // Guarded so the summary string is built only when credential debugging is on.
        if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
            debug.out(Debug.OPTS_CAT_CREDENTIAL, "Subject holds " + principal
                      + (ticket != null ? ", its ticket" : "")
                      + (keys != null ? ", " + keys.length + " keys" : "")
                      + (keyTab != null ? ", " + keyTab : ""));
        }
        // No result is needed; success is signalled by returning without an exception.
        return null;
    }
}
