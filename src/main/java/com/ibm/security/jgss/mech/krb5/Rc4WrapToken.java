/*
 * Supplies the RC4-HMAC pieces a ByteWrapToken needs: the data cipher, the 8-byte checksum, and
 * the HMAC-MD5 and RC4 primitives beneath them. Every JCE exception is turned into a GSSException
 * with FAILURE.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The RFC 4757 Wrap token for RC4-HMAC keys: SGN_ALG 11 00, SEAL_ALG 10 00;
 * the layout and SND_SEQ are those of ByteWrapToken, with the RFC 4757
 * checksum and encryption.
 */
class Rc4WrapToken extends ByteWrapToken {

    /**
     * Used for a token built from received bytes; the second constructor is for a token without
     * them.
     */
    Rc4WrapToken(int kind, byte[] token, int off, int len, MessageProp prop, int seqNum,
            boolean initiator, EncryptionKey key, SecurityAlgorithmPair params)
            throws GSSException {
        super(kind, token, off, len, prop, seqNum, initiator, key, params);
    }

    Rc4WrapToken(int kind, MessageProp prop, int seqNum, boolean initiator, EncryptionKey key,
            SecurityAlgorithmPair params) throws GSSException {
        super(kind, prop, seqNum, initiator, key, params);
    }

    /**
     * Confounder, message and padding are one RC4 stream under
     * HMAC(HMAC(key XOR F0, 0), big-endian sequence number).
     */
    @Override
    byte[] crypt(boolean encrypt, byte[] data, int seq) throws GSSException {
        // Works on a copy, so the XOR with F0 never alters the key's own bytes.
        byte[] k = encryptionKey2.getBytes().clone();
        for (int i = 0; i < k.length; i++)
            k[i] ^= (byte) 0xf0;
        byte[] s = new byte[4];
        writeIntBE(seq, s);
        // For example, sequence number 1 gives s = 00 00 00 01. The encrypt flag is not consulted:
        // RC4 XORs the same keystream both ways, so one call either encrypts or decrypts.
        return rc4(hmac(hmac(k, new byte[4]), s), data);
    }

    /** The first 8 bytes of the hmac-md5 checksum (-138) of data. */
    static byte[] sign(EncryptionKey key, int usage, byte[] data) throws GSSException {
        try {
            // Only the first 8 bytes of the checksum go into the token.
            return Arrays.copyOf(new Checksum(Checksum.CKSUMTYPE_HMAC_MD5, data, key, usage)
                    .getBytes(), 8);
        } catch (Exception e) {
            return failed(e);
        }
    }

    static byte[] hmac(byte[] key, byte[] data) throws GSSException {
        try {
            // A fresh Mac is made on each call, so concurrent callers share no state.
            Mac m = Mac.getInstance("HmacMD5");
            m.init(new SecretKeySpec(key, "HmacMD5"));
            return m.doFinal(data);
        } catch (Exception e) {
            return failed(e);
        }
    }

    static byte[] rc4(byte[] key, byte[] data) throws GSSException {
        try {
            Cipher c = Cipher.getInstance("ARCFOUR");
            // ENCRYPT_MODE serves both directions, for the same keystream reason as in crypt().
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
            return c.doFinal(data);
        } catch (Exception e) {
            return failed(e);
        }
    }

    /**
     * Lets each catch block end in a return; the cause goes into the message as its toString().
     */
    private static byte[] failed(Exception e) throws GSSException {
        I18NException.throwGSSException(GSSException.FAILURE, 0, "token.cryptFailed",
                new Object[] { e.toString() });
        return null;
    }
}
