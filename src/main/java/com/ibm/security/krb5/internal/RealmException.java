/*
 * Carries a Kerberos error code under the label "RealmException", with or without a detail text,
 * through the KrbException constructors.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A realm that is missing or not valid.
 */
public class RealmException extends KrbException {

    private static final long serialVersionUID = -9100385213693792864L;

    public RealmException(int code) {
        super("RealmException", code);
    }

    /** The message of the code followed by a detail text. */
    public RealmException(int code, String detail) {
        super("RealmException", code, detail);
    }
}
