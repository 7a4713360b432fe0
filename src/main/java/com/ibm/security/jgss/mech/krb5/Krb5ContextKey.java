/*
 * Exposes a copy of a session key's type and bytes as a java.security.Key. getAlgorithm() maps the
 * etype to its name through EncryptedData, and both the constructor and getEncoded() copy the
 * bytes, so neither the source key nor callers can change the stored array.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.security.Key;

/**
 * The session key of an established Kerberos context, as returned by
 * inquireSecContext(KRB5_GET_SESSION_KEY). The algorithm is the
 * encryption type name, the encoded form the raw key bytes.
 */
class Krb5ContextKey implements Key {

    private static final long serialVersionUID = 1L;

    private final int etype;
    private final byte[] keyBytes;

    Krb5ContextKey(EncryptionKey key) {
        this.etype = key.getEType();
        this.keyBytes = key.getBytes().clone();
    }

    @Override
    public String getAlgorithm() {
        return EncryptedData.encTypeToString(etype);
    }

    @Override
    public String getFormat() {
        return "RAW";
    }

    @Override
    public byte[] getEncoded() {
        return keyBytes.clone();
    }

    @Override
    public String toString() {
        // Shows only the algorithm name and etype, never the key bytes.
        return "Krb5ContextKey: " + getAlgorithm() + " (" + etype + ")";
    }
}
