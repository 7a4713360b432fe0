/*
 * Runs real AS and TGS exchanges against the test KDC, and redirects java.security.krb5.kdc to
 * test failover, UDP-to-TCP fallback and preauthentication. While open, FakeKdc owns that
 * property. It answers every UDP request with a prebuilt KRB-ERROR and records the request bytes,
 * and it relays TCP to the real KDC. A test can therefore force an error path and still read
 * exactly what the client sent. Clearing the property after each test, and on close, returns the
 * client to the configured KDC.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.EncTicketPart;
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
import org.apache.kerby.kerberos.kerb.KrbErrorCode;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.apache.kerby.kerberos.kerb.type.base.EtypeInfo2;
import org.apache.kerby.kerberos.kerb.type.base.EtypeInfo2Entry;
import org.apache.kerby.kerberos.kerb.type.base.KrbError;
import org.apache.kerby.kerberos.kerb.type.kdc.AsReq;
import org.apache.kerby.kerberos.kerb.type.pa.PaData;
import org.apache.kerby.kerberos.kerb.type.pa.PaDataEntry;
import org.apache.kerby.kerberos.kerb.type.pa.PaDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KdcExchangeTest {

    @BeforeAll
    static void kdc() throws Exception {
        TestKdc.start();
        Config.refresh();  // other tests read other configurations
    }

    /**
     * nextKdcOnFailure sets the property directly, so it must be cleared here, or later tests
     * would use its KDC list.
     */
    @AfterEach
    void realKdc() {
        System.clearProperty("java.security.krb5.kdc");
    }

    private static Credentials tgt(String password) throws Exception {
        // This is a plain AS exchange for the test user; a wrong password reaches the KDC and
        // fails there.
        return new KrbAsReqBuilder(new PrincipalName(TestKdc.USER), password.toCharArray()).action().getCreds();
    }

    // The TGS exchange through Credentials: the ticket is for the service and opens with its key.
    @Test
    void serviceTicketThroughCredentials() throws Exception {
        Credentials svc = Credentials.acquireServiceCreds(TestKdc.SERVICE, tgt(TestKdc.PASSWORD));
        assertEquals(TestKdc.SERVICE, svc.getServer().toString());
        assertEquals(TestKdc.USER, svc.getClient().toString());
        EncryptedData enc = svc.getTicket().getEncryptedPart();
        // The service key is picked from the keytab by the ticket's etype, with no version number
        // required.
        EncryptionKey key = EncryptionKey.findKey(enc.getEType(), null,
                KeyTab.getInstance(TestKdc.keytab()).getAllKeys(new PrincipalName(TestKdc.SERVICE)));
        // Usage 2 decrypts the ticket, and reset trims the padding before EncTicketPart parses it.
        byte[] plain = enc.reset(enc.decrypt(key, 2), true);
        assertEquals(svc.getSessionKey(), new EncTicketPart(plain).getEncryptionKey());
    }

    // An unreachable first KDC: the next one answers.
    @Test
    void nextKdcOnFailure() throws Exception {
        // Nothing here opens the first port, so the client must move on to the real KDC listed
        // second.
        System.setProperty("java.security.krb5.kdc", "localhost:" + KdcLauncher.freePort() + " localhost:" + TestKdc.port());
        assertNotNull(tgt(TestKdc.PASSWORD).getSessionKey());
    }

    // KRB_ERR_RESPONSE_TOO_BIG over UDP: the request goes again over TCP.
    @Test
    void responseTooBigFallsBackToTcp() throws Exception {
        // Every UDP answer is error 52, so each successful reply must have come over TCP from the
        // real KDC.
        try (FakeKdc kdc = new FakeKdc(req -> error(52, null))) {
            assertNotNull(tgt(TestKdc.PASSWORD).getSessionKey());
            assertEquals(2, kdc.udpRequests.size());  // each AS-REQ tried UDP once
        }
    }

    // PREAUTH_REQUIRED: PA-ENC-TIMESTAMP in the key of the etype, salt and parameters of ETYPE-INFO2.
    @Test
    void preauthUsesEtypeInfo2() throws Exception {
        byte[] params = { 0, 0, 0, 100 };  // 100 PBKDF2 iterations, not the default 4096
        EtypeInfo2Entry info = new EtypeInfo2Entry();
        info.setEtype(EncryptionType.AES128_CTS_HMAC_SHA1_96);
        info.setSalt("OTHERsalt");
        info.setS2kParams(params);
        EtypeInfo2 infos = new EtypeInfo2();
        infos.addElement(info);
        PaData methodData = new PaData();
        methodData.addElement(new PaDataEntry(PaDataType.ETYPE_INFO2, infos.encode()));
        byte[] eData = methodData.encode();
        // Each UDP reply is error 25 with ETYPE-INFO2; the client retries once with a timestamp,
        // gets 25 again and throws, so request 1 is that retry.
        try (FakeKdc kdc = new FakeKdc(req -> error(25, eData))) {
            KrbException e = assertThrows(KrbException.class, () -> tgt("pw"));
            assertEquals(25, e.returnCode());
            AsReq req = new AsReq();
            req.decode(kdc.udpRequests.get(1));
            byte[] ts = req.getPaData().findEntry(PaDataType.ENC_TIMESTAMP).getPaDataValue();
            EncryptedData enc = new EncryptedData(new DerValue(ts));
            assertEquals(17, enc.getEType());
            // decrypt throws under a wrong key, so passing shows the client used etype 17, the
            // given salt and 100 iterations.
            enc.decrypt(EncryptionKey.stringToKey("pw".toCharArray(), "OTHERsalt", params, 17), 1);
        }
    }

    /** A KRB-ERROR of the code from the realm's TGS (Apache Kerby's codec). */
    private static byte[] error(int code, byte[] eData) {
        // UnaryOperator cannot throw checked exceptions, so encoding failures are rethrown
        // unchecked.
        try {
            KrbError error = new KrbError();
            error.setStime(org.apache.kerby.kerberos.kerb.type.KerberosTime.now());
            error.setSusec(0);
            error.setErrorCode(KrbErrorCode.fromValue(code));
            error.setRealm(TestKdc.REALM);
            error.setSname(new org.apache.kerby.kerberos.kerb.type.base.PrincipalName(
                    "krbtgt/" + TestKdc.REALM + "@" + TestKdc.REALM));
            error.setEdata(eData);
            return error.encode();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The KDC (java.security.krb5.kdc) while open: UDP requests get answer's reply, TCP goes to the real KDC. */
    static final class FakeKdc implements AutoCloseable {
        /**
         * This list is filled by the UDP thread and read by the test thread, so its writes must be
         * visible across threads.
         */
        final List<byte[]> udpRequests = new CopyOnWriteArrayList<>();
        private final DatagramSocket udp;
        private final ServerSocket tcp;

        FakeKdc(UnaryOperator<byte[]> answer) throws Exception {
            // UDP and TCP share one port, because the property can name only a single host:port
            // for this KDC.
            int port = KdcLauncher.freePort();
            udp = new DatagramSocket(port, InetAddress.getLoopbackAddress());
            tcp = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
            daemon(() -> {
                while (true) {
                    // 65536 bytes covers any datagram; the copy keeps only the received length.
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
                    // Each connection forwards one request to the real KDC and one reply back,
                    // then both sockets close.
                    try (Socket c = tcp.accept(); Socket k = new Socket(InetAddress.getLoopbackAddress(), TestKdc.port())) {
                        relay(new DataInputStream(c.getInputStream()), new DataOutputStream(k.getOutputStream()));
                        relay(new DataInputStream(k.getInputStream()), new DataOutputStream(c.getOutputStream()));
                    }
                }
            });
            // The client is pointed here only after both sockets are bound and the threads have
            // started.
            System.setProperty("java.security.krb5.kdc", "localhost:" + port);
        }

        /**
         * Each message is preceded by a 4-byte big-endian length, the Kerberos TCP framing, and is
         * copied through whole.
         */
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

        /**
         * Any exception ends the loop quietly, because closing the sockets makes receive or accept
         * throw; daemon threads do not keep the JVM alive.
         */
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
            // The property is cleared before the sockets close, so no new request is sent to a
            // dead port.
            System.clearProperty("java.security.krb5.kdc");
            udp.close();
            tcp.close();
        }
    }
}
