/*
 * Tests the GSS token header: a tag, an encoded length and the mechanism OID placed in front of a
 * mechanism token. The header is built from an OID and inner bytes, then parsed back from a stream
 * or an array. Malformed headers must be reported as DEFECTIVE_TOKEN.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;

/** RFC 2743 section 3.1 token framing. */
class TokenHeaderTest {

    private static final Oid KRB5 = GSSManagerImpl.MECH_TYPE_KRB5;
    /**
     * 11 bytes in all, so they fill offsets 4 to 14, right after the 4 bytes of tag and long-form
     * length.
     */
    private static final byte[] KRB5_DER = { 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86,
            (byte) 0xf7, 0x12, 0x01, 0x02, 0x02 };

    @Test
    void framesAndParsesBack() throws Exception {
        byte[] inner = new byte[300];
        Arrays.fill(inner, (byte) 7);
        byte[] token = new TokenHeader(KRB5, inner).asn1Encode();
        // 0x60, long-form length 311 (OID TLV + inner token), the OID, the inner token
        assertArrayEquals(new byte[] { 0x60, (byte) 0x82, 0x01, 0x37 }, Arrays.copyOf(token, 4));
        assertArrayEquals(KRB5_DER, Arrays.copyOfRange(token, 4, 15));
        // The 4 header bytes plus the 311 they announce make 315. getEncodedLength must predict
        // that total without encoding.
        assertEquals(4 + 311, token.length);
        assertEquals(token.length, new TokenHeader(KRB5, inner).getEncodedLength());

        ByteArrayInputStream in = new ByteArrayInputStream(token);
        // Parsing from a stream consumes only the header, which leaves the stream at the first
        // inner byte.
        TokenHeader h = new TokenHeader(in);
        assertEquals(KRB5, h.getMechanism());
        assertEquals(300, h.getMechTokenLen());
        assertArrayEquals(inner, in.readAllBytes());

        byte[] shortToken = new TokenHeader(KRB5, new byte[] { 1, 2, 3 }).asn1Encode();
        // With 3 inner bytes the body is 11 + 3 = 14 bytes. That is under 128, so the short form
        // puts the length in the single byte at offset 1.
        assertEquals(0x0e, shortToken[1]);
        assertArrayEquals(new byte[] { 1, 2, 3 }, new TokenHeader(shortToken, true).getMechToken());
    }

    @Test
    void rejectsBadHeaders() throws Exception {
        byte[] token = new TokenHeader(KRB5, new byte[] { 1, 2, 3 }).asn1Encode();
        byte[] badTag = token.clone();
        badTag[0] = 0x61;
        byte[] badOid = token.clone();
        // In the short form the OID tag sits at offset 2, so replacing it breaks the mechanism
        // field. The truncated copy holds one byte fewer than its length byte announces.
        badOid[2] = 0x04;
        byte[] truncated = Arrays.copyOf(token, token.length - 1);
        for (byte[] bad : new byte[][] { badTag, badOid, truncated }) {
            GSSException e = assertThrows(GSSException.class, () -> new TokenHeader(bad, true));
            assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());
        }
    }
}
