/*
 * Checks that the two debug system properties choose which tagged trace lines appear while a user
 * name is canonicalized. The properties are read once per JVM, so each case starts a new child JVM
 * that runs Child, then searches the child's merged output for the category tags. The krb5.conf
 * written in the temp directory gives the child a default realm.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The GSS and Kerberos tracing categories chosen by the two debug properties. The
 * properties are read once per JVM, so each case runs a name canonicalization in a JVM of its own.
 */
public class DebugTest {

    /** What the child JVM runs: a user name made a Kerberos principal name. */
    public static class Child {
        public static void main(String[] args) throws Exception {
            new GSSManagerImpl().createName("alice", GSSName.NT_USER_NAME)
                    .canonicalize(new Oid("1.2.840.113554.1.2.2"));
        }
    }

    /**
     * Builds the child's command line from the running JDK's java binary, the export of
     * sun.security.action, the given conf, and the build's class directories. The extra properties
     * must come before the main class name, or the child would read them as program arguments.
     */
    private static String run(File conf, String... props) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java",
                "--add-exports", "java.base/sun.security.action=ALL-UNNAMED",
                "-Djava.security.krb5.conf=" + conf,
                "-cp", "target/classes" + File.pathSeparator + "target/test-classes"));
        cmd.addAll(Arrays.asList(props));
        cmd.add(Child.class.getName());
        // Merging stderr into stdout captures the trace wherever it is written. Reading the whole
        // stream before waitFor keeps the child from blocking on a full pipe. The exit status is
        // not checked.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    @Test
    public void categoriesFollowTheProperties(@TempDir File dir) throws Exception {
        File conf = new File(dir, "krb5.conf");
        Files.writeString(conf.toPath(), "[libdefaults]\n default_realm = EXAMPLE.COM\n");

        String out = run(conf, "-Dcom.ibm.security.jgss.debug=prov",
                "-Dcom.ibm.security.krb5.Krb5Debug=config");
        assertTrue(out.contains("[JGSS_PROV]"), out);
        assertTrue(out.contains("[KRB5 CONFIG]"), out);
        assertFalse(out.contains("[JGSS_CRED]"), out);

        out = run(conf, "-Dcom.ibm.security.jgss.debug=cred,prov",
                "-Dcom.ibm.security.krb5.Krb5Debug=all");
        // The cred trace shows alice completed with the conf's default realm. A Krb5Debug value of
        // all also turns on the config tag.
        assertTrue(out.contains("[JGSS_CRED]") && out.contains("alice@EXAMPLE.COM"), out);
        assertTrue(out.contains("[KRB5 CONFIG]"), out);

        out = run(conf);
        assertFalse(out.contains("[JGSS") || out.contains("[KRB5"), out);
    }
}
