/*
 * Builds and reads RFC 4121 Wrap tokens held in a byte range. encode() either encrypts message and
 * header or appends a checksum, recording its length in EC. parseToken() validates the header,
 * undoes the RRC rotation, then decrypts and compares the embedded header or recomputes the
 * checksum, returning a kind 3 token with the sequence number and payload. The static header,
 * checkHeader, concat, defective and badMic helpers also serve CfxMicToken.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The RFC 4121 Wrap token (section 4.2.6.2), read from a byte array:
 * 05 04 | Flags | ff | EC | RRC | SND_SEQ | data, with no RFC 2743 header.
 * Sealed, data is the encryption of message | EC filler | header (RRC 0);
 * otherwise it is message | checksum over message | header (EC and RRC 0).
 */
class KrbMessageToken extends IVData {

    /**
     * 1 for a message to wrap, 2 for a received token, 3 for an unwrapped result.
     */
    int tokenType;
    private byte[] cfxFlags;
    private byte[] buf;
    private int off;
    private int len;
    private MessageProp prop;
    private int seqNum;
    private boolean initiator;
    private byte[] payload;

    KrbMessageToken(int kind, byte[] cfxFlags, MessageProp prop, int seqNum, boolean initiator,
            EncryptionKey key) throws GSSException {
        // Both checks run before any field is set, so a missing MessageProp or key always fails
        // with FAILURE.
        if (prop == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0, "token.nullMsgProp");
        if (key == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0, "token.noKey");
        this.tokenType = kind;
        this.cfxFlags = cfxFlags;
        this.prop = prop;
        this.seqNum = seqNum;
        this.initiator = initiator;
        this.encryptionKey = key;
    }

    KrbMessageToken(int kind, byte[] cfxFlags, byte[] buf, int off, int len, MessageProp prop,
            int seqNum, boolean initiator, EncryptionKey key) throws GSSException {
        this(kind, cfxFlags, prop, seqNum, initiator, key);
        if (buf == null)
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "token.nullToken");
        this.buf = buf;
        this.off = off;
        this.len = len;
    }

    @Override
    byte[] encode() throws GSSException {
        // Only the Sealed bit of the caller's Flags octet decides between encryption and checksum.
        boolean sealed = (cfxFlags[0] & CfxFlags.KRB_CFX_B_FLAG_SEALED[0]) != 0;
        byte[] msg = Arrays.copyOfRange(buf, off, off + len);
        byte[] header = header(0x0504, cfxFlags[0], seqNum);
        // The sender uses its own seal usage, and the receiver picks the peer's usage to match it.
        int usage = initiator ? KG_USAGE_INITIATOR_SEAL : KG_USAGE_ACCEPTOR_SEAL;
        byte[] body;
        if (sealed) {
            // Sealed tokens carry no filler and no rotation here, so EC and RRC stay 0 and the
            // encrypted copy of the header matches the header in clear.
            body = crypt(true, concat(msg, header), usage);
        } else {
            byte[] cksum = new ChecksumContext(header, msg, encryptionKey, usage)
                    .computeAndGetChecksum();
            // EC is set only after the checksum is computed, so the checksum covers a header with
            // EC 0; the receiver zeroes EC again before verifying.
            header[5] = (byte) cksum.length;    // EC: the checksum length
            body = concat(msg, cksum);
        }
        return concat(header, body);
    }

    @Override
    KrbToken nextToken() throws GSSException {
        return readToken();
    }

    /** Reads the received token and unwraps it. */
    KrbToken readToken() throws GSSException {
        return parseToken(Arrays.copyOfRange(buf, off, off + len));
    }

    /** Checks and unwraps a received token, giving a kind 3 token. */
    KrbToken parseToken(byte[] token) throws GSSException {
        // Checks the token ID 05 04 and the sender's direction, then works on a 16-byte copy of
        // the header.
        byte[] header = checkHeader(token, 0x0504, initiator);
        if (header[3] != minusOneByte)
            defective();
        // EC and RRC are 16-bit big-endian values in bytes 4 to 5 and 6 to 7.
        int ec = ((header[4] & 0xff) << 8) | (header[5] & 0xff);
        int rrc = ((header[6] & 0xff) << 8) | (header[7] & 0xff);
        byte[] body = new byte[token.length - 16];
        // Example: with RRC 3 and a 10-byte body, body[0] comes from token[19] and body[7] from
        // token[16]. The modulo also handles an RRC larger than the body.
        for (int i = 0; i < body.length; i++)    // undo the right rotation by RRC
            body[i] = token[16 + (i + rrc) % body.length];
        boolean sealed = (header[2] & CfxFlags.KRB_CFX_B_FLAG_SEALED[0]) != 0;
        // The receiver needs the sender's usage: an initiator decrypts with the acceptor seal
        // usage.
        int usage = initiator ? KG_USAGE_ACCEPTOR_SEAL : KG_USAGE_INITIATOR_SEAL;   // the sender's usage
        // RRC is zeroed because the sender encrypted or signed the header with RRC 0.
        header[6] = header[7] = 0;
        byte[] msg = null;
        if (sealed) {
            byte[] plain = crypt(false, body, usage);
            // The plain text must hold at least the EC filler and the 16-byte header copy.
            if (plain.length < ec + 16)
                defective();
            // The trailing 16 bytes must equal the received header with RRC zeroed; any difference
            // is BAD_MIC.
            if (!Arrays.equals(Arrays.copyOfRange(plain, plain.length - 16, plain.length), header))
                badMic();
            // Example: 5 message bytes with EC 0 decrypt to 21 bytes, and the first 5 are the
            // message.
            msg = Arrays.copyOf(plain, plain.length - ec - 16);
        } else {
            if (body.length < ec)
                defective();
            // For unsealed tokens EC is the checksum length, so a 12-byte checksum leaves
            // body.length minus 12 bytes of message.
            msg = Arrays.copyOf(body, body.length - ec);
            // EC is zeroed to match the header the sender signed.
            header[4] = header[5] = 0;
            ChecksumContext cx = new ChecksumContext(header, msg, encryptionKey, usage).compute();
            if (!cx.verifyChecksum(Arrays.copyOfRange(body, msg.length, body.length)))
                badMic();
        }
        prop.setPrivacy(sealed);
        // QOP is always reported as 0.
        prop.setQOP(0);
        // The sequence number comes from header bytes 12 to 15; the upper half in bytes 8 to 11 is
        // not read.
        KrbMessageToken t = new KrbMessageToken(3, null, prop, readIntBE(
                Arrays.copyOfRange(token, 12, 16)), initiator, encryptionKey);
        t.payload = msg;
        return t;
    }

    @Override
    int getSeqNum() {
        return seqNum;
    }

    @Override
    byte[] getPayload() {
        return payload;
    }

    /** The 16-byte header of an RFC 4121 Wrap token; EC and RRC are 0. */
    static byte[] header(int tokId, byte flags, int seqNum) {
        byte[] h = new byte[16];
        h[0] = (byte) (tokId >>> 8);
        h[1] = (byte) tokId;
        h[2] = flags;
        h[3] = minusOneByte;
        byte[] seq = new byte[4];
        writeIntBE(seqNum, seq);
        // Only the low 32 bits of the 64-bit SND_SEQ are written.
        System.arraycopy(seq, 0, h, 12, 4);    // the upper 32 bits stay 0
        return h;
    }

    /**
     * Checks the token ID and the sender's direction of a received RFC 4121
     * token; gives a copy of its 16-byte header.
     */
    static byte[] checkHeader(byte[] token, int tokId, boolean initiator) throws GSSException {
        // A token shorter than 16 bytes, or one with a different token ID, is defective.
        if (token.length < 16 || token[0] != (byte) (tokId >>> 8) || token[1] != (byte) tokId)
            defective();
        // The flag set means the acceptor sent the token, which only an initiator should receive,
        // so byAcceptor must equal initiator.
        boolean byAcceptor = (token[2] & CfxFlags.KRB_CFX_B_FLAG_ACCEPTOR_SENDING[0]) != 0;
        if (byAcceptor != initiator)
            I18NException.throwGSSException(GSSException.BAD_MIC, 0, "token.badDirection");
        return Arrays.copyOf(token, 16);
    }

    private byte[] crypt(boolean encrypt, byte[] data, int usage) throws GSSException {
        try {
            if (encrypt)
                return new EncryptedData(encryptionKey, data, usage).getBytes();
            // Decrypting builds an EncryptedData from the etype and cipher text alone, with no key
            // version.
            return new EncryptedData(encryptionKey.getEType(), null, data)
                    .decrypt(encryptionKey, usage);
        } catch (Exception e) {
            // A decrypt failure is reported as BAD_MIC, since a token altered in transit fails
            // here first.
            I18NException.throwGSSException(encrypt ? GSSException.FAILURE : GSSException.BAD_MIC,
                    0, "token.cryptFailed",
                    new Object[] { e.toString() });
            return null;
        }
    }

    static byte[] concat(byte[] a, byte[] b) {
        // Returns a new array of a followed by b; neither input is changed.
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static void defective() throws GSSException {
        I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "token.defective");
    }

    static void badMic() throws GSSException {
        I18NException.throwGSSException(GSSException.BAD_MIC, 0, "token.badChecksum");
    }
}
