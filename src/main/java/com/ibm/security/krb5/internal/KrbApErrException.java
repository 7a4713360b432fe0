/*
 * Signals an application-level Kerberos error by code, optionally with a bundle key and arguments.
 * The message decoders throw it with 39 when the version is wrong and with 40 when the message
 * type is wrong.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * An application error (KRB_AP_ERR_* code of RFC 4120).
 */
public class KrbApErrException extends KrbException {

    private static final long serialVersionUID = 7545264413323118315L;

    public KrbApErrException(int code) {
        super("KrbApErrException", code);
    }

    /** The code with a message from the exception bundle. */
    public KrbApErrException(int code, String key, Object[] args) {
        super("KrbApErrException", code, key, args);
    }
}
