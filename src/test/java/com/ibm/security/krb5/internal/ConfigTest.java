/*
 * Tests Config against krb5.conf files written into a temporary directory: load points
 * java.security.krb5.conf at the file and refreshes, and each test's change is undone afterwards.
 * Also covers the default realm in PrincipalName and realm paths from Realm.
 */
package com.ibm.security.krb5.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

    @TempDir
    File dir;

    /**
     * Read when JUnit creates the instance, before each test, so it holds the setting in force
     * before the test changes it.
     */
    private final String saved = System.getProperty("java.security.krb5.conf");

    @AfterEach
    void restore() throws KrbException {
        if (saved == null) {
            System.clearProperty("java.security.krb5.conf");
        } else {
            System.setProperty("java.security.krb5.conf", saved);
        }
        // Reloads so the cached Config matches the restored property and later tests do not see
        // this test's file.
        Config.refresh();
    }

    private Config load(String text) throws Exception {
        File f = new File(dir, "krb5.conf");
        Files.writeString(f.toPath(), text);
        System.setProperty("java.security.krb5.conf", f.getPath());
        // Without refresh, getInstance would go on returning what was loaded before.
        Config.refresh();
        return Config.getInstance();
    }

    @Test
    void readsSectionsSubsectionsAndPaths() throws Exception {
        Config c = load("# comment\n[libdefaults]\n  default_realm = A.EXAMPLE.COM\n  clockskew = 120\n"
            + "  noaddresses = false\n\n[realms]\n A.EXAMPLE.COM = {\n  kdc = localhost:8888\n"
            + "  kdc = localhost:8889\n }\n[domain_realm]\n .b.example.com = B.EXAMPLE.COM\n"
            + "[capaths]\n A.EXAMPLE.COM = {\n  C.ORG = B.EXAMPLE.COM\n  C.ORG = D.ORG\n  X.ORG = .\n }\n");
        assertEquals("A.EXAMPLE.COM", c.getDefaultRealm());
        assertEquals(120, c.getDefaultIntValue("clockskew", "libdefaults"));
        // An absent key gives Integer.MIN_VALUE rather than an exception.
        assertEquals(Integer.MIN_VALUE, c.getDefaultIntValue("kdc_timeout", "libdefaults"));
        assertTrue(c.useAddresses());
        assertArrayEquals(new String[] {"localhost:8888", "localhost:8889"}, c.getKDCList("A.EXAMPLE.COM"));
        // The lookup ignores case and matches the host by its domain suffix.
        assertEquals("B.EXAMPLE.COM", c.getDefault("Host.B.Example.com", "domain_realm"));
        // a name with no realm gets the default realm
        PrincipalName p = new PrincipalName("user");
        assertEquals("user@A.EXAMPLE.COM", p.toString());
        assertTrue(p.isRealmDeduced());
        // [capaths], then the realm hierarchy
        assertArrayEquals(new String[] {"A.EXAMPLE.COM", "B.EXAMPLE.COM", "D.ORG"},
                          Realm.getRealmsList("A.EXAMPLE.COM", "C.ORG"));
        // The value . means a direct path, so only the client realm is returned.
        assertArrayEquals(new String[] {"A.EXAMPLE.COM"}, Realm.getRealmsList("A.EXAMPLE.COM", "X.ORG"));
        // With no capaths entry the path climbs from X.A.COM up to COM, then goes down to B.COM,
        // stopping short of the target.
        assertArrayEquals(new String[] {"X.A.COM", "A.COM", "COM", "B.COM"},
                          Realm.getRealmsList("X.A.COM", "Y.B.COM"));
    }

    @Test
    void missingFileAndBadLine() throws Exception {
        System.setProperty("java.security.krb5.conf", new File(dir, "none.conf").getPath());
        Config.refresh();
        Config c = Config.getInstance();
        // A missing file is not an error: it yields an empty configuration with built-in defaults.
        assertNull(c.getDefaultRealm());
        assertFalse(c.useAddresses());
        assertEquals(300, KerberosTime.getDefaultSkew());

        KrbException e = assertThrows(KrbException.class,
            () -> load("[libdefaults]\n default_realm = A.COM\n this is not a relation\n"));
        assertTrue(e.getMessage().contains("line 3"), e.getMessage());
    }
}
