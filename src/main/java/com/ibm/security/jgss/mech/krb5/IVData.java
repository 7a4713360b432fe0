/*
 * Two factories choose the representation: parseFromBytes wraps a byte range in a KrbMessageToken,
 * and parseFromStream reads an InputStream through a StreamInputToken. Callers then use getSeqNum
 * and getPayload on the unwrapped token without knowing which one they have.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * An RFC 4121 Wrap token (AES keys), sealed or not. Kind 1 wraps a message
 * with the given Flags octet, kind 2 holds a received token, and nextToken()
 * gives the unwrapped kind 3 token with its sequence number and payload.
 */
abstract class IVData extends KrbToken {

    static IVData parseFromBytes(int kind, byte[] cfxFlags, byte[] buf, int off, int len,
            MessageProp prop, int seqNum, boolean initiator, EncryptionKey key)
            throws GSSException {
        return new KrbMessageToken(kind, cfxFlags, buf, off, len, prop, seqNum, initiator, key);
    }

    static IVData parseFromStream(int kind, byte[] cfxFlags, InputStream in, MessageProp prop,
            int seqNum, boolean initiator, EncryptionKey key) throws GSSException {
        return new StreamInputToken(kind, cfxFlags, in, prop, seqNum, initiator, key);
    }

    abstract int getSeqNum();

    abstract byte[] getPayload();
}
