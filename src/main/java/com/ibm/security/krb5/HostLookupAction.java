/*
 * Runs one directory lookup of name in ctx, asking for the attributes that
 * KrbServiceLocator.getHostAttributes names. It is packaged as a privileged action, and any
 * NamingException passes to whoever runs it.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedExceptionAction;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * Looks up the TXT records of a DNS name (the realm of a host or domain).
 */
class HostLookupAction implements PrivilegedExceptionAction<Attributes> {

    private final DirContext ctx;
    private final String name;

    HostLookupAction(DirContext ctx, String name) {
        this.ctx = ctx;
        this.name = name;
    }

    public Attributes run() throws NamingException {
        return ctx.getAttributes(name, KrbServiceLocator.getHostAttributes());
    }
}
