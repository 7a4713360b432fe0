/*
 * Encodes and parses RFC 4178 negotiation tokens against fixed DER bytes, splicing the krb5 OID's
 * DER into the expected hex. Each encoder is first checked byte for byte. Its output, or a
 * received token, is then parsed back through TokenHeader, DerValue and the token classes. The
 * flag test ties the index order of SPNEGOContext's flag array to the RFC bit positions, in both
 * encoding and decoding. The last test runs a stub credential through SPNEGOContext: an acceptor
 * that shares no mechanism answers with a reject token, and the initiator fails on it.
 */
package com.ibm.security.jgss.mech.spnego;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.util.BitArray;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayInputStream;
import java.security.Provider;
import java.util.HexFormat;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;

/** RFC 4178 negotiation tokens, and an acceptor that shares no mechanism with its peer. */
class SPNEGOTokenTest {

    private static final Oid KRB5 = GSSManagerImpl.MECH_TYPE_KRB5;
    /**
     * This must equal MechTypeList's encoding of KRB5, which the first assertion of negTokenInit
     * confirms.
     */
    private static final String KRB5_DER = "06092a864886f712010202";

    /**
     * Spaces are dropped, so the expected bytes can be grouped one DER element per chunk.
     */
    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s.replace(" ", ""));
    }

    /**
     * This wraps an encoded sequence in the choice tag for n: 0 for a NegTokenInit, as checked by
     * its tag number below, and 1 for a NegTokenResp.
     */
    private static byte[] choice(int n, byte[] seq) throws Exception {
        return new DerValue(InitNegToken.tag(n), seq).toByteArray();
    }

    @Test
    void negTokenInit() throws Exception {
        // as SPNEGOContext sends it: [0] { [0] {krb5}, [1] mutual+integ, [2] mechToken }
        boolean[] flags = new boolean[7];
        // In SPNEGOContext's order, indices 3 and 4 are integ and mutual.
        flags[3] = true;
        flags[4] = true;
        byte[] sent = choice(0, new InitNegToken(new MechTypeList(new Oid[] { KRB5 }),
                new ContextFlags(flags), hex("010203"), null).encode());
        assertArrayEquals(hex("a01e 301c a00d 300b" + KRB5_DER + "a104 03020142 a205 0403010203"), sent);

        // a client's first token: RFC 2743 header, [0] { [0] {MS krb5, krb5, NTLM},
        // [2] framed Kerberos token }
        String mechList = "3022 06092a864882f712010202" + KRB5_DER + "060a2b0601040182370202 0a";
        byte[] received = hex("6045 06062b0601050502 a03b 3039 a024" + mechList
                + "a211 040f 600d" + KRB5_DER + "0100");
        // The outer framing names SPNEGO, not Kerberos.
        TokenHeader header = new TokenHeader(received, true);
        assertEquals(GSSManagerImpl.MECH_TYPE_SPNEGO, header.getMechanism());
        DerValue ber = new DerValue(header.getMechToken());
        // The low five bits of the tag give the choice number, and 0 selects NegTokenInit.
        assertEquals(0, ber.getTag() & 0x1F);
        InitNegToken init = new InitNegToken(ber.getData());
        Oid[] mechs = init.getMechTypeList().getMechTypes();
        assertArrayEquals(new Oid[] { new Oid("1.2.840.48018.1.2.2"), KRB5,
                new Oid("1.3.6.1.4.1.311.2.2.10") }, mechs);
        // mechListMIC covers these very bytes
        assertArrayEquals(hex(mechList), new MechTypeList(mechs).encode());
        // The mechanism token inside is framed again, and stripping that framing yields the
        // Kerberos bytes.
        assertArrayEquals(hex("0100"), new TokenHeader(init.getMechToken(), true).getMechToken());
        // Fields absent from the token come back as null, not empty.
        assertNull(init.getContextFlags());
        assertNull(init.getMechListMIC());
    }

    @Test
    void negTokenResp() throws Exception {
        byte[] response = hex("600d" + KRB5_DER + "0200");
        // The arguments are, in order, negResult, supported mechanism, response token and
        // mechListMIC, and encoding writes them in that order.
        byte[] sent = choice(1, new TargNegToken(0, KRB5, response, hex("0a0b")).encode());
        assertArrayEquals(hex("a12d 302b a0030a0100 a10b" + KRB5_DER + "a211 040f 600d" + KRB5_DER
                + "0200 a304 04020a0b"), sent);
        TargNegToken resp = new TargNegToken(new DerValue(sent).getData());
        assertEquals(0, resp.getNegResult());
        assertEquals(KRB5, resp.getSupportedMech());
        assertArrayEquals(response, resp.getResponseToken());
        assertArrayEquals(hex("0a0b"), resp.getMechListMIC());

        // A reject carries only negResult 2; the accessors for the other three fields return null.
        TargNegToken reject = new TargNegToken(new DerValue(hex("a107 3005 a0030a0102")).getData());
        assertEquals(2, reject.getNegResult());
        assertNull(reject.getSupportedMech());
        assertNull(reject.getResponseToken());
        assertNull(reject.getMechListMIC());
    }

    @Test
    void contextFlagBits() throws Exception {
        // SPNEGOContext's order: anonymity, conf, deleg, integ, mutual, replay, sequence;
        // RFC 4178: delegFlag 0, mutualFlag 1, replayFlag 2, sequenceFlag 3, anonFlag 4,
        // confFlag 5, integFlag 6
        int[] rfcBit = { 4, 5, 0, 6, 1, 2, 3 };
        // Each pass sets one flag; for example, i = 1 (conf) maps to RFC bit 5, so the bit string
        // is 6 bits long with only bit 5 set.
        for (int i = 0; i < 7; i++) {
            boolean[] flags = new boolean[7];
            flags[i] = true;
            DerValue der = new DerValue(new ContextFlags(flags).encode());
            BitArray bits = der.getUnalignedBitString();
            // Trailing zero bits are dropped, so the length is always one past the highest set
            // bit.
            assertEquals(rfcBit[i] + 1, bits.length());
            for (int b = 0; b < bits.length(); b++)
                assertEquals(b == rfcBit[i], bits.get(b));
            // Decoding from the full DER maps the bit back to the same array index and to no
            // other.
            ContextFlags back = new ContextFlags(new DerValue(der.toByteArray()));
            for (int j = 0; j < 7; j++)
                assertEquals(j == i, back.isSet(j));
        }
        // The two extremes pin the trimmed encoding: no flag set, and all seven flags set.
        assertArrayEquals(hex("030100"), new ContextFlags(new boolean[7]).encode());
        boolean[] all = { true, true, true, true, true, true, true };
        assertArrayEquals(hex("030201fe"), new ContextFlags(all).encode());
        // a peer's full-octet form: mutualFlag only
        assertEquals(true, new ContextFlags(new DerValue(hex("03020040"))).isSet(4));
    }

    /** An initiate-and-accept credential element of some mechanism. */
    private static final GSSCredentialSpi CRED = new GSSCredentialSpi() {
        // This stub serves both roles for KRB5, has no provider and never disposes of anything.
        public Provider getProvider() { return null; }
        public Oid getMechanism() { return KRB5; }
        public GSSNameSpi getName() { return new SPNEGOName("host@localhost", GSSName.NT_HOSTBASED_SERVICE); }
        public int getInitLifetime() { return GSSCredential.INDEFINITE_LIFETIME; }
        public int getAcceptLifetime() { return GSSCredential.INDEFINITE_LIFETIME; }
        public boolean isInitiatorCredential() { return true; }
        public boolean isAcceptorCredential() { return true; }
        public void dispose() { }
    };

    @Test
    void unknownMechanismRejected() throws Exception {
        // The acceptor may negotiate only KRB5.
        SPNEGOContext acceptor = new SPNEGOContext(CRED);
        acceptor.setNegMechs(new Oid[] { KRB5 }, null);
        // The initiator's token offers one unknown mechanism, with no flags and no mechListMIC.
        byte[] init = choice(0, new InitNegToken(new MechTypeList(new Oid[] { new Oid("1.2.3.4") }),
                null, hex("010203"), null).encode());
        byte[] reject = acceptor.acceptSecContext(new ByteArrayInputStream(init), init.length);
        // The reply is the same reject-only token that negTokenResp parses to negResult 2.
        assertArrayEquals(hex("a107 3005 a0030a0102"), reject);
        assertFalse(acceptor.isEstablished());

        SPNEGOContext initiator = new SPNEGOContext(CRED.getName(), CRED, 0);
        GSSException e = assertThrows(GSSException.class,
                () -> initiator.initSecContext(new ByteArrayInputStream(reject), reject.length));
        // An initiator that receives this reject fails with FAILURE rather than getting an
        // established context.
        assertEquals(GSSException.FAILURE, e.getMajor());
    }
}
