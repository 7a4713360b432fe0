/*
 * Builds and reads RFC 1964 style Wrap tokens for DES, DES3 and RC4 keys. encode() lays out
 * confounder, message and padding, signs the header with them, encrypts SND_SEQ using the checksum
 * and optionally encrypts the body. unwrap() reverses this on a kind 2 token and yields a kind 3
 * token whose checksum field holds the message. The static sign, seqField, seqNumber and cryptSeq
 * helpers hold the shared SND_SEQ and SGN_CKSUM rules.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.RandomBytes;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The RFC 1964 Wrap token for DES keys, and for DES3 keys with SGN_ALG 04 00
 * (HMAC SHA1 DES3-KD) and SEAL_ALG 02 00 as other Kerberos GSS mechanisms use
 * them: RFC 2743 header | header(8) | SND_SEQ | SGN_CKSUM | confounder |
 * message | padding. The SND_SEQ and SGN_CKSUM code here serves MicToken too.
 */
class ByteWrapToken extends TOUData {

    /** 1: holds a message to wrap, 2: holds a token to unwrap, 3: unwrapped. */
    int state;
    /**
     * buf[off, off+len) is the message to wrap for kind 1, or the received token for kind 2.
     */
    private byte[] buf;
    private int off;
    private int len;

    ByteWrapToken(int kind, byte[] token, int off, int len, MessageProp prop, int seqNum,
            boolean initiator, EncryptionKey key, SecurityAlgorithmPair params)
            throws GSSException {
        this(kind, prop, seqNum, initiator, key, params);
        // A null token is rejected before any field is set; off and len are taken as given.
        if (token == null)
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "token.nullToken");
        this.buf = token;
        this.off = off;
        this.len = len;
    }

    ByteWrapToken(int kind, MessageProp prop, int seqNum, boolean initiator, EncryptionKey key,
            SecurityAlgorithmPair params) throws GSSException {
        super(kind, prop, seqNum, initiator, key, params);
        this.state = kind;
    }

    @Override
    byte[] encode() throws GSSException {
        boolean rc4 = EncryptedData.isRc4HMacEncType(encryptionKey2.getEType());
        // Example: a 13-byte message with DES gives 13 % 8 = 5, so pad is 3 and plain is 8 + 13 +
        // 3 = 24 bytes. A 16-byte message gets a full 8-byte pad, so at least one pad byte is
        // always present.
        int pad = rc4 ? 1 : 8 - len % 8;    // RC4 pads one byte, DES to whole 8-byte blocks
        byte[] plain = new byte[8 + len + pad];
        // The first 8 bytes are a random confounder.
        System.arraycopy(RandomBytes.generate(8), 0, plain, 0, 8);
        System.arraycopy(buf, off, plain, 8, len);
        // Every pad byte holds the pad length, so the receiver can read it from the last byte.
        Arrays.fill(plain, 8 + len, plain.length, (byte) pad);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The token header is written first; its bytes are both signed and sent.
        writeTo(out);
        byte[] header = out.toByteArray();
        byte[] cksum = sign(encryptionKey2, tokenParams.getEncryptionType(), header, plain,
                RC4_WRAP_USAGE);
        // SND_SEQ is encrypted with the checksum as IV or RC4 key input, so the checksum must be
        // computed before it. The output order is header, SND_SEQ, SGN_CKSUM, body.
        out.write(cryptSeq(true, encryptionKey2, cksum, seqField(seqNum, initiator, rc4)), 0, 8);
        out.write(cksum, 0, cksum.length);
        // Without privacy the confounder, message and padding go out in the clear but remain
        // covered by the checksum.
        byte[] body = messageProp.getPrivacy() ? crypt(true, plain, seqNum) : plain;
        out.write(body, 0, body.length);
        return wrapToken(out.toByteArray());
    }

    @Override
    KrbToken nextToken() throws GSSException {
        return unwrap();
    }

    KrbToken unwrap() throws GSSException {
        // Only a kind 2 token, one built to be unwrapped, may be unwrapped; a wrap token or an
        // already unwrapped one fails with FAILURE.
        if (state != 2)
            I18NException.throwGSSException(GSSException.FAILURE, 0, "token.badState",
                    new Object[] { state });
        return unwrapToken(extractToken(buf, off, len));
    }

    byte[] readFrom(InputStream in) throws GSSException {
        return readToken(in);
    }

    /** Checks and unwraps a token without its RFC 2743 header. */
    KrbToken unwrapToken(byte[] token) throws GSSException {
        TokenParts parts = null;
        try {
            // Any non-GSS exception while parsing becomes DEFECTIVE_TOKEN; a GSSException passes
            // through unchanged.
            parts = parseToken(token);
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            KrbMessageToken.defective();
        }
        boolean rc4 = EncryptedData.isRc4HMacEncType(encryptionKey2.getEType());
        // The checksum is needed to decrypt SND_SEQ. The direction bytes are checked while the
        // number is read, so a token reflected back to its own sender fails with BAD_MIC.
        int seq = seqNumber(cryptSeq(false, encryptionKey2, parts.cksum, parts.sndSeq),
                initiator, rc4);
        boolean sealed = parts.sealAlg != SecurityAlgorithmPair.SEAL_ALG_NONE;
        byte[] plain = sealed ? crypt(false, parts.data, seq) : parts.data;
        // The checksum is recomputed over the header and the decrypted plain text with the token's
        // own SGN_ALG, then compared byte for byte.
        if (!Arrays.equals(sign(encryptionKey2, parts.sgnAlg, parts.header, plain, RC4_WRAP_USAGE),
                parts.cksum))
            KrbMessageToken.badMic();
        // Example: a 24-byte plain ending in 03 gives pad 3, leaving message bytes 8 to 20. A pad
        // outside 1 to 8, or one longer than the data after the confounder, is defective.
        int pad = plain.length > 8 ? plain[plain.length - 1] & 0xff : 0;
        if (pad < 1 || pad > 8 || plain.length < 8 + pad)
            KrbMessageToken.defective();
        // Reports to the caller whether the token was sealed.
        messageProp.setPrivacy(sealed);
        ByteWrapToken t = new ByteWrapToken(3, messageProp, seq, initiator, encryptionKey2,
                tokenParams);
        // The message excludes the 8-byte confounder and the pad; it travels in the checksum field
        // of the kind 3 token.
        t.checksum = Arrays.copyOfRange(plain, 8, plain.length - pad);
        return t;
    }

    /** The message of an unwrapped token. */
    @Override
    byte[] getChecksum() {
        return checksum;
    }

    /**
     * Encrypts or decrypts confounder | message | padding: DES-CBC under the
     * key XOR F0, DES3-CBC under the key itself, with a zero IV.
     */
    byte[] crypt(boolean encrypt, byte[] data, int seq) throws GSSException {
        // The key bytes are cloned so the XOR below never alters the session key.
        byte[] k = encryptionKey2.getBytes().clone();
        // Only an 8-byte DES key is XORed with F0. A 24-byte DES3 key is used as it is.
        if (k.length == 8)
            for (int i = 0; i < k.length; i++)
                k[i] ^= (byte) 0xf0;
        return cbc(encrypt, k, new byte[8], data);
    }

    /** SGN_CKSUM of header | data; rc4Usage 13 for Wrap, 15 for MIC tokens. */
    static byte[] sign(EncryptionKey key, int sgnAlg, byte[] header, byte[] data, int rc4Usage)
            throws GSSException {
        if (sgnAlg == SecurityAlgorithmPair.SGN_ALG_HMAC_MD5)
            return Rc4WrapToken.sign(key, rc4Usage, KrbMessageToken.concat(header, data));
        return new ChecksumCalculator(header, data, key, sgnAlg).calculateChecksum();
    }

    /** The plain SND_SEQ: the number (big-endian for RC4) and the sender's direction. */
    static byte[] seqField(int seqNum, boolean initiator, boolean rc4) {
        // Bytes 0 to 3 hold the number and bytes 4 to 7 the direction: 00 when the initiator
        // sends, FF when the acceptor does.
        byte[] f = new byte[8];
        if (rc4)
            writeIntBE(seqNum, f);
        else
            writeIntAt(seqNum, f, 0);
        Arrays.fill(f, 4, 8, initiator ? zeroByte : minusOneByte);
        return f;
    }

    /** The sequence number of a decrypted SND_SEQ sent by the peer of initiator. */
    static int seqNumber(byte[] f, boolean initiator, boolean rc4) throws GSSException {
        // initiator is the receiver's role, so the expected bytes are the peer's: FF when the
        // initiator receives, 00 when the acceptor receives.
        for (int i = 4; i < 8; i++)
            if (f[i] != (initiator ? minusOneByte : zeroByte))
                I18NException.throwGSSException(GSSException.BAD_MIC, 0, "token.badDirection");
        return rc4 ? readIntBE(f) : readIntLE(f);
    }

    /** Encrypts or decrypts SND_SEQ: RC4 (RFC 4757), or CBC with SGN_CKSUM as IV. */
    static byte[] cryptSeq(boolean encrypt, EncryptionKey key, byte[] cksum, byte[] f)
            throws GSSException {
        // Only the first 8 bytes of SGN_CKSUM are used, either as the CBC IV or as HMAC input for
        // the RC4 key.
        byte[] iv = Arrays.copyOf(cksum, 8);
        // For RC4 the key is HMAC(HMAC(session key, four zero bytes), checksum prefix); RC4 is
        // symmetric, so encrypt is ignored.
        if (EncryptedData.isRc4HMacEncType(key.getEType()))
            return Rc4WrapToken.rc4(Rc4WrapToken.hmac(Rc4WrapToken.hmac(key.getBytes(),
                    new byte[4]), iv), f);
        return cbc(encrypt, key.getBytes(), iv, f);
    }

    private static byte[] cbc(boolean encrypt, byte[] k, byte[] iv, byte[] data)
            throws GSSException {
        try {
            // The key length picks the cipher: 24 bytes means DES3, anything else single DES
            // through makeDesKey. With NoPadding the data must be a whole number of 8-byte blocks.
            boolean des3 = k.length == 24;
            Cipher c = Cipher.getInstance(des3 ? "DESede/CBC/NoPadding" : "DES/CBC/NoPadding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    des3 ? new SecretKeySpec(k, "DESede") : makeDesKey(k), new IvParameterSpec(iv));
            return c.doFinal(data);
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            // A failure while encrypting is reported as a local FAILURE; a failure while
            // decrypting is reported as a DEFECTIVE_TOKEN.
            I18NException.throwGSSException(encrypt ? GSSException.FAILURE
                    : GSSException.DEFECTIVE_TOKEN, 0, "token.cryptFailed",
                    new Object[] { e.toString() });
            return null;
        }
    }
}
