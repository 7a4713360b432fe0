/*
 * Runs the ktab tool through Ktab.main with stdout captured, then opens the written keytab with
 * KeyTab to check it. The test adds keys to a new keytab and compares them with the KDC's own
 * keytab, adds two more key versions, lists them, deletes by etype, by kvno, then old and all, and
 * finally copies the KDC's keytab in.
 */
package com.ibm.security.krb5.internal.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.TestKdc;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.ktab.KeyTab;
import com.ibm.security.krb5.internal.ktab.KeyTabEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ktab as a user runs it (the paths of main that do not exit the JVM). */
class KtabTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void kdc() throws Exception {
        TestKdc.start();
        Config.refresh();
    }

    /**
     * Runs one command and returns what it printed; stdout is restored even if main throws.
     */
    private static String ktab(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            Ktab.main(args);
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    private static KeyTabEntry[] entries(File file) throws Exception {
        return KeyTab.getInstance(file).getEntries();
    }

    private static String kvnos(File file) throws Exception {
        // Encodes each entry as kvno times 100 plus etype, in file order; kvno 3 with etype 18
        // gives 318.
        return Arrays.toString(Arrays.stream(entries(file)).mapToInt(e -> e.getKeyVersion() * 100 + e.getKeyType())
                                     .toArray());
    }

    @Test
    void addListDeleteCopy() throws Exception {
        String tab = dir.resolve("new.keytab").toString();
        File file = new File(tab);
        // add to a new keytab: keys of the configured enctypes, kvno 1, equal to the KDC's keys
        ktab("-a", TestKdc.SERVICE, TestKdc.SERVICE_PASSWORD, "-k", "FILE:" + tab);
        // Four entries of kvno 1, one for each configured enctype.
        assertEquals("[118, 117, 116, 123]", kvnos(file));
        PrincipalName service = new PrincipalName(TestKdc.SERVICE);
        KeyTab kdcTab = KeyTab.getInstance(TestKdc.keytab());
        for (EncryptionKey key : KeyTab.getInstance(file).getAllKeys(service)) {
            // The KDC's keytab is at kvno 1, so each added key must equal the KDC key of the same
            // etype.
            EncryptionKey kdcKey = EncryptionKey.findKey(key.getEType(), 1, kdcTab.getAllKeys(service));
            assertArrayEquals(kdcKey.getBytes(), key.getBytes(), "etype " + key.getEType());
        }
        // add to the existing keytab: given kvno, then the next one
        ktab("-a", TestKdc.SERVICE, "pw3", "-n", "3", "-k", tab);
        // Without -n, the next number after the highest kvno is used, here 4.
        ktab("-a", TestKdc.SERVICE, "pw4", "-k", tab);
        // Three kvnos times four etypes.
        assertEquals(12, entries(file).length);
        String list = ktab("-l", "-e", "-t", "-k", tab);
        assertTrue(list.contains("Timestamp"), list);
        assertTrue(list.matches("(?s).*\n +4 [^\n]+ " + TestKdc.SERVICE + " \\(18:aes256-cts-hmac-sha1-96\\).*"), list);

        // Removes etype 23 from every kvno, leaving nine entries.
        ktab("-d", TestKdc.SERVICE, "-f", "-e", "23", "-k", tab);
        assertEquals("[118, 117, 116, 318, 317, 316, 418, 417, 416]", kvnos(file));
        // The trailing 3 removes only kvno 3.
        ktab("-d", TestKdc.SERVICE, "-f", "-k", tab, "3");
        assertEquals("[118, 117, 116, 418, 417, 416]", kvnos(file));
        // old keeps only the highest kvno.
        ktab("-d", TestKdc.SERVICE, "-f", "-k", tab, "old");
        assertEquals("[418, 417, 416]", kvnos(file));
        // all empties the keytab, which then lists as having no entries.
        ktab("-d", TestKdc.SERVICE, "-f", "-k", tab, "all");
        assertTrue(ktab("-l", "-k", tab).contains("No entries found"));

        // copy the KDC's keytab into it
        ktab("-m", TestKdc.keytab().getPath(), tab);
        assertEquals(kvnos(TestKdc.keytab()), kvnos(file));
    }
}
