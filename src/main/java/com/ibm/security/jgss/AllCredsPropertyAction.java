/*
 * Returns the raw string, or null when the property is unset, and leaves parsing to the caller; as
 * a PrivilegedAction it can be run with doPrivileged.
 */
package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads com.ibm.security.jgss.useAllCreds: "true" lets an initiator fall back from the
 * Subject to the credentials cache.
 */
class AllCredsPropertyAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        return System.getProperty("com.ibm.security.jgss.useAllCreds");
    }
}
