/*
 * Round-trips per-message tokens through four helpers that build a token with mode 1 of
 * parseFromBytes and read one back with mode 2. Etypes 17 and 18 go through IVData and
 * CfxMicToken, and every other etype goes through TOUData and MicToken. Keys come from a Random
 * seeded with the etype, so each etype gets the same key on every run. The tests feed these
 * helpers reflected, altered, rotated and foreign tokens. They then check either the GSSException
 * major code or the recovered payload and sequence number.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.util.BitArray;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.Random;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Wrap/unwrap and getMIC/verifyMIC tokens, built and read the way Krb5Context
 * does: refusals, rotated and MIT-made tokens.
 */
class PerMessageTokenTest {

    private static final byte[] MSG = "per-message tokens: 29 bytes".getBytes(StandardCharsets.US_ASCII);

    /**
     * Key length follows the etype: 32 bytes for 18, 24 for 16, and 16 for any other, such as 23.
     */
    private static EncryptionKey key(int etype) {
        byte[] k = new byte[etype == 18 ? 32 : etype == 16 ? 24 : 16];
        new Random(etype).nextBytes(k);
        return new EncryptionKey(etype, k);
    }

    /**
     * Only etypes 17 and 18 take the RFC 4121 token formats; every branch below keys off this
     * test.
     */
    private static boolean cfx(EncryptionKey k) {
        return k.getEType() == 17 || k.getEType() == 18;
    }

    private static byte[] wrap(EncryptionKey k, boolean initiator, int seq, boolean conf)
            throws GSSException {
        MessageProp prop = new MessageProp(0, conf);
        if (cfx(k)) {
            // Bit 1 is set when the acceptor sends, bit 2 when the token is sealed, and bit 4 is
            // always set; for example, a sealed token from the initiator gives 0|2|4 = 6.
            byte[] flags = { (byte) ((initiator ? 0 : 1) | (conf ? 2 : 0) | 4) };
            return IVData.parseFromBytes(1, flags, MSG, 0, MSG.length, prop, seq, initiator, k)
                    .encode();
        }
        return TOUData.parseFromBytes(1, MSG, 0, MSG.length, prop, seq, initiator, k).encode();
    }

    /** Unwraps as Krb5Context does; gives the sequence number and checks payload and privacy. */
    private static int unwrap(EncryptionKey k, boolean initiator, byte[] token, boolean conf)
            throws GSSException {
        // Privacy starts as the opposite of the expected value, so the check below proves that the
        // parser set it from the token.
        MessageProp prop = new MessageProp(0, !conf);
        int seq;
        byte[] msg;
        if (cfx(k)) {
            // The sequence number passed in is 0 because reading takes it from the token, which
            // getSeqNum then returns.
            IVData t = (IVData) IVData.parseFromBytes(2, null, token, 0, token.length, prop, 0, initiator, k)
                    .nextToken();
            seq = t.getSeqNum();
            msg = t.getPayload();
        } else {
            TOUData t = (TOUData) TOUData.parseFromBytes(2, token, 0, token.length, prop, 0, initiator, k)
                    .nextToken();
            seq = t.getSeqNum();
            // For TOUData, getChecksum gives the unwrapped message, as the payload assertion below
            // requires.
            msg = t.getChecksum();
        }
        assertArrayEquals(MSG, msg);
        assertEquals(conf, prop.getPrivacy());
        return seq;
    }

    private static byte[] getMIC(EncryptionKey k, boolean initiator, int seq) throws GSSException {
        MessageProp prop = new MessageProp(false);
        if (cfx(k)) {
            BitArray flags = new BitArray(3);
            // Bit 0 is set when the acceptor sends; bits 1 and 2 are always set, and the BitArray
            // is turned into bytes for the flags argument.
            flags.set(0, !initiator);
            flags.set(1, true);
            flags.set(2, true);
            return CfxMicToken.parseFromBytes(1, MSG, 0, MSG.length, prop, seq, initiator, k,
                    flags.toByteArray()).encode();
        }
        return MicToken.parseFromBytes(1, MSG, 0, MSG.length, prop, seq, initiator, k).encode();
    }

    private static void verifyMIC(EncryptionKey k, boolean initiator, byte[] token) throws GSSException {
        MessageProp prop = new MessageProp(false);
        // No flags are passed when reading, since the token carries its own; verify recomputes
        // over MSG and throws on a mismatch, which the refusals test relies on.
        if (cfx(k)) {
            ((CfxMicToken) CfxMicToken.parseFromBytes(2, token, 0, token.length, prop, 0, initiator, k, null)
                    .nextToken()).verify(MSG, 0, MSG.length);
        } else {
            ((MicToken) MicToken.parseFromBytes(2, token, 0, token.length, prop, 0, initiator, k).nextToken())
                    .verify(MSG, 0, MSG.length);
        }
    }

    private static void fails(int major, org.junit.jupiter.api.function.Executable e) {
        // Requires a GSSException whose major code matches; any other outcome or code fails the
        // test.
        assertEquals(major, assertThrows(GSSException.class, e).getMajor());
    }

    /** A token reflected back to its sender, or altered, is refused; QOP 9 takes the checksum SGN_ALG tells. */
    @ParameterizedTest
    @ValueSource(ints = { 18, 23, 16 })
    void refusals(int etype) throws Exception {
        EncryptionKey k = key(etype);
        for (boolean conf : new boolean[] { true, false }) {
            byte[] token = wrap(k, true, 1, conf);
            // The initiator reads its own token, as if it had been reflected back, and must refuse
            // it.
            fails(GSSException.BAD_MIC, () -> unwrap(k, true, token, conf));
            byte[] bad = token.clone();
            // A single flipped low bit near the end of an otherwise valid token must make the
            // acceptor refuse it, whether sealed or not.
            bad[bad.length - 3] ^= 1;
            fails(GSSException.BAD_MIC, () -> unwrap(k, false, bad, conf));
        }
        if (!cfx(k)) {    // QOP 9: not sealed
            // Both wrap and unwrap pass QOP 9, and the message must come back unchanged from
            // getChecksum.
            byte[] t = TOUData.parseFromBytes(1, MSG, 0, MSG.length, new MessageProp(9, false), 1,
                    true, k).encode();
            assertArrayEquals(MSG, ((TOUData) TOUData.parseFromBytes(2, t, 0, t.length,
                    new MessageProp(9, false), 0, false, k).nextToken()).getChecksum());
        }
        byte[] mic = getMIC(k, true, 42);
        // A MIC made by the initiator and checked in the initiator's role is refused as a
        // reflection.
        fails(GSSException.BAD_MIC, () -> verifyMIC(k, true, mic));
    }

    /** A sealed Wrap token of RFC 4121 with the right rotation count RRC 28 is read too. */
    @Test
    void rotatedCfxToken() throws Exception {
        EncryptionKey k = key(18);
        byte[] t = wrap(k, true, 3, true);
        byte[] r = t.clone();
        // Byte 7 holds the low byte of the rotation count; the header is the first 16 bytes and is
        // never moved.
        r[7] = 28;
        // The loop rotates the body right by 28: body offset 0 lands at 28, and the last 28 body
        // bytes wrap to the front.
        for (int i = 16; i < t.length; i++)
            r[16 + (i - 16 + 28) % (t.length - 16)] = t[i];
        // The acceptor undoes the rotation and recovers sequence number 3 and the payload.
        assertEquals(3, unwrap(k, false, r, true));
    }

    /** Sealed Wrap and MIC tokens made by MIT krb5 1.20.1 with these session keys. */
    @Test
    void mitTokens() throws Exception {
        byte[] msg = "interop message, 31 bytes long!".getBytes(StandardCharsets.US_ASCII);
        HexFormat hex = HexFormat.of();
        // Each row holds the etype, the session key in hex, the side that made the token, and the
        // token in hex.
        String[][] tokens = {
            { "18", "da6bb4832d79b7359519439c96169287657f4e49f80ea45930d7b02ffcf4d05c", "acc",
              "050407ff0000000000000000083d1aa6a0cdc37d4f7bb2ee742a827ee045ab6c2c490d496249d8ab58a9"
              + "3308557690c1ac97d72604b04db6676b6a47d67d84084cd2020d123ddf6eea24d309e38c213821a11e"
              + "68e51ed6d5b0e536" },
            { "23", "ead896bf8dd2ee8d49595fffb5bac0c9", "init",
              "604b06092a864886f712010202020111001000ffffd56336e66443669254b38c65c98d627281aef2c1"
              + "afd76e196320bc75190ddc5812eefab9a13fb225d98718843e842d20d4ca0788c1bcd24b" },
            { "16", "9113029d0237e3b0e6f29115611a7a89bc7680baa8f4269b", "acc",
              "605706092a864886f712010202020104000200ffff09c4902dcf33b5d1e6b7936a3652404ebb343c1f"
              + "0d058bfebf6d1ce845cf9791bbab37a7fa18b43cb1127a4153166e627416a736df3baf56a977470b2f"
              + "068eebfc4eea07" } };
        // These are the expected sequence numbers, in the same order as the rows above.
        int[] seqs = { 138222246, 829601692, 647689670 };
        for (int i = 0; i < tokens.length; i++) {
            EncryptionKey k = new EncryptionKey(Integer.parseInt(tokens[i][0]),
                    hex.parseHex(tokens[i][1]));
            // Rows made by the acceptor are read in the initiator's role, and rows made by the
            // initiator in the acceptor's role.
            boolean initiator = tokens[i][2].equals("acc");
            byte[] t = hex.parseHex(tokens[i][3]);
            // Privacy starts false, so the check after the branch shows that the sealed flag was
            // read from each token.
            MessageProp prop = new MessageProp(0, false);
            if (cfx(k)) {
                IVData v = (IVData) IVData.parseFromBytes(2, null, t, 0, t.length, prop, 0,
                        initiator, k).nextToken();
                assertArrayEquals(msg, v.getPayload());
                assertEquals(seqs[i], v.getSeqNum());
            } else {
                TOUData v = (TOUData) TOUData.parseFromBytes(2, t, 0, t.length, prop, 0,
                        initiator, k).nextToken();
                assertArrayEquals(msg, v.getChecksum());
                assertEquals(seqs[i], v.getSeqNum());
            }
            assertEquals(true, prop.getPrivacy());
        }
        EncryptionKey k = new EncryptionKey(17, hex.parseHex("f73487f2d4e50831e94f2d52f1d5ef4f"));
        byte[] mic = hex.parseHex("040404ffffffffff0000000028c38a71cea2f90dc7eac0a3733c3864");
        // The MIC is read with no MessageProp and no flags; verify throws if the checksum does not
        // match msg, and getChecksum is then compared with the expected int.
        CfxMicToken t = (CfxMicToken) CfxMicToken.parseFromBytes(2, mic, 0, mic.length, null, 0,
                false, k, null).nextToken();
        t.verify(msg, 0, msg.length);
        assertEquals(683903601, t.getChecksum());
    }
}
