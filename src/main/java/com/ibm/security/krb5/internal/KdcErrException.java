/*
 * Wraps a KDC error code in a KrbException labelled KdcErrException, so callers can catch failures
 * reported by the KDC by type.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A KDC error (KDC_ERR_* code of RFC 4120).
 */
public class KdcErrException extends KrbException {

    private static final long serialVersionUID = -8788186031117310306L;

    public KdcErrException(int code) {
        super("KdcErrException", code);
    }
}
