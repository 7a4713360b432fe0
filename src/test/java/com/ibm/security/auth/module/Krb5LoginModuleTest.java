/*
 * Tests the Krb5LoginModule through real LoginContexts against a TestKdc that is started once for
 * the class. context builds a Configuration of REQUIRED modules from alternating class names and
 * option maps. Handler supplies the user's name and a password and counts the password prompts,
 * while Helper seeds the shared state or breaks the commit phase. Each test logs in and then
 * checks the Subject's principals and private credentials, and some also check the logout or abort
 * that follows. Tests that change krb5.conf or KRB5CCNAME restore them in finally blocks.
 */
package com.ibm.security.auth.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.krb5.TestKdc;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.tools.Kinit;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.KeyTab;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Krb5LoginModuleTest {

    /**
     * These are module class names in the form a LoginContext configuration needs.
     */
    static final String KRB5 = Krb5LoginModule.class.getName();
    static final String HELPER = Helper.class.getName();
    /**
     * This is the expected server name of a TGT, krbtgt/REALM@REALM.
     */
    static final String TGT = "krbtgt/" + TestKdc.REALM + "@" + TestKdc.REALM;

    /** Answers the name and password callbacks (counting the password ones), refuses the rest. */
    static class Handler implements CallbackHandler {
        final String password;
        /**
         * The tests assert this count to prove whether a module prompted for a password.
         */
        int passwordAsked;

        Handler(String password) {
            this.password = password;
        }

        public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
            for (Callback cb : callbacks) {
                if (cb instanceof NameCallback) {
                    ((NameCallback) cb).setName(TestKdc.USER);
                } else if (cb instanceof PasswordCallback) {
                    passwordAsked++;
                    ((PasswordCallback) cb).setPassword(password.toCharArray());
                } else {
                    // It throws at the first other callback, so any callbacks after it in the
                    // array are left unanswered.
                    throw new UnsupportedCallbackException(cb);
                }
            }
        }
    }

    /** Puts its options "name"/"password" into the shared state; its commit fails with "failCommit". */
    public static class Helper implements LoginModule {
        private Map<String, ?> options;

        @SuppressWarnings("unchecked")
        public void initialize(Subject s, CallbackHandler h, Map<String, ?> shared, Map<String, ?> options) {
            this.options = options;
            // These are the standard JAAS shared-state keys for name and password, which the tests
            // expect useFirstPass and tryFirstPass to read. Without a password option nothing is
            // shared, so Helper can also serve only to fail commit.
            if (options.containsKey("password")) {
                ((Map<String, Object>) shared).put("javax.security.auth.login.name", options.get("name"));
                ((Map<String, Object>) shared).put("javax.security.auth.login.password",
                        ((String) options.get("password")).toCharArray());
            }
        }

        /**
         * login always succeeds, so only commit can make Helper fail.
         */
        public boolean login() {
            return true;
        }

        public boolean commit() throws LoginException {
            if (options.containsKey("failCommit")) {
                throw new LoginException("commit refused");
            }
            return true;
        }

        public boolean abort() {
            return true;
        }

        public boolean logout() {
            return true;
        }
    }

    @TempDir
    File tmp;

    /**
     * This is also called again from a finally block, after a test has pointed the Kerberos
     * configuration elsewhere.
     */
    @BeforeAll
    static void kdc() throws Exception {
        TestKdc.start();
        Config.refresh();
    }

    /** A LoginContext over the modules given as class name, option map, class name, option map, ... */
    static LoginContext context(Subject subject, CallbackHandler handler, Object... modules) throws LoginException {
        // An odd trailing argument is dropped by the integer division; for example, five arguments
        // give two entries.
        AppConfigurationEntry[] entries = new AppConfigurationEntry[modules.length / 2];
        for (int i = 0; i < entries.length; i++) {
            @SuppressWarnings("unchecked")
            Map<String, ?> options = (Map<String, ?>) modules[2 * i + 1];
            // Every module is REQUIRED, so any single failure fails the whole login, yet all the
            // modules still run.
            entries[i] = new AppConfigurationEntry((String) modules[2 * i], LoginModuleControlFlag.REQUIRED, options);
        }
        // The same entries come back for any application name, so "test" only labels the context.
        return new LoginContext("test", subject, handler, new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return entries;
            }
        });
    }

    static KerberosTicket ticket(Subject s) {
        // Takes whichever ticket the set iterates first, which is sound only where the Subject
        // holds a single ticket.
        return s.getPrivateCredentials(KerberosTicket.class).iterator().next();
    }

    @Test
    void passwordLoginPutsPrincipalAndTgtAndLogoutTakesThemOut() throws Exception {
        Subject s = new Subject();
        // With no options, the module takes the name and password from the Handler and asks the
        // KDC for a TGT.
        LoginContext lc = context(s, new Handler(TestKdc.PASSWORD), KRB5, Map.of());
        lc.login();
        assertEquals(Set.of(new KerberosPrincipal(TestKdc.USER)), s.getPrincipals());
        KerberosTicket tgt = ticket(s);
        assertEquals(TGT, tgt.getServer().getName());
        assertEquals(TestKdc.USER, tgt.getClient().getName());
        // No forwardable option was given, so the TGT must not carry that flag.
        assertFalse(tgt.isForwardable());
        lc.logout();
        assertTrue(s.getPrincipals().isEmpty());
        assertTrue(s.getPrivateCredentials().isEmpty());
        // Logout must destroy the ticket as well as remove it from the Subject.
        assertTrue(tgt.isDestroyed());
    }

    @Test
    void ticketOptionsShowInTheFlags() throws Exception {
        Subject s = new Subject();
        context(s, new Handler(TestKdc.PASSWORD), KRB5, Map.of("forwardable", "true", "renewable", "yes")).login();
        assertTrue(ticket(s).isForwardable());
        assertTrue(ticket(s).isRenewable());
    }

    @Test
    void logoutOfAReadOnlySubjectDestroysTheTicket() throws Exception {
        Subject s = new Subject();
        LoginContext lc = context(s, new Handler(TestKdc.PASSWORD), KRB5, Map.of());
        lc.login();
        KerberosTicket tgt = ticket(s);
        // With the Subject read-only, the test checks only that the ticket itself is destroyed.
        s.setReadOnly();
        lc.logout();
        assertTrue(tgt.isDestroyed());
    }

    @Test
    void wrongPasswordFailsAndAbortAfterCommitEmptiesTheSubject() throws Exception {
        Subject s = new Subject();
        // A wrong password must leave no principal behind in the Subject.
        assertThrows(LoginException.class, () -> context(s, new Handler("wrong"), KRB5, Map.of()).login());
        assertTrue(s.getPrincipals().isEmpty());
        // the module commits, the next one refuses: the module aborts and takes its part out again
        assertThrows(LoginException.class, () -> context(s, new Handler(TestKdc.PASSWORD),
                KRB5, Map.of(), HELPER, Map.of("failCommit", "")).login());
        assertTrue(s.getPrincipals().isEmpty());
        assertTrue(s.getPrivateCredentials().isEmpty());
    }

    @Test
    void acceptorTakesTheKeytabWithoutAnyKdc() throws Exception {
        // a krb5.conf whose KDC does not answer: the login must not need one
        File conf = new File(tmp, "krb5.conf");
        // Port 1 gives a KDC address where nothing is expected to answer, so any KDC contact would
        // fail the login.
        Files.writeString(conf.toPath(), Files.readString(TestKdc.krb5Conf().toPath())
                .replace("localhost:" + TestKdc.port(), "localhost:1"));
        System.setProperty("java.security.krb5.conf", conf.getPath());
        Subject s = new Subject();
        try {
            // The handler is null, so an acceptor login from a keytab must never prompt.
            context(s, null, KRB5, Map.of("credsType", "acceptor", "principal", TestKdc.SERVICE,
                    "useKeytab", TestKdc.keytab().getPath(), "refreshKrb5Config", "true")).login();
        } finally {
            kdc();
        }
        assertEquals(Set.of(new KerberosPrincipal(TestKdc.SERVICE)), s.getPrincipals());
        KeyTab kt = s.getPrivateCredentials(KeyTab.class).iterator().next();
        assertTrue(kt.getKeys(new KerberosPrincipal(TestKdc.SERVICE)).length > 0);
        // An acceptor gets a KeyTab credential but no ticket.
        assertTrue(s.getPrivateCredentials(KerberosTicket.class).isEmpty());
    }

    @Test
    void bothGetsServiceKeysAndTgtFromTheKeytab() throws Exception {
        Subject s = new Subject();
        context(s, null, KRB5, Map.of("credsType", "both", "principal", TestKdc.SERVICE,
                "useKeytab", TestKdc.keytab().getPath())).login();
        // A keytab login with credsType both, and with no handler, yields a TGT whose client is
        // the service itself, plus the service's KerberosKeys.
        assertEquals(TestKdc.SERVICE, ticket(s).getClient().getName());
        assertEquals(TGT, ticket(s).getServer().getName());
        assertFalse(s.getPrivateCredentials(KerberosKey.class).isEmpty());
    }

    @Test
    void ccacheOptionsTakeTheTgtKinitStored() throws Exception {
        File cache = new File(tmp, "cc");
        // Kinit with -c stores a TGT in a file cache inside the temporary directory.
        new Kinit(new String[] {"-c", cache.getPath(), TestKdc.USER, TestKdc.PASSWORD});
        // This handler's password would fail, and its count is checked below, so the two cache
        // logins must take the stored ticket without prompting.
        Handler h = new Handler("never asked");
        Subject s1 = new Subject();
        // useCcache is given a file: URL here.
        context(s1, h, KRB5, Map.of("useCcache", cache.toURI().toString())).login();
        assertEquals(TGT, ticket(s1).getServer().getName());
        // The default cache is pointed at the same file through the KRB5CCNAME system property,
        // which the finally block clears again.
        System.setProperty("KRB5CCNAME", "FILE:" + cache.getPath());
        Subject s2 = new Subject();
        try {
            context(s2, h, KRB5, Map.of("useDefaultCcache", "true", "principal", TestKdc.USER)).login();
        } finally {
            System.clearProperty("KRB5CCNAME");
        }
        // Both logins must yield an equal ticket, namely the one Kinit stored.
        assertEquals(ticket(s1), ticket(s2));
        assertEquals(0, h.passwordAsked);
        // both: the TGT from the cache, the keys from the password asked for
        Handler h3 = new Handler(TestKdc.PASSWORD);
        Subject s3 = new Subject();
        context(s3, h3, KRB5, Map.of("credsType", "both", "useCcache", cache.toURI().toString(),
                "principal", TestKdc.USER)).login();
        assertEquals(ticket(s1), ticket(s3));
        assertFalse(s3.getPrivateCredentials(KerberosKey.class).isEmpty());
        // Only the keys need the password, so there is exactly one prompt.
        assertEquals(1, h3.passwordAsked);
    }

    @Test
    void conflictingOptionsAreRejected() {
        String kt = TestKdc.keytab().getPath();
        // Each map must fail the login without the password ever being asked for, which shows that
        // these options are rejected before any prompting.
        for (Map<String, String> options : new Map[] {
            Map.of("useKeytab", kt),                                              // initiator
            Map.of("credsType", "acceptor", "useDefaultCcache", "true"),
            Map.of("credsType", "acceptor", "useKeytab", kt, "forwardable", "true"),
            Map.of("credsType", "acceptor", "useKeytab", kt, "useDefaultKeytab", "true"),
            Map.of("useDefaultCcache", "true", "useCcache", "file:/nonexistent"),
            Map.of("useDefaultCcache", "true", "renewable", "true"),
            Map.of("credsType", "acceptor", "useKeytab", kt, "useFirstPass", "true"),
            Map.of("renewTGT", "true"),
            Map.of("credsType", "server"),
            Map.of("noSuchOption", "true"),
        }) {
            Handler h = new Handler(TestKdc.PASSWORD);
            // The map's text serves as the assertion message, so a failure names the option set.
            assertThrows(LoginException.class, () -> context(new Subject(), h, KRB5, options).login(),
                         options.toString());
            assertEquals(0, h.passwordAsked, options.toString());
        }
    }

    @Test
    void useFirstPassFailsWithoutPrompting() {
        Handler h = new Handler(TestKdc.PASSWORD);
        // Helper shares a wrong password, and useFirstPass must fail with it instead of falling
        // back to the Handler.
        assertThrows(LoginException.class, () -> context(new Subject(), h,
                HELPER, Map.of("name", TestKdc.USER, "password", "wrong"),
                KRB5, Map.of("useFirstPass", "true")).login());
        assertEquals(0, h.passwordAsked);
    }

    @Test
    void tryFirstPassPromptsAfterAWrongSharedPasswordAndSharesWhatItAsked() throws Exception {
        Handler h = new Handler(TestKdc.PASSWORD);
        Subject s = new Subject();
        // tryFirstPass tries the shared wrong password first, then prompts once and logs in with
        // the right one.
        context(s, h, HELPER, Map.of("name", TestKdc.USER, "password", "wrong"),
                KRB5, Map.of("tryFirstPass", "true")).login();
        assertEquals(1, h.passwordAsked);
        assertEquals(TestKdc.USER, ticket(s).getClient().getName());
        // nothing shared yet: the first module asks, the second takes name and password from it
        Handler h2 = new Handler(TestKdc.PASSWORD);
        Subject s2 = new Subject();
        context(s2, h2, KRB5, Map.of("tryFirstPass", "true"), KRB5, Map.of("useFirstPass", "true")).login();
        assertEquals(1, h2.passwordAsked);
        // Each module instance adds its own ticket to the Subject, so the set holds two.
        assertEquals(2, s2.getPrivateCredentials(KerberosTicket.class).size());
    }
}
