/*
 * Runs complete Kerberos GSS exchanges between a user logged in with a password and a service
 * logged in with its keytab, against the test KDC. It then checks per-message protection, context
 * inquiries, channel bindings, delegation, piecewise stream reading and replay reporting. Every
 * GSS call that needs credentials runs inside Subject.doAs for the side it belongs to, which is
 * where the mechanism finds the TGT or the service keys. Pair holds the two contexts and drives
 * the token exchange. protect checks wrap, unwrap and MIC in one direction, so each test calls it
 * both ways.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.jgss.ExtendedGSSContext;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.InquireType;
import com.ibm.security.krb5.TestKdc;
import com.ibm.security.krb5.internal.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.Key;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Kerberos contexts between a user logged in with a password and the service host/localhost
 * logged in with its keytab, against the test KDC, through GSSManagerImpl as callers use it.
 */
public class Krb5ContextTest {

    static final Oid KRB5 = GSSManagerImpl.MECH_TYPE_KRB5;
    /**
     * Set once in kdc(), after the KDC start and Config.refresh. Tests that need the JDK's manager
     * pass it to Pair explicitly.
     */
    static GSSManagerImpl MANAGER;

    @BeforeAll
    static void kdc() throws Exception {
        TestKdc.start();
        Config.refresh();
        MANAGER = new GSSManagerImpl();
    }

    /**
     * The one-argument form always uses this library's login module.
     */
    public static Subject login(boolean user) throws Exception {
        return login(user, false);
    }

    /**
     * Logs in with Krb5LoginModule (or the JDK's one): the user with its password, else the
     * service with its keytab.
     */
    static Subject login(boolean user, boolean jdk) throws Exception {
        // The two modules take different options for the same job. For an accept-only service, the
        // JDK module gets useKeyTab, keyTab, storeKey and isInitiator=false, while this library's
        // module gets credsType=acceptor and useKeytab with the keytab path. The user gets
        // forwardable tickets, which delegation needs, and gets its password through the callback
        // handler.
        Map<String, String> opts = new HashMap<>();
        opts.put("principal", user ? TestKdc.USER : TestKdc.SERVICE);
        if (user) {
            opts.put("forwardable", "true");
        } else if (jdk) {
            opts.put("useKeyTab", "true");
            opts.put("keyTab", TestKdc.keytab().getPath());
            opts.put("storeKey", "true");
            opts.put("isInitiator", "false");
        } else {
            opts.put("credsType", "acceptor");
            opts.put("useKeytab", TestKdc.keytab().getPath());
        }
        if (jdk) {
            // The JDK module keeps its own Kerberos configuration apart from this library's
            // Config. This option makes it reread krb5.conf before logging in.
            opts.put("refreshKrb5Config", "true");
        }
        Configuration conf = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] { new AppConfigurationEntry(
                        jdk ? "com.sun.security.auth.module.Krb5LoginModule"
                                : "com.ibm.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, opts) };
            }
        };
        // The handler answers any name prompt with the user principal and any password prompt with
        // the user's password. Only the password login needs it.
        LoginContext lc = new LoginContext("test", null, callbacks -> {
            for (Callback c : callbacks) {
                if (c instanceof NameCallback) {
                    ((NameCallback) c).setName(TestKdc.USER);
                } else if (c instanceof PasswordCallback) {
                    ((PasswordCallback) c).setPassword(TestKdc.PASSWORD.toCharArray());
                }
            }
        }, conf);
        lc.login();
        return lc.getSubject();
    }

    /** The service's credential, from its Subject. */
    static GSSCredential acceptorCred(GSSManager m) throws GSSException {
        // The call must run inside the service's Subject for the keys to be found there, as Pair
        // and the tests do. The name host@localhost is the one the acceptor reports as the service
        // principal.
        return m.createCredential(m.createName("host@localhost",
                GSSName.NT_HOSTBASED_SERVICE), GSSCredential.DEFAULT_LIFETIME, KRB5,
                GSSCredential.ACCEPT_ONLY);
    }

    /**
     * Unwraps PrivilegedActionException so that callers and assertThrows see the GSSException or
     * other checked exception the action threw.
     */
    public static <T> T as(Subject s, PrivilegedExceptionAction<T> action) throws Exception {
        try {
            return Subject.doAs(s, action);
        } catch (PrivilegedActionException e) {
            throw e.getException();
        }
    }

    /** A pair of contexts: the user's initiator and the service's acceptor. */
    static final class Pair {
        final Subject user;
        final Subject service;
        GSSContext ini;
        GSSContext acc;

        Pair(Subject user, Subject service, boolean mutual) throws Exception {
            this(user, MANAGER, service, MANAGER, mutual);
        }

        Pair(Subject user, GSSManager im, Subject service, GSSManager am, boolean mutual)
                throws Exception {
            this.user = user;
            this.service = service;
            GSSName target = im.createName("host@localhost", GSSName.NT_HOSTBASED_SERVICE);
            // The initiator context is created under the user's Subject. Each request flag must be
            // set before the first initSecContext call, because the flags travel in the AP-REQ.
            ini = as(user, () -> im.createContext(target, KRB5, null,
                    GSSContext.DEFAULT_LIFETIME));
            ini.requestMutualAuth(mutual);
            ini.requestReplayDet(true);
            ini.requestSequenceDet(true);
            ini.requestConf(true);
            acc = as(service, () -> am.createContext(acceptorCred(am)));
        }

        /** Runs the exchange; gives the AP-REQ. */
        byte[] establish() throws Exception {
            // Without mutual auth the acceptor returns null and both sides are done after one
            // token. With it, the returned AP-REP must be fed back to the initiator to finish the
            // exchange.
            byte[] apReq = as(user, () -> ini.initSecContext(new byte[0], 0, 0));
            byte[] apRep = as(service, () -> acc.acceptSecContext(apReq, 0, apReq.length));
            if (apRep != null) {
                as(user, () -> ini.initSecContext(apRep, 0, apRep.length));
            }
            // The AP-REQ is returned so that a test can replay it against another acceptor.
            return apReq;
        }
    }

    /**
     * Logs in both sides anew, so each call gets a fresh user Subject with its own TGT and a fresh
     * service Subject.
     */
    static Pair establish(boolean mutual) throws Exception {
        Pair p = new Pair(login(true), login(false), mutual);
        p.establish();
        return p;
    }

    /** Wrap (sealed and not), MIC, both ways; then a tampered token fails. */
    public static void protect(GSSContext from, GSSContext to) throws Exception {
        byte[] msg = "a message of some 33 bytes length".getBytes();
        for (boolean conf : new boolean[] { true, false }) {
            // The receiving MessageProp starts with privacy false, so a true result can only come
            // from the token itself.
            MessageProp prop = new MessageProp(0, conf);
            byte[] token = from.wrap(msg, 0, msg.length, prop);
            MessageProp got = new MessageProp(0, false);
            assertArrayEquals(msg, to.unwrap(token, 0, token.length, got));
            assertEquals(conf, got.getPrivacy());
            // Tokens arrive here in the order they were made, so neither the unsequenced nor the
            // gap flag should be set.
            assertFalse(got.isUnseqToken() || got.isGapToken(), "conf " + conf);
        }
        byte[] mic = from.getMIC(msg, 0, msg.length, null);
        to.verifyMIC(mic, 0, mic.length, msg, 0, msg.length, new MessageProp(0, false));

        byte[] token = from.wrap(msg, 0, msg.length, new MessageProp(0, true));
        // Flipping the low bit of the last byte of a sealed token must make unwrap fail. This wrap
        // also uses up one of the sender's sequence numbers.
        token[token.length - 1] ^= 1;
        byte[] t = token;
        assertThrows(GSSException.class, () -> to.unwrap(t, 0, t.length, new MessageProp(0, false)));
        byte[] m2 = msg.clone();
        m2[0] ^= 1;
        // The MIC is computed over the original message but checked against a copy altered in its
        // first byte. That must give BAD_MIC, not some other major code.
        byte[] mic2 = from.getMIC(msg, 0, msg.length, null);
        GSSException e = assertThrows(GSSException.class,
                () -> to.verifyMIC(mic2, 0, mic2.length, m2, 0, m2.length, new MessageProp(0, false)));
        assertEquals(GSSException.BAD_MIC, e.getMajor());

        // getWrapSizeLimit gives the largest input whose sealed token still fits in 200 bytes.
        // Wrapping exactly that many bytes checks the bound from the output side.
        int limit = from.getWrapSizeLimit(0, true, 200);
        assertTrue(from.wrap(new byte[limit], 0, limit, new MessageProp(0, true)).length <= 200);
    }

    @Test
    void establishWithAndWithoutMutualAuthAndInquire() throws Exception {
        for (boolean mutual : new boolean[] { true, false }) {
            Pair p = establish(mutual);
            assertTrue(p.ini.isEstablished() && p.acc.isEstablished());
            assertEquals(mutual, p.ini.getMutualAuthState());
            assertEquals(TestKdc.USER, p.acc.getSrcName().toString());
            assertEquals(TestKdc.SERVICE, p.acc.getTargName().toString());
            assertEquals(KRB5, p.acc.getMech());

            ExtendedGSSContext ini = (ExtendedGSSContext) p.ini;
            ExtendedGSSContext acc = (ExtendedGSSContext) p.acc;
            // Equal key encodings on both sides show that the exchange agreed on one session key.
            Key ik = (Key) ini.inquireSecContext(InquireType.KRB5_GET_SESSION_KEY);
            Key ak = (Key) acc.inquireSecContext(InquireType.KRB5_GET_SESSION_KEY);
            assertArrayEquals(ik.getEncoded(), ak.getEncoded());
            assertEquals("aes256-cts-hmac-sha1-96", ak.getAlgorithm());
            // The context flags come back as a boolean array indexed by ticket flag bit. Both
            // sides must report the same array.
            boolean[] flags = (boolean[]) acc.inquireSecContext(InquireType.KRB5_GET_CONTEXT_FLAGS);
            assertArrayEquals(flags, (boolean[]) ini.inquireSecContext(
                    InquireType.KRB5_GET_CONTEXT_FLAGS));
            assertTrue(flags[10]);    // pre-authent
            // the service ticket's (the KDC may give it another auth time than the TGT's)
            KerberosTicket ticket = p.user.getPrivateCredentials(KerberosTicket.class).stream()
                    .filter(t -> !t.getServer().getName().startsWith("krbtgt/")).findFirst().get();
            String authTime = (String) acc.inquireSecContext(InquireType.KRB5_GET_AUTHTIME);
            assertEquals(authTime, ini.inquireSecContext(InquireType.KRB5_GET_AUTHTIME));
            // The auth time comes back as a UTC string in this pattern, so the ticket's Date is
            // formatted the same way before the two are compared.
            SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            assertEquals(utc.format(ticket.getAuthTime()), authTime);
            // The tickets in this setup carry no authorization data, and the inquiry then gives
            // null.
            assertNull(acc.inquireSecContext(InquireType.KRB5_GET_AUTHZ_DATA));

            // Both directions are checked, because initiator and acceptor tokens are made and
            // checked with separate sequence numbers.
            protect(p.ini, p.acc);
            protect(p.acc, p.ini);
            // the service ticket the initiator left in the Subject goes with the context
            assertEquals(2, p.user.getPrivateCredentials(KerberosTicket.class).size());
            // dispose runs under the user's Subject because it takes the service ticket out of
            // that Subject's private credentials. The count falls from 2 (the TGT and the service
            // ticket) to 1.
            as(p.user, () -> {
                p.ini.dispose();
                return null;
            });
            assertEquals(1, p.user.getPrivateCredentials(KerberosTicket.class).size());
        }
    }

    /** The session key type follows default_tgs_enctypes of krb5.conf. */
    @ParameterizedTest
    @CsvSource({ "aes128-cts-hmac-sha1-96, aes128-cts-hmac-sha1-96", "arcfour-hmac, rc4-hmac",
            "des3-cbc-sha1, des3-cbc-sha1" })
    void perMessageProtectionByEnctype(String etype, String keyType) throws Exception {
        // Makes a copy of the test KDC's krb5.conf under target with only default_tgs_enctypes
        // replaced, and points the system property at the copy. The second CSV column is the
        // algorithm name the key reports; for arcfour-hmac that is rc4-hmac.
        File conf = File.createTempFile("krb5", ".conf", new File("target"));
        Files.writeString(conf.toPath(), Files.readString(TestKdc.krb5Conf().toPath())
                .replaceAll("default_tgs_enctypes = .*", "default_tgs_enctypes = " + etype));
        System.setProperty("java.security.krb5.conf", conf.getPath());
        Config.refresh();
        try {
            Pair p = establish(true);
            Key k = (Key) ((ExtendedGSSContext) p.acc).inquireSecContext(
                    InquireType.KRB5_GET_SESSION_KEY);
            assertEquals(keyType, k.getAlgorithm());
            protect(p.ini, p.acc);
            protect(p.acc, p.ini);
        } finally {
            // Repeats the setup from kdc() before the temporary file is deleted.
            TestKdc.start();
            Config.refresh();
            conf.delete();
        }
    }

    /** The JDK's Kerberos mechanism is the standard peer, as initiator and as acceptor. */
    @Test
    void interoperatesWithTheJdkMechanism() throws Exception {
        // GSSManager.getInstance gives the JDK's own manager, whose Kerberos mechanism acts as the
        // peer. Each side logs in with the login module of its own mechanism.
        GSSManager jdk = GSSManager.getInstance();
        for (boolean ours : new boolean[] { true, false }) {
            for (boolean mutual : new boolean[] { true, false }) {
                // ours=true pairs this library's initiator with the JDK acceptor. ours=false pairs
                // the JDK initiator with this library's acceptor.
                Pair p = ours ? new Pair(login(true), MANAGER, login(false, true), jdk, mutual)
                        : new Pair(login(true, true), jdk, login(false), MANAGER, mutual);
                p.establish();
                assertTrue(p.ini.isEstablished() && p.acc.isEstablished());
                assertEquals(TestKdc.USER, p.acc.getSrcName().toString());
                protect(p.ini, p.acc);
                protect(p.acc, p.ini);
            }
        }
    }

    @Test
    void channelBindings() throws Exception {
        byte[] app = "tls-server-end-point:...".getBytes();
        InetAddress lo = InetAddress.getLoopbackAddress();
        Subject user = login(true);
        Subject service = login(false);
        Pair p = new Pair(user, service, true);
        // Both sides set the same loopback addresses and the same application data, so the context
        // establishes with mutual auth.
        p.ini.setChannelBinding(new ChannelBinding(lo, lo, app));
        p.acc.setChannelBinding(new ChannelBinding(lo, lo, app));
        p.establish();
        assertTrue(p.acc.isEstablished() && p.ini.isEstablished());

        for (boolean mutual : new boolean[] { true, false }) {
            // The earlier Subjects are reused, so new contexts can be made without logging in
            // again.
            Pair q = new Pair(user, service, mutual);
            // Only the application data differs between the two sides. establish must fail with
            // BAD_BINDINGS whether or not mutual auth was requested.
            q.ini.setChannelBinding(new ChannelBinding(app));
            q.acc.setChannelBinding(new ChannelBinding("other".getBytes()));
            GSSException e = assertThrows(GSSException.class, q::establish);
            assertEquals(GSSException.BAD_BINDINGS, e.getMajor());
        }
    }

    @Test
    void delegationGivesTheAcceptorAUsableTgt() throws Exception {
        Subject service = login(false);
        Pair p = new Pair(login(true), service, true);
        // Delegation must be requested before the first token is made. The user's TGT is
        // forwardable from login, so the AP-REQ can carry it.
        p.ini.requestCredDeleg(true);
        p.establish();
        // the forwarded TGT, stored with its own session key, is the Subject's TGT
        assertEquals(2, p.user.getPrivateCredentials(KerberosTicket.class).size());
        assertTrue(p.acc.getCredDelegState());
        // The delegated credential is named for the user, not for the service that received it.
        GSSCredential deleg = p.acc.getDelegCred();
        assertNotNull(deleg);
        assertEquals(TestKdc.USER, deleg.getName().toString());

        // the service uses it to reach a service as the user
        GSSName target = MANAGER.createName("host@localhost", GSSName.NT_HOSTBASED_SERVICE);
        // All four steps run under the service's Subject. The initiator uses the delegated
        // credential rather than one from that Subject, so the acceptor sees the user as the
        // source.
        GSSContext ini = as(service, () -> MANAGER.createContext(target, KRB5, deleg,
                GSSContext.DEFAULT_LIFETIME));
        GSSContext acc = as(service, () -> MANAGER.createContext(acceptorCred(MANAGER)));
        byte[] apReq = as(service, () -> ini.initSecContext(new byte[0], 0, 0));
        byte[] apRep = as(service, () -> acc.acceptSecContext(apReq, 0, apReq.length));
        as(service, () -> ini.initSecContext(apRep, 0, apRep.length));
        assertTrue(ini.isEstablished());
        assertEquals(TestKdc.USER, acc.getSrcName().toString());
    }

    /** A stream (as from a socket) that gives at most 3 bytes a read. */
    static InputStream pieces(byte[] b) {
        return new FilterInputStream(new ByteArrayInputStream(b)) {
            @Override
            public int read(byte[] buf, int off, int len) throws IOException {
                // Capping every bulk read at 3 bytes forces short reads, so the token readers must
                // loop until they have the whole token. The single-byte read is left unchanged.
                return super.read(buf, off, Math.min(len, 3));
            }
        };
    }

    @Test
    void tokensReadFromStreamsInPieces() throws Exception {
        Pair p = new Pair(login(true), login(false), true);
        // The first token is produced as a byte array. Only the acceptor's read of it and the
        // initiator's read of the AP-REP go through the piecewise streams.
        byte[] apReq = as(p.user, () -> p.ini.initSecContext(new byte[0], 0, 0));
        ByteArrayOutputStream apRep = new ByteArrayOutputStream();
        as(p.service, () -> {
            p.acc.acceptSecContext(pieces(apReq), apRep);
            return null;
        });
        // This call runs outside any Subject, and the context still completes from the AP-REP
        // alone.
        p.ini.initSecContext(pieces(apRep.toByteArray()), new ByteArrayOutputStream());
        assertTrue(p.ini.isEstablished() && p.acc.isEstablished());

        // 5000 zero bytes pass through wrap and unwrap as streams, so each token spans many 3-byte
        // reads.
        byte[] msg = new byte[5000];
        ByteArrayOutputStream token = new ByteArrayOutputStream();
        p.ini.wrap(pieces(msg), token, new MessageProp(0, true));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.acc.unwrap(pieces(token.toByteArray()), out, new MessageProp(0, false));
        assertArrayEquals(msg, out.toByteArray());
    }

    @Test
    void replayedApReqAndTokensAreReported() throws Exception {
        Pair p = establish(true);
        // the same AP-REQ to a second acceptor of the service: refused by the replay cache
        GSSContext again = as(p.service, () -> MANAGER.createContext(acceptorCred(MANAGER)));
        Pair q = new Pair(p.user, p.service, false);
        // q uses mutual=false, and its own acceptor accepts this AP-REQ first. Handing the same
        // token to again is the replay.
        byte[] apReq = q.establish();
        GSSException e = assertThrows(GSSException.class,
                () -> as(p.service, () -> again.acceptSecContext(apReq, 0, apReq.length)));
        // The refusal surfaces as a thrown GSSException with the UNSEQ_TOKEN major code.
        assertEquals(GSSException.UNSEQ_TOKEN, e.getMajor());

        // per-message tokens: a replayed one and one after a gap
        byte[] msg = { 1, 2, 3 };
        // If t1 carries sequence number n, the lost MIC takes n+1 and t3 takes n+2.
        byte[] t1 = p.ini.wrap(msg, 0, msg.length, new MessageProp(0, true));
        p.ini.getMIC(msg, 0, msg.length, null);    // lost on the way
        byte[] t3 = p.ini.wrap(msg, 0, msg.length, new MessageProp(0, true));
        MessageProp prop = new MessageProp(0, false);
        p.acc.unwrap(t1, 0, t1.length, prop);
        assertFalse(prop.isUnseqToken() || prop.isGapToken());
        prop = new MessageProp(0, false);
        // The replay of t1 is reported through the unsequenced flag in prop, not as an exception.
        p.acc.unwrap(t1, 0, t1.length, prop);
        assertTrue(prop.isUnseqToken());
        prop = new MessageProp(0, false);
        // t3 arrives right after n with n+1 missing, so it is flagged as a gap but still
        // unwrapped.
        p.acc.unwrap(t3, 0, t3.length, prop);
        assertTrue(prop.isGapToken());
    }
}
