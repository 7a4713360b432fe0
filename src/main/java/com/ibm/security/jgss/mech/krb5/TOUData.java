/*
 * Gives the Wrap token family a common type, with typed factories that delegate to Krb5TokenBase.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * An RFC 1964 / RFC 4757 Wrap token (DES, DES3 and RC4-HMAC keys). Kind 1
 * wraps a message, kind 2 holds a received token, and nextToken() gives the
 * unwrapped kind 3 token, whose getChecksum() is the message.
 */
abstract class TOUData extends Krb5TokenBase {

    TOUData(int kind, MessageProp prop, int seqNum, boolean initiator, EncryptionKey key,
            SecurityAlgorithmPair params) throws GSSException {
        super(kind, prop, seqNum, initiator, key, params);
    }

    static TOUData parseFromBytes(int kind, byte[] buf, int off, int len, MessageProp prop,
            int seqNum, boolean initiator, EncryptionKey key) throws GSSException {
        // The cast holds only when Krb5TokenBase returns a TOUData for this kind and key; any
        // other token type throws ClassCastException here.
        return (TOUData) Krb5TokenBase.parseFromBytes(kind, buf, off, len, prop, seqNum,
                initiator, key);
    }

    static TOUData parseFromStream(int kind, InputStream in, MessageProp prop, int seqNum,
            boolean initiator, EncryptionKey key) throws GSSException {
        // Same as parseFromBytes, but the token is read from in.
        return (TOUData) Krb5TokenBase.parseFromStream(kind, in, prop, seqNum, initiator, key);
    }
}
