/*
 * A single helper that forwards to KrbToken.makeDesKey to obtain a JCE SecretKey from raw DES key
 * bytes.
 */
package com.ibm.security.jgss.mech.krb5;

import javax.crypto.SecretKey;

import org.ietf.jgss.GSSException;

/**
 * JCE keys for the token checksums.
 */
class KeyUtil {

    static SecretKey makeDesKey(byte[] key) throws GSSException {
        return KrbToken.makeDesKey(key);
    }
}
