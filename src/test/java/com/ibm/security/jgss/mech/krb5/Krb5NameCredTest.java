/*
 * Checks Kerberos names and credentials made through GSSManagerImpl against the test KDC. Names
 * cover canonical and exported forms and the host-based rules. Credentials cover where initiator
 * and acceptor credentials come from: a Subject, a credential cache, a keytab, or a JAAS login.
 * Several tests change JVM-wide state: the krb5.conf path, useSubjectCredsOnly, KRB5CCNAME, the
 * JAAS Configuration and the provider list. Each test undoes its own JAAS or provider change in
 * finally, and reset restores the rest after every test.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.auth.module.Krb5LoginModule;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.IBMJGSSProvider;
import com.ibm.security.krb5.TestKdc;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.tools.Kinit;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.Security;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Kerberos names and credentials through GSSManagerImpl, against the test KDC. */
class Krb5NameCredTest {

    static final Oid KRB5 = GSSManagerImpl.MECH_TYPE_KRB5;
    /**
     * The JAAS property that decides whether credentials may come only from the current Subject.
     */
    static final String SUBJECT_ONLY = "javax.security.auth.useSubjectCredsOnly";

    @TempDir
    Path dir;

    @BeforeAll
    static void kdc() throws Exception {
        TestKdc.start();
        Config.refresh();
    }

    @AfterEach
    void reset() throws Exception {
        // Clearing both properties and rerunning the KDC setup with Config.refresh undoes the
        // conf, credential and cache settings a test made.
        System.clearProperty(SUBJECT_ONLY);
        System.clearProperty("KRB5CCNAME");
        TestKdc.start();
        Config.refresh();
    }

    /**
     * Returns the major code of the GSSException the executable must throw. Any other outcome
     * fails the test.
     */
    private static int major(org.junit.jupiter.api.function.Executable e) {
        return assertThrows(GSSException.class, e).getMajor();
    }

    // Mechanisms and name types; user and host-based names canonicalized, exported, imported.
    @Test
    void names() throws Exception {
        // The provider is added only for this test so that getMechs lists its mechanisms. The
        // finally block removes it.
        Security.addProvider(new IBMJGSSProvider());
        try {
            GSSManager m = new GSSManagerImpl();
            assertTrue(Arrays.asList(m.getMechs()).containsAll(List.of(KRB5, GSSManagerImpl.MECH_TYPE_SPNEGO)));
            assertTrue(Arrays.asList(m.getNamesForMech(KRB5)).containsAll(List.of(GSSName.NT_USER_NAME,
                    GSSName.NT_HOSTBASED_SERVICE, new Oid("1.2.840.113554.1.2.2.1"))));
            assertTrue(Arrays.asList(m.getNamesForMech(GSSManagerImpl.MECH_TYPE_SPNEGO))
                    .contains(GSSName.NT_HOSTBASED_SERVICE));
            // Canonicalizing the bare user name adds the default realm.
            GSSName alice = m.createName("alice", GSSName.NT_USER_NAME).canonicalize(KRB5);
            assertEquals("alice@EXAMPLE.COM", alice.toString());
            // With a null name type the realm is read from the string itself, and the result
            // equals the canonical name.
            assertEquals(alice, m.createName("alice@EXAMPLE.COM", null));
            // Giving SPNEGO as the mechanism still yields a name equal to the Kerberos one.
            assertEquals(m.createName("alice@EXAMPLE.COM", GSSName.NT_USER_NAME, GSSManagerImpl.MECH_TYPE_SPNEGO), alice);
            GSSName host = m.createName("host@localhost", GSSName.NT_HOSTBASED_SERVICE).canonicalize(KRB5);
            assertEquals("host/localhost@EXAMPLE.COM", host.toString());
            for (GSSName n : new GSSName[] { alice, host }) {
                // Exporting and then importing as NT_EXPORT_NAME must give an equal name, with the
                // same string and a non-null name type.
                GSSName back = m.createName(n.export(), GSSName.NT_EXPORT_NAME);
                assertEquals(n, back);
                assertEquals(n.toString(), back.toString());
                assertNotNull(back.getStringNameType());
            }
            // An OID that is not a known name type is refused with BAD_NAMETYPE, not BAD_NAME.
            assertEquals(GSSException.BAD_NAMETYPE, major(() -> m.createName("alice", new Oid("1.2.3.4.5"))));
        } finally {
            Security.removeProvider("IBMJGSSProvider");
        }
    }

    // RFC 2743 3.2 / RFC 1964 2.1.3: 04 01, OID length and DER OID, 4-byte name length, name.
    @Test
    void exportFormat() throws Exception {
        byte[] name = "alice@EXAMPLE.COM".getBytes();
        ByteArrayOutputStream want = new ByteArrayOutputStream();
        want.write(new byte[] { 4, 1, 0, 11, 6, 9, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x12,
                1, 2, 2, 0, 0, 0, (byte) name.length });
        want.write(name);
        GSSManager m = new GSSManagerImpl();
        assertArrayEquals(want.toByteArray(), m.createName("alice", GSSName.NT_USER_NAME).export());
        assertEquals("alice@EXAMPLE.COM", m.createName(want.toByteArray(), GSSName.NT_EXPORT_NAME).toString());
    }

    // Host-based names: separator rules, lower-cased host, realm from [domain_realm] ".domain".
    @Test
    void hostBasedNames() throws Exception {
        Path conf = dir.resolve("krb5.conf");
        // The temporary conf takes effect through the system property and Config.refresh. reset
        // restores the test KDC's conf afterwards.
        Files.writeString(conf, "[libdefaults]\n default_realm = EXAMPLE.COM\n dns_lookup_realm = false\n"
                + "[domain_realm]\n .example.org = ORG.EXAMPLE\n");
        System.setProperty("java.security.krb5.conf", conf.toString());
        Config.refresh();
        GSSManager m = new GSSManagerImpl();
        assertEquals("HTTP/www.example.org@ORG.EXAMPLE",
                m.createName("HTTP@WWW.Example.ORG", GSSName.NT_HOSTBASED_SERVICE).toString());
        // host.example.net matches no [domain_realm] entry, so default_realm applies.
        assertEquals("HTTP/host.example.net@EXAMPLE.COM",
                m.createName("HTTP@host.example.net", GSSName.NT_HOSTBASED_SERVICE).toString());
        // An empty service, an empty host and a second separator each fail with BAD_NAME.
        for (String bad : new String[] { "@host", "svc@", "a@b@c" })
            assertEquals(GSSException.BAD_NAME, major(() -> m.createName(bad, GSSName.NT_HOSTBASED_SERVICE)));
    }

    // With useSubjectCredsOnly=false, the initiator's TGT from kinit's ccache, the acceptor's
    // keys from the default keytab; with the default (true), neither without a Subject.
    @Test
    void credentialsFromCacheAndKeytab() throws Exception {
        // Before the property is set, and with no Subject in force, neither call finds
        // credentials, so both give NO_CRED.
        Kinit.main(new String[] { "-c", dir.resolve("cc").toString(), TestKdc.USER, TestKdc.PASSWORD });
        GSSManager m = new GSSManagerImpl();
        assertEquals(GSSException.NO_CRED, major(() -> m.createCredential(GSSCredential.INITIATE_ONLY)));
        assertEquals(GSSException.NO_CRED, major(() -> m.createCredential(null,
                GSSCredential.DEFAULT_LIFETIME, KRB5, GSSCredential.ACCEPT_ONLY)));
        System.setProperty(SUBJECT_ONLY, "false");
        // With the property false and no Subject, the credential comes out named as the test user,
        // with initiator lifetime left.
        GSSCredential init = m.createCredential(m.createName("user", GSSName.NT_USER_NAME),
                GSSCredential.DEFAULT_LIFETIME, KRB5, GSSCredential.INITIATE_ONLY);
        assertEquals(TestKdc.USER, init.getName().toString());
        assertTrue(init.getRemainingInitLifetime(KRB5) > 0);
        // A null name takes the principal found in the default keytab, here the service. Its
        // accept lifetime is reported as INDEFINITE_LIFETIME.
        GSSCredential accept = m.createCredential(null, GSSCredential.DEFAULT_LIFETIME, KRB5,
                GSSCredential.ACCEPT_ONLY);
        assertEquals(TestKdc.SERVICE, accept.getName().toString());
        assertEquals(GSSCredential.INDEFINITE_LIFETIME, accept.getRemainingAcceptLifetime(KRB5));
    }

    // The initiator's TGT from the Subject of a Krb5LoginModule login; with useSubjectCredsOnly=false
    // and no ccache, a new one through the JAAS entry com.ibm.security.jgss.initiate.
    @Test
    void initiatorFromLogin() throws Exception {
        // These are the options for the fallback login: the service principal from its keytab,
        // with credsType both. Only JAAS entry names ending in .initiate get them. The user login
        // gets empty options and answers through the callbacks.
        Map<String, String> keytab = Map.of("principal", TestKdc.SERVICE, "useKeytab", TestKdc.keytab().getPath(),
                "credsType", "both");
        // The JVM-wide Configuration is saved so the finally block can put it back.
        Configuration jaas = Configuration.getConfiguration();
        Configuration.setConfiguration(new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] { new AppConfigurationEntry(Krb5LoginModule.class.getName(),
                        LoginModuleControlFlag.REQUIRED, name.endsWith(".initiate") ? keytab : Map.of()) };
            }
        });
        try {
            LoginContext lc = new LoginContext("user", callbacks -> {
                for (Callback cb : callbacks) {
                    if (cb instanceof NameCallback)
                        ((NameCallback) cb).setName(TestKdc.USER);
                    else if (cb instanceof PasswordCallback)
                        ((PasswordCallback) cb).setPassword(TestKdc.PASSWORD.toCharArray());
                }
            });
            lc.login();
            GSSManager m = new GSSManagerImpl();
            // Inside doAs the TGT comes from the login's Subject, so the credential carries the
            // user's name.
            GSSCredential c = Subject.doAs(lc.getSubject(),
                    (PrivilegedExceptionAction<GSSCredential>) () -> m.createCredential(GSSCredential.INITIATE_ONLY));
            assertEquals(TestKdc.USER, c.getName().toString());
            assertTrue(c.getRemainingInitLifetime(KRB5) > 0);
            System.setProperty(SUBJECT_ONLY, "false");
            // KRB5CCNAME points at a file that is never created, so no cache is found and the
            // .initiate login runs instead. That yields the service principal rather than the
            // user.
            System.setProperty("KRB5CCNAME", dir.resolve("none").toString());
            assertEquals(TestKdc.SERVICE, m.createCredential(GSSCredential.INITIATE_ONLY).getName().toString());
        } finally {
            Configuration.setConfiguration(jaas);
        }
    }

    // The acceptor's keys from a KeyTab in the Subject, only for the principal it is bound to.
    @Test
    void acceptorFromSubjectKeyTab() throws Exception {
        GSSManager m = new GSSManagerImpl();
        GSSName service = m.createName("host@localhost", GSSName.NT_HOSTBASED_SERVICE);
        Subject s = new Subject();
        // The KeyTab is bound to the service principal, so the acceptor credential for
        // host@localhost uses its keys.
        s.getPrivateCredentials().add(KeyTab.getInstance(new KerberosPrincipal(TestKdc.SERVICE),
                TestKdc.keytab()));
        PrivilegedExceptionAction<GSSCredential> accept = () -> m.createCredential(service,
                GSSCredential.DEFAULT_LIFETIME, KRB5, GSSCredential.ACCEPT_ONLY);
        assertEquals(TestKdc.SERVICE, Subject.doAs(s, accept).getName().toString());
        s.getPrivateCredentials().clear();
        // Same keytab file, but now bound to another principal, so no keys match the service name
        // and the result is NO_CRED. Unwrapping PrivilegedActionException lets major see the
        // GSSException.
        s.getPrivateCredentials().add(KeyTab.getInstance(new KerberosPrincipal("other@EXAMPLE.COM"),
                TestKdc.keytab()));
        assertEquals(GSSException.NO_CRED, major(() -> {
            try {
                Subject.doAs(s, accept);
            } catch (PrivilegedActionException e) {
                throw e.getException();
            }
        }));
    }

    // INITIATE_AND_ACCEPT: the TGT and the service keys of its name, from the JAAS accept login's
    // Subject, with useSubjectCredsOnly true and false (a ccache of another principal set).
    @Test
    void initiateAndAccept() throws Exception {
        // The cache holds the user's TGT. The assertions below show that the service's own
        // credentials are used instead.
        Kinit.main(new String[] { "-c", dir.resolve("cc").toString(), TestKdc.USER, TestKdc.PASSWORD });
        Configuration jaas = Configuration.getConfiguration();
        Configuration.setConfiguration(new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] { new AppConfigurationEntry(Krb5LoginModule.class.getName(),
                        LoginModuleControlFlag.REQUIRED, Map.of("principal", TestKdc.SERVICE,
                                "useKeytab", TestKdc.keytab().getPath(), "credsType", "both")) };
            }
        });
        try {
            // Every entry name gets the service keytab options with credsType both, so this
            // login's Subject holds both a TGT and keys for the service.
            LoginContext lc = new LoginContext("com.ibm.security.jgss.accept", callbacks -> { });
            lc.login();
            Subject host = lc.getSubject();
            GSSManager m = new GSSManagerImpl();
            GSSName svc = m.createName("host@localhost", GSSName.NT_HOSTBASED_SERVICE);
            for (String subjectOnly : new String[] { "true", "false" }) {
                System.setProperty(SUBJECT_ONLY, subjectOnly);
                GSSCredential both = Subject.doAs(host, (PrivilegedExceptionAction<GSSCredential>) () ->
                        m.createCredential(svc, 0, KRB5, GSSCredential.INITIATE_AND_ACCEPT));
                // With a null credential, the initiator under the service's Subject uses that
                // Subject's TGT and targets its own service name.
                GSSContext ini = Subject.doAs(host, (PrivilegedExceptionAction<GSSContext>) () ->
                        m.createContext(svc, KRB5, null, 0));
                byte[] t = Subject.doAs(host, (PrivilegedExceptionAction<byte[]>) () ->
                        ini.initSecContext(new byte[0], 0, 0));
                // The acceptor context is created outside any Subject, because the combined
                // credential already carries the keys.
                GSSContext acc = m.createContext(both);
                acc.acceptSecContext(t, 0, t.length);
                assertTrue(acc.isEstablished(), subjectOnly);

                // Initiating with the combined credential outside a Subject uses its TGT. The
                // acceptor then reports the service as the source, not the user from the cache,
                // under both property values.
                GSSContext ini2 = m.createContext(svc, KRB5, both, 0);
                byte[] t2 = ini2.initSecContext(new byte[0], 0, 0);
                GSSCredential accept = Subject.doAs(host, (PrivilegedExceptionAction<GSSCredential>) () ->
                        m.createCredential(svc, 0, KRB5, GSSCredential.ACCEPT_ONLY));
                GSSContext acc2 = m.createContext(accept);
                acc2.acceptSecContext(t2, 0, t2.length);
                assertTrue(acc2.isEstablished(), subjectOnly);
                assertEquals(TestKdc.SERVICE, acc2.getSrcName().toString());
            }
        } finally {
            Configuration.setConfiguration(jaas);
        }
    }
}
