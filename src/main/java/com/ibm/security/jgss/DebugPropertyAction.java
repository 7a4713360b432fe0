/*
 * Returns the raw property string, or null when unset; callers parse the categories from it.
 */
package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the GSS debug categories: the system property com.ibm.security.jgss.debug.
 */
class DebugPropertyAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        return System.getProperty("com.ibm.security.jgss.debug");
    }
}
