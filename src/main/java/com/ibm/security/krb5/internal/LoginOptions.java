/*
 * Compares cached and requested KDC options, using the flag equality that KerberosFlags defines.
 */
package com.ibm.security.krb5.internal;

/**
 * The KDC options a cached credential was obtained with.
 */
public class LoginOptions extends KerberosFlags {

    /** True when both have the same options set. */
    public boolean match(LoginOptions options) {
        return equals(options);
    }
}
