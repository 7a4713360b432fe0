/*
 * Unwraps an RC4-HMAC Wrap token read from a stream rather than a byte array; all the cryptography
 * stays in Rc4WrapToken.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * An RFC 4757 Wrap token unwrapped from an input stream.
 */
class StreamRc4WrapToken extends Rc4WrapToken {

    private final InputStream input;

    StreamRc4WrapToken(int kind, InputStream in, MessageProp prop, int seqNum, boolean initiator,
            EncryptionKey key, SecurityAlgorithmPair params) throws GSSException {
        super(kind, prop, seqNum, initiator, key, params);
        // The stream is checked after super() because the superclass constructor must run first; a
        // null stream fails with FAILURE.
        if (in == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0, "token.nullInStream");
        this.input = in;
    }

    @Override
    KrbToken unwrap() throws GSSException {
        // Only state 2 may unwrap; any other state fails with FAILURE and names the state. The
        // token is read in full from the stream and then unwrapped.
        if (state != 2)
            I18NException.throwGSSException(GSSException.FAILURE, 0, "token.badState",
                    new Object[] { state });
        return unwrapToken(readFrom(input));
    }
}
