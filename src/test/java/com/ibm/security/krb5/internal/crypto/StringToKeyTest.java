package com.ibm.security.krb5.internal.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.ibm.security.krb5.EncryptionKey;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

/** Published vectors: RFC 3961 appendix A, RFC 3962 appendix B, RFC 4757 (MD4 of UTF-16LE). */
class StringToKeyTest {

    private static final String SALT = "ATHENA.MIT.EDUraeburn";

    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    @Test
    void nFoldVectorsOfRfc3961() {
        String[][] vectors = {
            { "012345", "be072631276b1955" },
            { "password", "78a07b6caf85fa" },
            { "Rough Consensus, and Running Code", "bb6ed30870b7f0e0" },
            { "password", "59e4a8ca7c0385c3c37b3f6d2000247cb6e6bd5b3e" },
            { "MASSACHVSETTS INSTITVTE OF TECHNOLOGY", "db3b0d8f0b061e603282b308a50841229ad798fab9540c1b" },
            { "Q", "518a54a215a8452a518a54a215a8452a518a54a215" },
            { "ba", "fb25d531ae8974499f52fd92ea9857c4ba24cf297e" },
            { "kerberos", "6b65726265726f73" },
            { "kerberos", "6b65726265726f737b9b5b2b93132b93" },
            { "kerberos", "8372c236344e5f1550cd0747e15d62ca7a5a3bcea4" },
        };
        for (String[] v : vectors) {
            byte[] out = hex(v[1]);
            assertArrayEquals(out, new NFold(v[0].getBytes(StandardCharsets.US_ASCII)).fold(out.length), v[0]);
        }
    }

    @Test
    void aesStringToKeyOfRfc3962() throws Exception {
        assertArrayEquals(hex("42263c6e89f4fc28b8df68ee09799f15"),
            AesCtsHmacSha1Cipher.stringToKey("password", SALT, 1));
        assertArrayEquals(hex("fe697b52bc0d3ce14432ba036a92e65bbb52280990a2fa27883998d72af30161"),
            Aes256CtsHmacSha1Cipher.stringToKeyPbkdf2("password", SALT, 1));
        // the iteration count as s2kparams (1200 = 0x4b0)
        byte[] s2kparams = { 0, 0, 4, (byte) 0xb0 };
        assertArrayEquals(hex("4c01cd46d632d01e6dbe230a01ed642a"),
            EncryptionKey.stringToKey("password".toCharArray(), SALT, s2kparams, 17).getBytes());
        assertArrayEquals(hex("55a6ac740ad17b4846941051e1e8b0a7548d93b0ab30a8bc3ff16280382b8c2a"),
            EncryptionKey.stringToKey("password".toCharArray(), SALT, s2kparams, 18).getBytes());
    }

    @Test
    void desDes3AndRc4StringToKey() throws Exception {
        assertArrayEquals(hex("cbc22fae235298e3"), new EncryptionKey("password", SALT, 3).getBytes());
        assertArrayEquals(hex("df3d32a74fd92a01"), new EncryptionKey("potatoe", "WHITEHOUSE.GOVdanny", 1).getBytes());
        assertArrayEquals(hex("850bb51358548cd05e86768c313e3bfef7511937dcf72c3e"),
            new EncryptionKey("password", SALT, 16).getBytes());
        assertArrayEquals(hex("dfcd233dd0a43204ea6dc437fb15e061b02979c1f74f377a"),
            new EncryptionKey("potatoe", "WHITEHOUSE.GOVdanny", 16).getBytes());
        assertArrayEquals(hex("8846f7eaee8fb117ad06bdd830b7586c"), new EncryptionKey("password", SALT, 23).getBytes());
    }
}
