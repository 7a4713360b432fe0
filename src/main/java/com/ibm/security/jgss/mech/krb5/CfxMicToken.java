/*
 * Builds and checks RFC 4121 MIC tokens. parseFromBytes copies the input and, when signing, turns
 * the sendFlags bits into the Flags octet; encode() then prefixes the header to a checksum taken
 * with the sender's sign usage. On receipt, nextToken() validates the header and returns a kind 3
 * token that keeps the header and checksum until verify() is given the message.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.util.BitArray;

import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The RFC 4121 MIC token (section 4.2.6.1): 04 04 | Flags | ff ff ff ff ff |
 * SND_SEQ | SGN_CKSUM over message | header. Kind 1 signs a message, kind 2
 * holds a received token; nextToken() gives the kind 3 token that verifies
 * the message and whose getChecksum() is the sender's sequence number.
 */
class CfxMicToken extends KrbToken {

    private final byte[] buf;
    private final int seqNum;
    private final boolean initiator;
    private byte flags;
    private byte[] header;
    private byte[] cksum;

    private CfxMicToken(byte[] buf, int seqNum, boolean initiator,
            EncryptionKey key) {
        this.buf = buf;
        this.seqNum = seqNum;
        this.initiator = initiator;
        this.encryptionKey = key;
    }

    /**
     * sendFlags (kind 1) is a BitArray: index 0 SentByAcceptor, 2 AcceptorSubkey;
     * Sealed is never set in MIC tokens.
     */
    static CfxMicToken parseFromBytes(int kind, byte[] buf, int off, int len, MessageProp prop,
            int seqNum, boolean initiator, EncryptionKey key, byte[] sendFlags)
            throws GSSException {
        if (key == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0, "token.noKey");
        if (buf == null)
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "token.nullToken");
        // The range is copied, so later changes to the caller's array do not affect the token.
        CfxMicToken t = new CfxMicToken(Arrays.copyOfRange(buf, off, off + len), seqNum, initiator, key);
        if (sendFlags != null) {
            // Only bits 0 and 2 are read; bit 1, Sealed, is ignored because MIC tokens are never
            // sealed.
            BitArray bits = new BitArray(3, sendFlags);
            if (bits.get(0))
                t.flags |= CfxFlags.KRB_CFX_B_FLAG_ACCEPTOR_SENDING[0];
            if (bits.get(2))
                t.flags |= CfxFlags.KRB_CFX_B_FLAG_ACCEPTOR_SUBKEY[0];
        }
        return t;
    }

    @Override
    byte[] encode() throws GSSException {
        byte[] h = KrbMessageToken.header(0x0404, flags, seqNum);
        // Bytes 3 to 7 are filler and must all be FF in a MIC token; the shared header builder
        // sets only byte 3.
        Arrays.fill(h, 4, 8, minusOneByte);
        // The checksum uses the sender's own sign usage, and the receiver's verify() expects
        // exactly that usage.
        return KrbMessageToken.concat(h, new ChecksumContext(h, buf, encryptionKey,
                initiator ? KG_USAGE_INITIATOR_SIGN : KG_USAGE_ACCEPTOR_SIGN).computeAndGetChecksum());
    }

    @Override
    KrbToken nextToken() throws GSSException {
        // Checks the token ID 04 04 and that the sender's direction is the peer's, and returns a
        // 16-byte copy of the header.
        byte[] h = KrbMessageToken.checkHeader(buf, 0x0404, initiator);
        for (int i = 3; i < 8; i++)
            if (h[i] != minusOneByte)
                KrbMessageToken.defective();
        // The sequence number comes from bytes 12 to 15; bytes 8 to 11, the upper half, are not
        // read.
        CfxMicToken t = new CfxMicToken(null, readIntBE(Arrays.copyOfRange(h, 12, 16)),
                initiator, encryptionKey);
        t.header = h;
        // Everything after the 16-byte header is the checksum.
        t.cksum = Arrays.copyOfRange(buf, 16, buf.length);
        return t;
    }

    /** Checks the received checksum against the message. */
    void verify(byte[] msg, int off, int len) throws GSSException {
        // The peer's usage is used here: an initiator verifies with the acceptor sign usage, and
        // the acceptor with the initiator one.
        ChecksumContext cx = new ChecksumContext(header, Arrays.copyOfRange(msg, off, off + len),
                encryptionKey, initiator ? KG_USAGE_ACCEPTOR_SIGN : KG_USAGE_INITIATOR_SIGN).compute();
        if (!cx.verifyChecksum(cksum))
            KrbMessageToken.badMic();
    }

    /** The sender's sequence number. */
    int getChecksum() {
        return seqNum;
    }
}
