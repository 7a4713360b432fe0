/*
 * Gathers the protocol version, the message and pre-authentication type numbers, the error codes
 * the code tests for, the default clock skew, and a lookup from an error code to its message key.
 */
package com.ibm.security.krb5.internal;

/**
 * Kerberos V5 protocol constants (RFC 4120) and the message keys of the error codes.
 */
public class Krb5 {

    public static final int PVNO = 5;

    // Message types (RFC 4120 section 7.5.7)
    public static final int KRB_AS_REQ = 10;
    public static final int KRB_AS_REP = 11;
    public static final int KRB_TGS_REQ = 12;
    public static final int KRB_TGS_REP = 13;
    public static final int KRB_AP_REQ = 14;
    public static final int KRB_AP_REP = 15;
    public static final int KRB_CRED = 22;
    public static final int KRB_ERROR = 30;

    // Pre-authentication data types (RFC 4120 section 7.5.2)
    public static final int PA_TGS_REQ = 1;
    public static final int PA_ENC_TIMESTAMP = 2;
    public static final int PA_ETYPE_INFO = 11;
    public static final int PA_ETYPE_INFO2 = 19;

    // Error codes the KDC exchange looks for (RFC 4120 section 7.5.9)
    public static final int KDC_ERR_PREAUTH_REQUIRED = 25;
    public static final int KRB_ERR_RESPONSE_TOO_BIG = 52;

    // Internal error codes
    public static final int KRB_AP_ERR_REQ_OPTIONS = 101;
    public static final int REALM_NULL = 601;
    public static final int ASN1_BAD_ID = 906;

    /** Default clock skew in seconds ([libdefaults] clockskew). */
    public static final int DEFAULT_ALLOWABLE_CLOCKSKEW = 300;

    /**
     * The exception bundle key of the message for a Kerberos error code
     * (the codes assigned by RFC 4120, 4556 and 6113, and the internal ones),
     * null when the code is unknown.
     */
    public static String getErrorMessageKey(int code) {
        // The ranges leave gaps, such as 30, 43 and 53 to 59, which return null; 25 gives
        // krb5.error.25 and 906 gives krb5.error.906.
        if ((code >= 0 && code <= 29) || (code >= 31 && code <= 42) || (code >= 44 && code <= 52)
            || (code >= 60 && code <= 81) || (code >= 90 && code <= 93)
            || code == KRB_AP_ERR_REQ_OPTIONS || code == REALM_NULL || code == ASN1_BAD_ID) {
            return "krb5.error." + code;
        }
        return null;
    }
}
