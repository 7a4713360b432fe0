/*
 * Runs one KDC per JVM for the tests: start() launches it once in a new temporary directory under
 * target, remembers that directory and the TCP port, and on every call points
 * java.security.krb5.conf at the directory's krb5.conf, while krb5Conf() and keytab() name files
 * in that directory.
 */
package com.ibm.security.krb5;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import kdc.KdcLauncher;

/**
 * The KDC for tests: the stand-in of stubs/kdc, started once per test JVM on a free localhost
 * port (UDP and TCP) by the first call of start(), which also sets java.security.krb5.conf.
 */
public final class TestKdc {

    public static final String REALM = KdcLauncher.REALM;
    public static final String USER = KdcLauncher.USER;                  // user@EXAMPLE.COM
    public static final String PASSWORD = KdcLauncher.PASSWORD;
    public static final String SERVICE = KdcLauncher.SERVICE;            // host/localhost@EXAMPLE.COM
    public static final String SERVICE_PASSWORD = KdcLauncher.SERVICE_PASSWORD;
    /** Enctypes of every key and every possible session key (MIT names). */
    public static final String ENCTYPES = KdcLauncher.ENCTYPES;

    /**
     * Null until a launch succeeds, so it also serves as the started flag.
     */
    private static File dir;
    private static int port;

    private TestKdc() {
    }

    /** Starts the KDC unless it runs already, and points java.security.krb5.conf at its krb5.conf. */
    public static synchronized void start() throws Exception {
        if (dir == null) {
            Path target = Files.createDirectories(Path.of("target"));
            File d = Files.createTempDirectory(target, "kdc").toFile().getAbsoluteFile();
            port = KdcLauncher.start(d, 0).getKdcSetting().getKdcTcpPort();
            // Assigned only after the launch returns, so a failed launch leaves dir null and the
            // next call tries again.
            dir = d;
        }
        // Set on every call, not only the first, because other tests point the property at their
        // own files.
        System.setProperty("java.security.krb5.conf", krb5Conf().getPath());
    }

    /** The krb5.conf written for the KDC: default_realm, the enctype lists, kdc = localhost:port. */
    public static File krb5Conf() {
        // Before start, dir is null and this is just the bare relative file name.
        return new File(dir, KdcLauncher.KRB5_CONF);
    }

    /** The keytab holding SERVICE's keys (kvno 1, all of ENCTYPES). */
    public static File keytab() {
        return new File(dir, KdcLauncher.KEYTAB);
    }

    public static int port() {
        return port;
    }
}
