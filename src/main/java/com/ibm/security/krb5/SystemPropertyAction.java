/*
 * Reads the system property named by key as a privileged action; null when unset.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/** A system property. */
class SystemPropertyAction implements PrivilegedAction<String> {

    private final String key;

    SystemPropertyAction(String key) {
        this.key = key;
    }

    public String run() {
        return System.getProperty(key);
    }
}
