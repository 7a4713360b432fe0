package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;

import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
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
        KerberosKey[] keys = keyTab.getKeys(
                new KerberosPrincipal(principal.getName(), principal.getNameType()));
        EncryptionKey[] result = new EncryptionKey[keys.length];
        for (int i = 0; i < keys.length; i++) {
            result[i] = new EncryptionKey(keys[i].getEncoded(), keys[i].getKeyType(),
                                          keys[i].getVersionNumber());
        }
        return result;
    }
}
