/*
 * Gathers an acceptor's principal name and keys from a Subject into a plain holder. getInstance()
 * first takes matching KerberosKeys. If it still has no name, it uses the Subject's first
 * KerberosPrincipal. It then adds keys from KeyTabs that are bound to that name or unbound.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.RealmException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

/** The credentials of an acceptor: its principal name and its keys. */
public class ServiceCreds {

    private final String name;
    private final EncryptionKey[] keys;

    /**
     * Stores the array as given; getEKeys() returns that same array, not a copy.
     */
    public ServiceCreds(String name, EncryptionKey[] keys) {
        this.name = name;
        this.keys = keys;
    }

    /** The acceptor principal, name@REALM. */
    public String getName() {
        return name;
    }

    /** Every key of the acceptor, with its etype and kvno. */
    public EncryptionKey[] getEKeys() {
        return keys;
    }

    /**
     * The acceptor credentials the Subject holds for the principal (the first one it has
     * keys of, when null): its KerberosKeys and the keys of its KeyTabs bound to that
     * principal or unbound. Null when it holds none.
     */
    static ServiceCreds getInstance(Subject subject, String name) throws RealmException {
        if (subject == null)
            return null;
        List<EncryptionKey> keys = new ArrayList<EncryptionKey>();
        List<KerberosKey> kerberosKeys =
                KrbCredentialLookup.getCredentials(subject, name, null, KerberosKey.class);
        for (KerberosKey k : kerberosKeys) {
            // The name is replaced by each key's principal, so with several keys it ends as the
            // last key's principal.
            name = k.getPrincipal().getName();
            keys.add(new EncryptionKey(k.getEncoded(), k.getKeyType(), k.getVersionNumber()));
        }
        if (name == null && !subject.getPrincipals(KerberosPrincipal.class).isEmpty())
            // an unbound KeyTab serves the Subject's principal
            name = subject.getPrincipals(KerberosPrincipal.class).iterator().next().getName();
        List<KeyTab> keyTabs = KrbCredentialLookup.getCredentials(subject, null, null, KeyTab.class);
        for (KeyTab keyTab : keyTabs) {
            KerberosPrincipal bound = keyTab.getPrincipal();
            // If there is still no name, the first bound KeyTab met supplies it; an unbound KeyTab
            // met before that contributes nothing.
            if (name == null && bound != null)
                name = bound.getName();
            // A KeyTab bound to another principal contributes nothing.
            if (name != null && (bound == null || bound.getName().equals(name)))
                keys.addAll(Arrays.asList(
                        Krb5Util.keysFromJavaxKeyTab(keyTab, new PrincipalName(name))));
        }
        // A non-null result always has a name: KerberosKey entries set one, and KeyTab keys are
        // added only once there is one.
        return keys.isEmpty() ? null : new ServiceCreds(name, keys.toArray(new EncryptionKey[0]));
    }
}
