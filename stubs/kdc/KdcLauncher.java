/*
 * KDC stand-in for runs by hand and for the tests: Apache Kerby's SimpleKdcServer on localhost
 * (UDP and TCP on one port) with a user, a service principal and its exported keytab, and a
 * krb5.conf written for this product. Not part of the product.
 */
package kdc;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;
import java.nio.file.Files;

import org.apache.kerby.kerberos.kerb.server.KdcConfigKey;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

public class KdcLauncher {

    public static final String REALM = "EXAMPLE.COM";
    public static final String USER = "user@" + REALM;
    public static final String PASSWORD = "userpass";
    public static final String SERVICE = "host/localhost@" + REALM;
    public static final String SERVICE_PASSWORD = "hostpass";
    public static final String KRB5_CONF = "krb5.conf";
    public static final String KEYTAB = "service.keytab";
    /** Keys and tickets of all these types can be had (MIT names; the KDC and krb5.conf share them). */
    public static final String ENCTYPES =
            "aes256-cts-hmac-sha1-96 aes128-cts-hmac-sha1-96 des3-cbc-sha1 arcfour-hmac";

    /**
     * Starts the KDC on localhost:port (0: a free port), writing WORKDIR/krb5.conf and
     * WORKDIR/service.keytab. Kerby also sets java.security.krb5.conf to that krb5.conf.
     */
    public static SimpleKdcServer start(File workDir, int port) throws Exception {
        if (port == 0) {
            port = freePort();
        }
        workDir.mkdirs();
        SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(workDir);
        kdc.setKdcRealm(REALM);
        kdc.setKdcHost("localhost");
        kdc.setAllowTcp(true);
        kdc.setAllowUdp(true);
        kdc.setKdcTcpPort(port);
        kdc.setKdcUdpPort(port);
        kdc.getKdcConfig().setString(KdcConfigKey.ENCRYPTION_TYPES, ENCTYPES);
        kdc.init();
        kdc.createPrincipal(USER, PASSWORD);
        kdc.createPrincipal(SERVICE, SERVICE_PASSWORD);
        File keytab = new File(workDir, KEYTAB);
        keytab.delete();
        kdc.exportPrincipal(SERVICE, keytab);
        // Replaces the krb5.conf Kerby wrote with one in MIT syntax for this product.
        Files.writeString(new File(workDir, KRB5_CONF).toPath(), "[libdefaults]\n"
                + "    default_realm = " + REALM + "\n"
                + "    default_tkt_enctypes = " + ENCTYPES + "\n"
                + "    default_tgs_enctypes = " + ENCTYPES + "\n"
                + "    permitted_enctypes = " + ENCTYPES + "\n"
                + "    default_keytab_name = FILE:" + keytab.getAbsolutePath() + "\n"
                + "    dns_lookup_kdc = false\n"
                // the JDK's javax.security.auth.kerberos.KeyTab gives des3 and rc4 keys only so
                + "    allow_weak_crypto = true\n"
                + "\n[realms]\n"
                + "    " + REALM + " = {\n"
                + "        kdc = localhost:" + port + "\n"
                + "    }\n"
                + "\n[domain_realm]\n"
                + "    localhost = " + REALM + "\n");
        kdc.start();
        return kdc;
    }

    /** A port free on localhost for both TCP and UDP. */
    public static int freePort() throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        while (true) {
            try (ServerSocket tcp = new ServerSocket(0, 1, lo);
                 DatagramSocket udp = new DatagramSocket(tcp.getLocalPort(), lo)) {
                return tcp.getLocalPort();
            } catch (SocketException e) {
                // the UDP side is taken: try another
            }
        }
    }

    /** Args: work dir [port]. Runs until killed. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: KdcLauncher WORKDIR [PORT]");
            System.exit(2);
        }
        File dir = new File(args[0]).getAbsoluteFile();
        SimpleKdcServer kdc = start(dir, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("KDC for realm " + REALM + " on localhost:"
                + kdc.getKdcSetting().getKdcTcpPort() + " (UDP and TCP)");
        System.out.println("user:       " + USER + " password " + PASSWORD);
        System.out.println("service:    " + SERVICE + " password " + SERVICE_PASSWORD);
        System.out.println("keytab:     " + new File(dir, KEYTAB));
        System.out.println("krb5.conf:  " + new File(dir, KRB5_CONF));
        System.out.println("enctypes:   " + ENCTYPES);
        Thread.currentThread().join();
    }
}
