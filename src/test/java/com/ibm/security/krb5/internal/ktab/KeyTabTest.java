/*
 * Tests the keytab file format: KeyTab writes one entry and the file's bytes are compared in full,
 * then StreamKeyTab reads a hand-built stream with a hole and a closing zero size.
 */
package com.ibm.security.krb5.internal.ktab;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.KerberosTime;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyTabTest {

    @TempDir
    Path dir;

    /**
     * Builds a service-host name in EX.COM; the checked constructor is wrapped so it can be used
     * inside expressions.
     */
    private static PrincipalName name(String... parts) {
        try {
            return new PrincipalName(parts, PrincipalName.KRB_NT_SRV_HST, new Realm("EX.COM"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static KeyTabEntry entry(PrincipalName p, int kvno, int etype) {
        // The time is whole seconds expressed in milliseconds, so it survives the file, which
        // keeps seconds.
        return new KeyTabEntry(p, new KerberosTime(0x5f000000L * 1000), kvno,
                               new EncryptionKey(new byte[] {1, 2}, etype, kvno));
    }

    @Test
    void fileLayout() throws Exception {
        String file = dir.resolve("k").toString();
        KeyTab tab = KeyTab.getInstance(file);
        // Kvno 300 does not fit in one byte, so the entry must also carry the 32-bit kvno.
        tab.addEntry(entry(name("h", "x"), 300, 17));
        tab.save();
        String entry = "0002" + "0006" + "45582e434f4d" + "000168" + "000178" + "00000003" + "5f000000"
                       + "2c" + "0011" + "00020102" + "0000012c";
        // The file is exactly the version header followed by one size-prefixed entry.
        assertEquals("0502" + "00000023" + entry, HexFormat.of().formatHex(Files.readAllBytes(Path.of(file))));

        // a hole before the entry is skipped; the 32-bit kvno overrides the 8-bit one; size 0 ends
        byte[] hole = HexFormat.of().parseHex("0502" + "fffffffc" + "00000000" + "00000023" + entry + "00000000ff");
        KeyTabEntry[] read = new StreamKeyTab(new ByteArrayInputStream(hole)).getEntries();
        assertEquals(1, read.length);
        assertEquals(name("h", "x"), read[0].getService());
        assertEquals(300, read[0].getKeyVersion());
        assertEquals(0x5f000000L * 1000, read[0].getTimeStamp().getTime());
        assertArrayEquals(new byte[] {1, 2}, read[0].getKey().getBytes());
    }
}
