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

import org.junit.jupiter.api.Test;

class CredentialsCacheTest {

    // Versions 1 and 2 (machine byte order, version 1 without name types), 3 (etype twice), 4 (header):
    // a TGT written in each reads back whole.
    @Test
    void everyVersionRoundTrips() throws Exception {
        TestKdc.start();
        Config.refresh();
        KrbAsReqBuilder b = new KrbAsReqBuilder(new PrincipalName(TestKdc.USER), TestKdc.PASSWORD.toCharArray());
        KDCOptions options = new KDCOptions();
        options.set(1, true);
        options.set(8, true);
        b.setOptions(options);
        Credential c = b.action().getCCreds();
        Credentials sent = c.toCredentials();
        for (int version = 0x0501; version <= 0x0504; version++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            CCacheOutputStream out = new CCacheOutputStream(bytes, version);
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
            assertArrayEquals(sent.getEncoded(), read.getEncoded());
            assertArrayEquals(sent.getFlags(), read.getFlags());
            assertEquals(sent.getAuthTime(), read.getAuthTime());
            assertEquals(sent.getEndTime(), read.getEndTime());
            assertEquals(sent.getRenewTill(), read.getRenewTill());
        }
    }
}
