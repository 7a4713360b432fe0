package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

/** The credentials of an acceptor: its principal name and its keys. */
public class ServiceCreds {

    private final String name;
    private final EncryptionKey[] keys;

    public ServiceCreds(String name, EncryptionKey[] keys) {
        this.name = name;
        this.keys = keys;
    }

    /** The acceptor principal, name@REALM. */
    public String getName() {
        return name;
    }

    /** Every key of the acceptor, with its etype and kvno. */
    public EncryptionKey[] getEKeys() {
        return keys;
    }
}
