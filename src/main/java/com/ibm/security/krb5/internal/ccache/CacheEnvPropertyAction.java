/*
 * Looks up the cache name inside a privileged action.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * The credentials cache named by KRB5CCNAME (system property, then environment),
 * without its FILE: prefix; null when it is not set.
 */
class CacheEnvPropertyAction implements PrivilegedAction<String> {

    public String run() {
        String name = System.getProperty("KRB5CCNAME");
        if (name == null) {
            name = System.getenv("KRB5CCNAME");
        }
        // The prefix is matched ignoring case, so "file:/tmp/cc" yields "/tmp/cc". Other prefixes
        // are returned unchanged.
        if (name != null && name.regionMatches(true, 0, "FILE:", 0, 5)) {
            name = name.substring(5);
        }
        return name;
    }
}
