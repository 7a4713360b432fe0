/*
 * Holds the four parts of one keytab entry. The fields are package-visible, so KeyTab and the
 * stream classes read and replace them directly, and the getters only hand them out.
 */
package com.ibm.security.krb5.internal.ktab;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KerberosTime;

/**
 * One entry of a keytab: the key of a service principal (with its realm), its
 * version number and the time it was written.
 */
public class KeyTabEntry {

    PrincipalName service;
    KerberosTime timeStamp;
    int keyVersion;
    EncryptionKey key;

    public KeyTabEntry(PrincipalName service, KerberosTime timeStamp, int keyVersion, EncryptionKey key) {
        this.service = service;
        this.timeStamp = timeStamp;
        this.keyVersion = keyVersion;
        this.key = key;
    }

    public PrincipalName getService() {
        return service;
    }

    public KerberosTime getTimeStamp() {
        return timeStamp;
    }

    public int getKeyVersion() {
        return keyVersion;
    }

    /**
     * The key type is not stored on its own; it is read from the key on each call.
     */
    public int getKeyType() {
        return key.getEType();
    }

    /** The key, with the entry's key version number. */
    public EncryptionKey getKey() {
        return key;
    }
}
