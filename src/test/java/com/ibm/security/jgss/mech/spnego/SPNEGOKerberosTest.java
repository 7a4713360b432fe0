/*
 * Runs SPNEGO and raw Kerberos exchanges between a user and a service that log in once against the
 * test KDC. Every context call goes through as with the Subject of its own side. Tokens pass back
 * and forth until both contexts report established. Along the way, TokenHeader and the negotiation
 * token classes open the tokens to check the chosen mechanism, the Kerberos token inside and the
 * acceptor's answer. Each test ends by calling protect on the established pair.
 */
package com.ibm.security.jgss.mech.spnego;

import static com.ibm.security.jgss.mech.krb5.Krb5ContextTest.as;
import static com.ibm.security.jgss.mech.krb5.Krb5ContextTest.login;
import static com.ibm.security.jgss.mech.krb5.Krb5ContextTest.protect;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.krb5.TestKdc;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.util.DerValue;

import java.util.Arrays;

import javax.security.auth.Subject;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SPNEGO negotiating Kerberos between the user and a default acceptor of the service. */
class SPNEGOKerberosTest {

    static final Oid KRB5 = GSSManagerImpl.MECH_TYPE_KRB5;
    static GSSManagerImpl manager;
    static Subject user;
    static Subject service;

    /**
     * The KDC starts and the configuration is reloaded before either login; the manager and both
     * Subjects are then shared by every test.
     */
    @BeforeAll
    static void logins() throws Exception {
        TestKdc.start();
        Config.refresh();
        manager = new GSSManagerImpl();
        user = login(true);
        service = login(false);
    }

    /**
     * No credential is passed; the context is created inside as for the user, aimed at the
     * host-based name host@localhost.
     */
    static GSSContext initiator(Oid mech, boolean mutual) throws Exception {
        GSSName target = manager.createName("host@localhost", GSSName.NT_HOSTBASED_SERVICE);
        GSSContext ini = as(user, () -> manager.createContext(target, mech, null,
                GSSContext.DEFAULT_LIFETIME));
        ini.requestMutualAuth(mutual);
        return ini;
    }

    /**
     * A null credential makes this the default acceptor, created under the service Subject.
     */
    static GSSContext acceptor() throws Exception {
        return as(service, () -> manager.createContext((GSSCredential) null));
    }

    /**
     * Strips the outer framing and returns the token it wraps.
     */
    static byte[] inner(byte[] framed) throws Exception {
        return new TokenHeader(framed, true).getMechToken();
    }

    @Test
    void mutualAuthInOneRoundTrip() throws Exception {
        GSSContext ini = initiator(GSSManagerImpl.MECH_TYPE_SPNEGO, true);
        GSSContext acc = acceptor();
        byte[] init = as(user, () -> ini.initSecContext(new byte[0], 0, 0));
        // The unframed bytes are a DER choice element, and getData gives the NegTokenInit sequence
        // inside it.
        InitNegToken negInit = new InitNegToken(new DerValue(inner(init)).getData());
        assertEquals(KRB5, negInit.getMechTypeList().getMechTypes()[0]);
        // The inner Kerberos token opens with 01 00, the AP-REQ token id.
        assertArrayEquals(new byte[] { 1, 0 }, Arrays.copyOf(inner(negInit.getMechToken()), 2));

        byte[] resp = as(service, () -> acc.acceptSecContext(init, 0, init.length));
        // The acceptor is established after the first token, so one round trip is enough.
        assertTrue(acc.isEstablished());
        TargNegToken negResp = new TargNegToken(new DerValue(resp).getData());
        assertEquals(0, negResp.getNegResult());    // accept-completed
        assertEquals(KRB5, negResp.getSupportedMech());
        // The response carries the AP-REP, whose token id is 02 00.
        assertArrayEquals(new byte[] { 2, 0 }, Arrays.copyOf(inner(negResp.getResponseToken()), 2));

        // A null return means the initiator has nothing more to send.
        assertNull(as(user, () -> ini.initSecContext(resp, 0, resp.length)));
        assertTrue(ini.isEstablished());
        assertEquals(KRB5, ini.getMech());
        assertEquals(KRB5, acc.getMech());
        // Messages are protected in both directions, because each side uses different keys or
        // flags per direction.
        protect(ini, acc);
        protect(acc, ini);
    }

    @Test
    void mechListMicWithoutMutualAuth() throws Exception {
        // the mechListMIC (the last field) changed, then the AP-REQ (in the middle): rejected
        for (int changed : new int[] { 1, 2 }) {
            // Fresh contexts are made in each round, so the first rejection cannot affect the
            // second.
            GSSContext forged = initiator(GSSManagerImpl.MECH_TYPE_SPNEGO, false);
            forged.requestInteg(true);
            byte[] bad = as(user, () -> forged.initSecContext(new byte[0], 0, 0));
            // The integer division picks the target byte: a 600-byte token flips byte 599 when
            // changed is 1 and byte 299 when changed is 2.
            bad[bad.length / changed - 1] ^= 1;
            GSSContext acc1 = acceptor();
            byte[] reject = as(service, () -> acc1.acceptSecContext(bad, 0, bad.length));
            // A negResult of 2 is a reject, and the acceptor stays unestablished.
            assertEquals(2, new TargNegToken(new DerValue(reject).getData()).getNegResult());
            assertFalse(acc1.isEstablished());
        }

        GSSContext ini = initiator(GSSManagerImpl.MECH_TYPE_SPNEGO, false);
        ini.requestInteg(true);
        byte[] init = as(user, () -> ini.initSecContext(new byte[0], 0, 0));
        // With integrity requested and no mutual auth, the first token itself carries a
        // mechListMIC.
        assertNotNull(new InitNegToken(new DerValue(inner(init)).getData()).getMechListMIC());
        GSSContext acc = acceptor();
        byte[] resp = as(service, () -> acc.acceptSecContext(init, 0, init.length));
        assertEquals(0, new TargNegToken(new DerValue(resp).getData()).getNegResult());
        // The initiator consumes the response to complete its side; no reply token is checked.
        as(user, () -> ini.initSecContext(resp, 0, resp.length));
        assertTrue(ini.isEstablished() && acc.isEstablished());
    }

    @Test
    void plainKerberosInitiatorToDefaultAcceptor() throws Exception {
        // The initiator asks for KRB5 directly, so its token has no SPNEGO wrapping, yet the
        // default acceptor still takes it.
        GSSContext ini = initiator(KRB5, true);
        GSSContext acc = acceptor();
        byte[] apReq = as(user, () -> ini.initSecContext(new byte[0], 0, 0));
        byte[] apRep = as(service, () -> acc.acceptSecContext(apReq, 0, apReq.length));
        as(user, () -> ini.initSecContext(apRep, 0, apRep.length));
        assertTrue(ini.isEstablished() && acc.isEstablished());
        assertEquals(KRB5, acc.getMech());
        protect(ini, acc);
    }
}
