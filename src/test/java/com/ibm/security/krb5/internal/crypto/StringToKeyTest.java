/*
 * Checks string-to-key against fixed expected keys: NFold on its own, then EncryptionKey built
 * from a password and salt for several etypes, with s2kparams where the etype uses them.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.ibm.security.krb5.EncryptionKey;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

/** Published vectors: RFC 3961 appendix A, RFC 3962 appendix B, RFC 4757 (MD4 of UTF-16LE). */
class StringToKeyTest {

    /**
     * The salt shared by every etype, passed as a plain string; each etype decides how it enters
     * the key.
     */
    private static final String SALT = "ATHENA.MIT.EDUraeburn";

    private static byte[] hex(String s) {
        // HexFormat throws on an odd length or a non-hex character.
        return HexFormat.of().parseHex(s);
    }

    @Test
    void nFoldVectorsOfRfc3961() {
        String[][] vectors = {
            { "012345", "be072631276b1955" },                           // input shorter than the output
            { "Rough Consensus, and Running Code", "bb6ed30870b7f0e0" }, // input longer than the output
        };
        for (String[] v : vectors) {
            byte[] out = hex(v[1]);
            // The fold length comes from the expected output, so each vector sets its own size;
            // the input text is the failure message.
            assertArrayEquals(out, new NFold(v[0].getBytes(StandardCharsets.US_ASCII)).fold(out.length), v[0]);
        }
    }

    @Test
    void stringToKeyByEtype() throws Exception {
        // AES: the iteration count as s2kparams (1200 = 0x4b0)
        byte[] s2kparams = { 0, 0, 4, (byte) 0xb0 };
        assertArrayEquals(hex("4c01cd46d632d01e6dbe230a01ed642a"),
            EncryptionKey.stringToKey("password".toCharArray(), SALT, s2kparams, 17).getBytes());
        assertArrayEquals(hex("55a6ac740ad17b4846941051e1e8b0a7548d93b0ab30a8bc3ff16280382b8c2a"),
            EncryptionKey.stringToKey("password".toCharArray(), SALT, s2kparams, 18).getBytes());
        // Without s2kparams, the constructor derives the key from the password and salt alone.
        assertArrayEquals(hex("cbf6bd5355a3868d"), new EncryptionKey("password", SALT, 3).getBytes());
        assertArrayEquals(hex("850bb51358548cd05e86768c313e3bfef7511937dcf72c3e"),
            new EncryptionKey("password", SALT, 16).getBytes());
        assertArrayEquals(hex("88323d4fbf6258dd0f1e22eb939a2da0"), new EncryptionKey("password", SALT, 23).getBytes());
    }
}
