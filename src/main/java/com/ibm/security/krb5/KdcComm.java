/*
 * send looks up the KDC list for the realm, reads three numeric settings, and tries each KDC up to
 * the retry count, returning the first reply. exchange performs one round trip over UDP or TCP.
 * Only IOExceptions are caught and lead to another try; any other exception ends the loop at once.
 * When every try fails, the last IOException is placed in the thrown KrbException.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.Krb5;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * Sends a request to a KDC of a realm and returns the reply (RFC 4120 section 7.2).
 * The KDCs are the [realms] kdc entries of krb5.conf, else (dns_lookup_kdc) the DNS SRV
 * records of the realm. A request goes over UDP, or over TCP with a 4-byte length when
 * it is larger than udp_preference_limit or the KDC answers KRB_ERR_RESPONSE_TOO_BIG.
 * Each KDC gets max_retries tries of kdc_timeout seconds, then the next KDC is tried.
 */
final class KdcComm {

    /**
     * Used when a KDC entry names no port.
     */
    private static final int DEFAULT_PORT = 88;

    private static final Krb5Debug debug = new Krb5Debug("KdcComm: ");

    private KdcComm() {
    }

    /** The reply of a KDC of realm to request: a KDC-REP or a KRB-ERROR. */
    static byte[] send(String realm, byte[] request) throws KrbException, IOException {
        Config config = Config.getInstance();
        String[] kdcs = config.getKDCList(realm);
        // DNS is queried only when krb5.conf lists no KDC for the realm. UDP SRV records are used
        // first, and TCP records only when no UDP records are found. Either way, the entries found
        // are then sent to by request size as usual.
        if (kdcs == null && config.useDNS_KDC()) {
            kdcs = KrbServiceLocator.getKerberosService("_udp", realm);
            if (kdcs == null) {
                kdcs = KrbServiceLocator.getKerberosService("_tcp", realm);
            }
        }
        if (kdcs == null) {
            throw new KrbException("kdc.none", new Object[] { realm });
        }
        // The defaults are 1465 bytes, 1 second and 3 tries; for example, kdc_timeout = 5s gives a
        // timeout of 5000 ms.
        int limit = value(config, "udp_preference_limit", 1465);
        int timeout = value(config, "kdc_timeout", 1) * 1000;
        int retries = value(config, "max_retries", 3);
        IOException failure = null;
        for (String kdc : kdcs) {
            // With 2 KDCs and 3 retries there are at most 6 exchanges, each bounded by the
            // timeout; a KDC that answers on its first try ends the loop.
            for (int i = 0; i < retries; i++) {
                try {
                    byte[] reply = null;
                    // A small request tries UDP first, and a larger one goes straight to TCP.
                    if (request.length <= limit) {
                        reply = exchange(kdc, request, false, timeout);
                        // A reply whose first byte is 0x7e is parsed as a KRB-ERROR. Only the
                        // response-too-big code triggers a resend over TCP; any other error reply
                        // is returned to the caller as it is.
                        if (reply.length > 0 && reply[0] == 0x7e
                            && new KRBError(reply).errorCode == Krb5.KRB_ERR_RESPONSE_TOO_BIG) {
                            reply = null;
                        }
                    }
                    // A failed TCP resend after a too-big UDP answer counts as one failed try of
                    // this KDC.
                    return reply != null ? reply : exchange(kdc, request, true, timeout);
                } catch (IOException e) {
                    if (Krb5Debug.on(Krb5Debug.KDC)) {
                        debug.out(Krb5Debug.KDC, kdc + ": " + e);
                    }
                    // Only the most recent failure is kept for the final exception.
                    failure = e;
                }
            }
        }
        throw new KrbException("kdc.unreachable", new Object[] { realm, failure });
    }

    /** [libdefaults] name, a number (kdc_timeout may end in "s"); def when absent or not positive. */
    private static int value(Config config, String name, int def) {
        String v = config.getDefault(name, "libdefaults");
        try {
            // A trailing "s" is stripped from any setting, so "5s" gives 5. A value of "0", a
            // negative number or text such as "abc" falls back to def.
            int n = v == null ? 0 : Integer.parseInt(v.endsWith("s") ? v.substring(0, v.length() - 1) : v);
            return n > 0 ? n : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static byte[] exchange(String kdc, byte[] request, boolean tcp, int timeout) throws IOException {
        String host = kdc;
        int port = DEFAULT_PORT;
        int colon = kdc.lastIndexOf(':');
        // Exactly one colon means host:port, so "kdc:750" gives port 750. An entry with several
        // colons is used whole as the host, on port 88.
        if (colon > 0 && kdc.indexOf(':') == colon) {  // host:port (a bare IPv6 address has no port)
            host = kdc.substring(0, colon);
            port = Integer.parseInt(kdc.substring(colon + 1));
        }
        if (Krb5Debug.on(Krb5Debug.KDC)) {
            debug.out(Krb5Debug.KDC, "sending " + request.length + " bytes to " + host + ":" + port + (tcp ? " over TCP" : " over UDP"));
        }
        byte[] reply;
        if (tcp) {
            // try-with-resources closes the socket on every path. The connect and each read are
            // bounded by the timeout.
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), timeout);
                socket.setSoTimeout(timeout);
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                // The request and the reply are each preceded by their length as a 4-byte
                // big-endian integer, the form DataOutputStream.writeInt writes and
                // DataInputStream.readInt reads.
                out.writeInt(request.length);
                out.write(request);
                out.flush();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                int length = in.readInt();
                // A zero or negative length is rejected before any buffer is allocated. readFully
                // then waits for all length bytes, or fails with an EOFException that send counts
                // as a failed try.
                if (length <= 0) {
                    I18NException.throwIOException("kdc.reply.length", new Object[] { length });
                }
                reply = new byte[length];
                in.readFully(reply);
            }
        } else {
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setSoTimeout(timeout);
                // Connecting the datagram socket fixes the peer, so send needs no address and
                // receive accepts packets only from that peer.
                socket.connect(new InetSocketAddress(host, port));
                socket.send(new DatagramPacket(request, request.length));
                // A 65536-byte buffer covers any UDP payload; the copy keeps only the bytes
                // actually received.
                DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
                // A timeout here raises SocketTimeoutException, an IOException, which send counts
                // as a failed try.
                socket.receive(packet);
                reply = Arrays.copyOf(packet.getData(), packet.getLength());
            }
        }
        if (Krb5Debug.on(Krb5Debug.KDC)) {
            debug.out(Krb5Debug.KDC, "received " + reply.length + " bytes");
        }
        return reply;
    }
}
