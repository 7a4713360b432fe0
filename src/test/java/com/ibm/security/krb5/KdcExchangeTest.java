package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.ETypeInfo2;
import com.ibm.security.krb5.internal.EncTicketPart;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.ktab.KeyTab;
import com.ibm.security.util.DerValue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;

import kdc.KdcLauncher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KdcExchangeTest {

    @BeforeAll
    static void kdc() throws Exception {
        TestKdc.start();
        Config.refresh();  // other tests read other configurations
    }

    @AfterEach
    void realKdc() {
        System.clearProperty("java.security.krb5.kdc");
    }

    private static Credentials tgt(String password) throws Exception {
        return new KrbAsReqBuilder(new PrincipalName(TestKdc.USER), password.toCharArray()).action().getCreds();
    }

    // The TGS exchange through Credentials: the ticket is for the service and opens with its key.
    @Test
    void serviceTicketThroughCredentials() throws Exception {
        Credentials svc = Credentials.acquireServiceCreds(TestKdc.SERVICE, tgt(TestKdc.PASSWORD));
        assertEquals(TestKdc.SERVICE, svc.getServer().toString());
        assertEquals(TestKdc.USER, svc.getClient().toString());
        EncryptedData enc = svc.getTicket().getEncryptedPart();
        EncryptionKey key = EncryptionKey.findKey(enc.getEType(), null,
                KeyTab.getInstance(TestKdc.keytab()).getAllKeys(new PrincipalName(TestKdc.SERVICE)));
        byte[] plain = enc.reset(enc.decrypt(key, 2), true);
        assertEquals(svc.getSessionKey(), new EncTicketPart(plain).getEncryptionKey());
    }

    // An unreachable first KDC: the next one answers.
    @Test
    void nextKdcOnFailure() throws Exception {
        System.setProperty("java.security.krb5.kdc", "localhost:" + KdcLauncher.freePort() + " localhost:" + TestKdc.port());
        assertNotNull(tgt(TestKdc.PASSWORD).getSessionKey());
    }

    // KRB_ERR_RESPONSE_TOO_BIG over UDP: the request goes again over TCP.
    @Test
    void responseTooBigFallsBackToTcp() throws Exception {
        try (FakeKdc kdc = new FakeKdc(req -> error(52, null))) {
            assertNotNull(tgt(TestKdc.PASSWORD).getSessionKey());
            assertEquals(2, kdc.udpRequests.size());  // each AS-REQ tried UDP once
        }
    }

    // PREAUTH_REQUIRED: PA-ENC-TIMESTAMP in the key of the etype, salt and parameters of ETYPE-INFO2.
    @Test
    void preauthUsesEtypeInfo2() throws Exception {
        byte[] params = { 0, 0, 0, 100 };  // 100 PBKDF2 iterations, not the default 4096
        ETypeInfo2 info = new ETypeInfo2(17, "OTHERsalt", params);
        byte[] hint = new PAData(19, new DerValue(DerValue.tag_Sequence, info.asn1Encode()).toByteArray()).asn1Encode();
        byte[] methodData = new DerValue(DerValue.tag_Sequence, hint).toByteArray();
        try (FakeKdc kdc = new FakeKdc(req -> error(25, methodData))) {
            KrbException e = assertThrows(KrbException.class, () -> tgt("pw"));
            assertEquals(25, e.returnCode());
            PAData ts = new ASReq(kdc.udpRequests.get(1)).pAData[0];
            assertEquals(2, ts.getType());
            EncryptedData enc = new EncryptedData(new DerValue(ts.getValue()));
            assertEquals(17, enc.getEType());
            enc.decrypt(EncryptionKey.stringToKey("pw".toCharArray(), "OTHERsalt", params, 17), 1);
        }
    }

    // A reply to an earlier request (another nonce) is not taken.
    @Test
    void staleReplyIsRejected() throws Exception {
        List<byte[]> replies = new CopyOnWriteArrayList<>();
        try (FakeKdc kdc = new FakeKdc(req -> {
            byte[] rep = replies.size() < 2 ? udp(req) : replies.get(1);
            replies.add(rep);
            return rep;
        })) {
            tgt(TestKdc.PASSWORD);
            KrbException e = assertThrows(KrbException.class, () -> tgt(TestKdc.PASSWORD));
            assertEquals(41, e.returnCode());  // KRB_AP_ERR_MODIFIED
        }
    }

    private static byte[] error(int code, byte[] eData) {
        try {
            PrincipalName tgs = new PrincipalName("krbtgt/" + TestKdc.REALM + "@" + TestKdc.REALM);
            return new KRBError(null, null, new KerberosTime(true), 0, code, null, tgs, null, eData).asn1Encode();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The real KDC's UDP answer. */
    private static byte[] udp(byte[] req) {
        try (DatagramSocket s = new DatagramSocket()) {
            s.connect(InetAddress.getLoopbackAddress(), TestKdc.port());
            s.send(new DatagramPacket(req, req.length));
            DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
            s.receive(p);
            return Arrays.copyOf(p.getData(), p.getLength());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The KDC (java.security.krb5.kdc) while open: UDP requests get answer's reply, TCP goes to the real KDC. */
    static final class FakeKdc implements AutoCloseable {
        final List<byte[]> udpRequests = new CopyOnWriteArrayList<>();
        private final DatagramSocket udp;
        private final ServerSocket tcp;

        FakeKdc(UnaryOperator<byte[]> answer) throws Exception {
            int port = KdcLauncher.freePort();
            udp = new DatagramSocket(port, InetAddress.getLoopbackAddress());
            tcp = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
            daemon(() -> {
                while (true) {
                    DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
                    udp.receive(p);
                    byte[] req = Arrays.copyOf(p.getData(), p.getLength());
                    udpRequests.add(req);
                    byte[] rep = answer.apply(req);
                    udp.send(new DatagramPacket(rep, rep.length, p.getSocketAddress()));
                }
            });
            daemon(() -> {
                while (true) {
                    try (Socket c = tcp.accept(); Socket k = new Socket(InetAddress.getLoopbackAddress(), TestKdc.port())) {
                        relay(new DataInputStream(c.getInputStream()), new DataOutputStream(k.getOutputStream()));
                        relay(new DataInputStream(k.getInputStream()), new DataOutputStream(c.getOutputStream()));
                    }
                }
            });
            System.setProperty("java.security.krb5.kdc", "localhost:" + port);
        }

        private static void relay(DataInputStream in, DataOutputStream out) throws Exception {
            byte[] msg = new byte[in.readInt()];
            in.readFully(msg);
            out.writeInt(msg.length);
            out.write(msg);
            out.flush();
        }

        private interface Loop {
            void run() throws Exception;
        }

        private static void daemon(Loop loop) {
            Thread t = new Thread(() -> {
                try {
                    loop.run();
                } catch (Exception e) {
                    // closed
                }
            });
            t.setDaemon(true);
            t.start();
        }

        public void close() throws Exception {
            System.clearProperty("java.security.krb5.kdc");
            udp.close();
            tcp.close();
        }
    }
}
