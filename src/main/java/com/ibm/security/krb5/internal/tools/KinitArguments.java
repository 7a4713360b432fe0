/*
 * Parses kinit's command line in one pass inside the constructor, filling the option fields, and
 * then resolves the principal and the cache path. The getters only read what was parsed. Options
 * may come in any order: the first bare word is the principal and the second is the password.
 */
package com.ibm.security.krb5.internal.tools;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.ccache.FileCredentialsCache;

/**
 * The command line of kinit:
 * [-A] [-f|-F] [-p|-P] [-r|-R] [-c cache] [-k [-t keytab]] [principal [password]], or -help.
 */
class KinitArguments {

    /** 1: ask for the ticket option, -1: ask for it not, 0: leave it. */
    int forwardable;
    /**
     * These use the same 1, -1, 0 encoding as forwardable, for -p/-P and -r/-R.
     */
    int proxiable;
    int renewable;
    /** The password given on the command line, else null. */
    String password;
    /** The cache file, without FILE:; the default cache when -c is not given. */
    String cacheName;

    private PrincipalName principal;
    private boolean useKeytab;
    private String keytabName;
    private boolean noAddresses;

    /** No arguments: the user's own principal, the default cache. */
    KinitArguments() throws KrbException {
        this(new String[0]);
    }

    KinitArguments(String[] args) throws KrbException {
        String name = null;
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("-help")) {
                System.out.println(PropertyResource.getGeneralInstance().getString("kinit.usage"));
                // Prints the usage and ends the whole JVM, so the caller never gets an object
                // back.
                System.exit(0);
            } else if (arg.equals("-f") || arg.equals("-F")) {
                // A later -f or -F overrides an earlier one; for example, -f -F leaves -1.
                forwardable = arg.equals("-f") ? 1 : -1;
            } else if (arg.equals("-p") || arg.equals("-P")) {
                proxiable = arg.equals("-p") ? 1 : -1;
            } else if (arg.equals("-r") || arg.equals("-R")) {
                renewable = arg.equals("-r") ? 1 : -1;
            } else if (arg.equals("-A")) {
                noAddresses = true;
            } else if (arg.equals("-k")) {
                useKeytab = true;
            } else if ((arg.equals("-c") || arg.equals("-t")) && i + 1 < args.length && !args[i + 1].startsWith("-")) {
                // A FILE: prefix in any case is dropped; for example, FILE:/tmp/cc gives /tmp/cc.
                String file = args[++i].regionMatches(true, 0, "FILE:", 0, 5) ? args[i].substring(5) : args[i];
                if (arg.equals("-c")) {
                    cacheName = file;
                } else {
                    keytabName = file;
                }
            } else if (arg.startsWith("-") || password != null) {
                // This rejects any unknown option, and any word that comes after the password.
                throw new KrbException("kinit.argument.bad", new Object[] { arg });
            } else if (name == null) {
                name = arg;
            } else {
                password = arg;
            }
        }
        // With no principal on the command line, the name in the user.name system property is
        // used.
        principal = new PrincipalName(name != null ? name : System.getProperty("user.name"));
        if (cacheName == null) {
            // The default cache path is settled here, so callers need not resolve it themselves.
            cacheName = FileCredentialsCache.defaultPath();
        }
    }

    PrincipalName getPrincipal() {
        return principal;
    }

    /** The realm of the principal, null when it has none. */
    String getRealm() {
        return principal.getRealmString();
    }

    boolean useKeytab() {
        return useKeytab;
    }

    /** The keytab of -t, without FILE:; null for the default keytab. */
    String getKeytabName() {
        return keytabName;
    }

    /** Local addresses go into the request unless -A or [libdefaults] noaddresses (default true) says no. */
    boolean useAddresses() throws KrbException {
        // -A wins, and the configuration is consulted only when -A is absent.
        return !noAddresses && Config.getInstance().useAddresses();
    }
}
