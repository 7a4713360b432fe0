/*
 * Answers the charset question by calling KerberosString.isUtf8, so the two always give the same
 * answer.
 */
package com.ibm.security.krb5.internal.util;

/**
 * The charset choice for Kerberos names.
 */
public class EncodingUtil {

    /** True when names use the alternate charset (UTF-8), as Kerberos strings do. */
    public static boolean useAlternateCharset() {
        return KerberosString.isUtf8();
    }
}
