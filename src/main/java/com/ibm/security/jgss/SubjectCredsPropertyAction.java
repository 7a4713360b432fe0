/*
 * Returns the raw string; null means unset, and turning that into the default is left to the
 * caller.
 */
package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads javax.security.auth.useSubjectCredsOnly (unset means true).
 */
class SubjectCredsPropertyAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        return System.getProperty("javax.security.auth.useSubjectCredsOnly");
    }
}
