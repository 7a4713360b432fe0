/*
 * Builds and reads Kerberos MIC tokens in three stages kept in one class. A kind 1 token holds the
 * message, and encode() turns it into the signed token. A kind 2 token holds received bytes, and
 * nextToken() checks their layout and recovers the sequence number. The kind 3 token that
 * nextToken() returns keeps the header and checksum, so verify() can recompute the checksum over a
 * message. All stages share one key and the initiator flag, which together decide how the SND_SEQ
 * field is built and read.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The RFC 1964 / RFC 4757 MIC token: RFC 2743 header | 01 01 | SGN_ALG |
 * ff ff ff ff | SND_SEQ | SGN_CKSUM over header(8) | message. Kind 1 signs a
 * message, kind 2 holds a received token; nextToken() gives the kind 3 token
 * that verifies the message and whose getChecksum() is the sequence number.
 */
class MicToken extends KrbToken {

    /**
     * Holds the message for kind 1 and the whole received token for kind 2, both copied out of the
     * caller's array; it is null on the kind 3 token that nextToken() makes.
     */
    private final byte[] buf;
    private final int seqNum;
    private final boolean initiator;
    /**
     * Set only for kind 1, from the QOP and key; encode() depends on it.
     */
    private SecurityAlgorithmPair params;
    private int sgnAlg;
    /**
     * Set only on the kind 3 token: the 8 header bytes and the received checksum that verify()
     * uses.
     */
    private byte[] header;
    private byte[] cksum;

    private MicToken(byte[] buf, int seqNum, boolean initiator, EncryptionKey key) {
        this.buf = buf;
        this.seqNum = seqNum;
        this.initiator = initiator;
        this.encryptionKey = key;
    }

    static MicToken parseFromBytes(int kind, byte[] buf, int off, int len, MessageProp prop,
            int seqNum, boolean initiator, EncryptionKey key) throws GSSException {
        // A null key fails with FAILURE and a null buffer with DEFECTIVE_TOKEN; off and len must
        // lie within buf, or copyOfRange throws.
        if (key == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0, "token.noKey");
        if (buf == null)
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "token.nullToken");
        MicToken t = new MicToken(Arrays.copyOfRange(buf, off, off + len), seqNum, initiator, key);
        if (kind == 1) {
            // Without a MessageProp the QOP is 0. Kinds other than 1 leave params and sgnAlg
            // unset.
            t.params = Krb5TokenBase.selectParams(prop == null ? 0 : prop.getQOP(), key);
            t.sgnAlg = t.params.getEncryptionType();
        }
        return t;
    }

    @Override
    byte[] encode() throws GSSException {
        // Token ID 01 01, then two SGN_ALG bytes filled in on the next line, then four filler
        // bytes of minusOneByte.
        byte[] h = { 1, 1, 0, 0, minusOneByte, minusOneByte, minusOneByte, minusOneByte };
        System.arraycopy(params.encodeEncryptionType(), 0, h, 2, 2);
        // The checksum is computed first because it also keys the encryption of the sequence
        // field.
        byte[] sum = ByteWrapToken.sign(encryptionKey, sgnAlg, h, buf, RC4_MIC_USAGE);
        byte[] seq = ByteWrapToken.cryptSeq(true, encryptionKey, sum, ByteWrapToken.seqField(
                seqNum, initiator, EncryptedData.isRc4HMacEncType(encryptionKey.getEType())));
        // The body is header(8) | encrypted SND_SEQ(8) | checksum, wrapped in the generic token
        // header.
        return wrapToken(KrbMessageToken.concat(KrbMessageToken.concat(h, seq), sum));
    }

    @Override
    KrbToken nextToken() throws GSSException {
        byte[] token = extractToken(buf, 0, buf.length);
        // 24 is the smallest body: 8 header bytes, 8 SND_SEQ bytes and an 8-byte checksum. This
        // check also makes indexes 0 to 7 safe to read below.
        if (token.length < 24 || token[0] != 1 || token[1] != 1)
            KrbMessageToken.defective();
        for (int i = 4; i < 8; i++)
            if (token[i] != minusOneByte)
                KrbMessageToken.defective();
        int alg = SecurityAlgorithmPair.decodeEncryptionType(Arrays.copyOfRange(token, 2, 4));
        // The checksum is 20 bytes for SGN_ALG_HMAC_SHA1_DES3_KD and 8 otherwise, and the body
        // length must match exactly: 36 bytes for the first, 24 for the others.
        int n = alg == SecurityAlgorithmPair.SGN_ALG_HMAC_SHA1_DES3_KD ? 20 : 8;
        if (token.length != 16 + n)
            KrbMessageToken.defective();
        byte[] sum = Arrays.copyOfRange(token, 16, 16 + n);
        // SND_SEQ bytes 8 to 15 are decrypted with the received checksum, mirroring encode(). The
        // number is then read using the initiator flag and whether the key is RC4-HMAC.
        int seq = ByteWrapToken.seqNumber(ByteWrapToken.cryptSeq(false, encryptionKey, sum,
                Arrays.copyOfRange(token, 8, 16)), initiator,
                EncryptedData.isRc4HMacEncType(encryptionKey.getEType()));
        MicToken t = new MicToken(null, seq, initiator, encryptionKey);
        t.sgnAlg = alg;
        // The header is kept because the checksum covers it along with the message.
        t.header = Arrays.copyOf(token, 8);
        t.cksum = sum;
        return t;
    }

    /** Checks the received checksum against the message. */
    void verify(byte[] msg, int off, int len) throws GSSException {
        // Works only on the token from nextToken(), since header and cksum are null on other
        // tokens; a mismatch is reported through badMic().
        if (!Arrays.equals(ByteWrapToken.sign(encryptionKey, sgnAlg, header,
                Arrays.copyOfRange(msg, off, off + len), RC4_MIC_USAGE), cksum))
            KrbMessageToken.badMic();
    }

    /** The sender's sequence number. */
    int getChecksum() {
        return seqNum;
    }
}
