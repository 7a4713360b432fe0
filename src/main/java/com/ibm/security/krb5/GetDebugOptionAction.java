/*
 * Returns the Kerberos debug property from within a PrivilegedAction so that it can be read under
 * doPrivileged; System.getProperty gives null when the property is unset.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the Kerberos debug options: the system property
 * com.ibm.security.krb5.Krb5Debug, null when debugging is off.
 */
class GetDebugOptionAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        return System.getProperty("com.ibm.security.krb5.Krb5Debug");
    }
}
