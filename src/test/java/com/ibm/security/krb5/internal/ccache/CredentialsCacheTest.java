/*
 * Tests the credentials cache with a real TGT from the test KDC: every file format version is
 * written with CCacheOutputStream and read back through CredentialsCache, and adding a TGT to a
 * loaded cache is checked to replace the older TGTs and save only to the file that cache came
 * from.
 */
package com.ibm.security.krb5.internal.ccache;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.TestKdc;
import com.ibm.security.krb5.internal.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CredentialsCacheTest {

    /**
     * Gets a TGT for USER by an AS exchange with the password; the tests rely on each call getting
     * its own session key.
     */
    private static Credential tgt() throws Exception {
        TestKdc.start();
        // start() sets the property, but Config keeps what it loaded earlier, so it must be
        // reloaded to reach this KDC.
        Config.refresh();
        KrbAsReqBuilder b = new KrbAsReqBuilder(new PrincipalName(TestKdc.USER), TestKdc.PASSWORD.toCharArray());
        KDCOptions options = new KDCOptions();
        options.set(1, true);
        options.set(8, true);
        b.setOptions(options);
        return b.action().getCCreds();
    }

    // Versions 1 and 2 (machine byte order, version 1 without name types), 3 (etype twice), 4 (header):
    // a TGT written in each reads back whole.
    @Test
    void everyVersionRoundTrips() throws Exception {
        Credential c = tgt();
        Credentials sent = c.toCredentials();
        // 0x0501 through 0x0504 are versions 1 to 4.
        for (int version = 0x0501; version <= 0x0504; version++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            CCacheOutputStream out = new CCacheOutputStream(bytes, version);
            // The header carries the default principal, which getPrincipal returns after reading.
            out.writeHeader(c.cname);
            out.writeCredential(c);
            out.close();
            CredentialsCache cache = CredentialsCache.fromStream(null, new ByteArrayInputStream(bytes.toByteArray()));
            assertEquals(version, cache.version);
            assertEquals(TestKdc.USER, cache.getPrincipal().toString());
            Credentials read = cache.getTgt().toCredentials();
            assertEquals(sent.getClient(), read.getClient());
            assertEquals(sent.getServer(), read.getServer());
            assertEquals(sent.getSessionKey(), read.getSessionKey());
            // The ticket is compared as encoded bytes, since the client only stores and returns
            // it.
            assertArrayEquals(sent.getEncoded(), read.getEncoded());
            assertArrayEquals(sent.getFlags(), read.getFlags());
            assertEquals(sent.getAuthTime(), read.getAuthTime());
            assertEquals(sent.getEndTime(), read.getEndTime());
            assertEquals(sent.getRenewTill(), read.getRenewTill());
        }
    }

    // As kinit adds a TGT: it takes the place of every older TGT in the cache, and the cache
    // is saved to its own file, though another cache was loaded after it.
    @Test
    void newTgtReplacesOlderOnesInItsOwnFile(@TempDir Path dir) throws Exception {
        Credential old = tgt();
        // Two exchanges, so the new TGT's session key differs from the old one's and shows which
        // TGT survived.
        Credential c = tgt();
        Path a = dir.resolve("a");
        Path b = dir.resolve("b");
        for (Path p : new Path[] { a, b }) {
            try (CCacheOutputStream out = new CCacheOutputStream(new FileOutputStream(p.toFile()), 0x0503)) {
                out.writeHeader(c.cname);
                out.writeCredential(old);
                // File a gets two copies of the old TGT, so the replacement must drop both, not
                // just one.
                if (p == a)
                    out.writeCredential(old);
            }
        }
        // Kept to prove that saving the first cache leaves this file untouched.
        byte[] bBefore = Files.readAllBytes(b);
        PrincipalName user = new PrincipalName(TestKdc.USER);
        CredentialsCache cache = CredentialsCache.load(user, a.toString());
        // Loaded after a and discarded; save must still write to a's path, not to the last file
        // loaded.
        CredentialsCache.load(user, b.toString());
        cache.addCredential(c);
        cache.save();

        Credential[] saved = CredentialsCache.load(user, a.toString()).getCredentials();
        assertEquals(1, saved.length);
        assertEquals(c.toCredentials().getSessionKey(), saved[0].toCredentials().getSessionKey());
        assertArrayEquals(bBefore, Files.readAllBytes(b));
    }
}
