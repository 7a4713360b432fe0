/*
 * Runs Kinit against the test KDC and checks the caches it writes: a password read at the prompt
 * or given as an argument, a key from a keytab with a version 4 cache read field by field, and
 * argument lists that KinitArguments refuses. Each test writes its cache into a temporary
 * directory, and the configuration is reset after every test.
 */
package com.ibm.security.krb5.internal.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.TestKdc;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.ccache.CredentialsCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KinitTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void kdc() throws Exception {
        TestKdc.start();
        Config.refresh();  // other tests read other configurations
    }

    @AfterEach
    void reset() throws Exception {
        System.clearProperty("KRB5CCNAME");  // Kinit sets it
        // The keytab test points the property at its own file; start() sets it back to the KDC's
        // file and refresh reloads it.
        TestKdc.start();
        Config.refresh();
    }

    private static Credentials tgt(String cache) {
        return CredentialsCache.load(cache).getTgt().toCredentials();
    }

    // The password at the prompt (piped); forwardable and renewable asked for.
    @Test
    void passwordAtPrompt() throws Exception {
        String cache = dir.resolve("cc").toString();
        // The real streams are kept so the finally block can restore them even if Kinit throws.
        InputStream stdin = System.in;
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // This line is read as the password when Kinit prompts.
        System.setIn(new ByteArrayInputStream((TestKdc.PASSWORD + "\n").getBytes()));
        System.setOut(new PrintStream(out, true));
        try {
            new Kinit(new String[] { "-f", "-r", "-c", cache, TestKdc.USER });
        } finally {
            System.setIn(stdin);
            System.setOut(stdout);
        }
        assertTrue(out.toString().startsWith("Password for " + TestKdc.USER + ":"), out.toString());
        Credentials tgt = tgt(cache);
        assertEquals(TestKdc.USER, tgt.getClient().toString());
        assertTrue(tgt.isForwardable() && tgt.isRenewable());
    }

    // The password on the command line: a wrong one ends in the KDC's error, a right one in a cache.
    @Test
    void passwordOnCommandLine() throws Exception {
        String cache = dir.resolve("cc").toString();
        PrintStream stderr = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        try {
            // main reports the error on stderr instead of throwing, so the test reads it there.
            Kinit.main(new String[] { "-c", cache, TestKdc.USER, "wrong" });
        } finally {
            System.setErr(stderr);
        }
        assertTrue(err.toString().matches("KrbException: .* \\(error code \\d+\\)\\s*"), err.toString());
        // A failed request leaves no cache file behind.
        assertFalse(new File(cache).exists());
        // The FILE: prefix names the same path as the bare name.
        Kinit.main(new String[] { "-c", "FILE:" + cache, TestKdc.USER, TestKdc.PASSWORD });
        assertEquals("krbtgt/EXAMPLE.COM@EXAMPLE.COM", tgt(cache).getServer().toString());
    }

    // -k -t with no default keytab; ccache_type = 4: the file, byte by byte, in MIT's version 4 format.
    @Test
    void keytabToVersion4Cache() throws Exception {
        Path conf = dir.resolve("krb5.conf");
        // Copies the KDC's krb5.conf and adds two libdefaults: version 4 caches, and a default
        // keytab that does not exist, so the keys can come only from -t.
        Files.writeString(conf, Files.readString(TestKdc.krb5Conf().toPath()).replace("[libdefaults]",
                "[libdefaults]\n    ccache_type = 4\n    default_keytab_name = FILE:" + dir.resolve("none")));
        System.setProperty("java.security.krb5.conf", conf.toString());
        // Reloads so Kinit sees the edited file.
        Config.refresh();
        String cache = dir.resolve("cc").toString();
        new Kinit(new String[] { "-k", "-t", TestKdc.keytab().getPath(), "-c", cache, TestKdc.SERVICE });
        Credentials tgt = tgt(cache);
        try (DataInputStream in = new DataInputStream(new FileInputStream(cache))) {
            assertEquals(0x0504, in.readShort());
            // The version 4 header: its length, then one tag with its length; the tag's eight
            // bytes follow.
            assertArrayEquals(new short[] { 12, 1, 8 }, new short[] { in.readShort(), in.readShort(), in.readShort() });
            assertEquals(0, in.readLong());  // KDC time offset
            for (int i = 0; i < 2; i++) {  // default principal, then the client
                assertEquals(1, in.readInt());  // KRB_NT_PRINCIPAL
                // The int is the component count, and str reads the realm and then the two
                // components.
                assertEquals("2 EXAMPLE.COM host localhost", in.readInt() + str(in, 3));
            }
            assertEquals(2, in.readInt());  // KRB_NT_SRV_INST
            assertEquals("2 EXAMPLE.COM krbtgt EXAMPLE.COM", in.readInt() + str(in, 3));
            // Version 4 writes the key's etype only once.
            assertEquals(tgt.getSessionKey().getEType(), in.readShort());
            assertArrayEquals(tgt.getSessionKey().getBytes(), bytes(in));
            // Times are stored as seconds, so the milliseconds are divided by 1000.
            assertEquals(tgt.getAuthTime().getTime() / 1000, in.readInt());
            // A missing start time is written as zero.
            assertEquals(tgt.getStartTime() == null ? 0 : tgt.getStartTime().getTime() / 1000, in.readInt());
            assertEquals(tgt.getEndTime().getTime() / 1000, in.readInt());
            assertEquals(0, in.readInt());  // renew till
            assertEquals(0, in.readByte());  // is_skey
            assertEquals(0x00600000, in.readInt());  // INITIAL, PRE-AUTHENT
            // Two zero counts are read together as one long.
            assertEquals(0L, in.readLong());  // no addresses, no authorization data
            assertArrayEquals(tgt.getEncoded(), bytes(in));
            assertEquals(0, in.readInt());  // no second ticket
            // End of file: the cache holds this single credential.
            assertEquals(-1, in.read());
        }
    }

    /**
     * Reads n length-prefixed strings, each with a leading space, decoded with the platform
     * charset.
     */
    private static String str(DataInputStream in, int n) throws Exception {
        String s = "";
        for (int i = 0; i < n; i++) {
            s += " " + new String(bytes(in));
        }
        return s;
    }

    private static byte[] bytes(DataInputStream in) throws Exception {
        // A 32-bit length, then exactly that many bytes; readFully throws if the file ends first.
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }

    @Test
    void refusedArguments() {
        for (String[] bad : new String[][] { { "-x" }, { "-c" }, { "-t", "-k" }, { "p", "pw", "extra" } }) {
            // An unknown option, -c with no value, -t followed by -k, and three positional
            // arguments.
            assertThrows(KrbException.class, () -> new KinitArguments(bad));
        }
    }
}
