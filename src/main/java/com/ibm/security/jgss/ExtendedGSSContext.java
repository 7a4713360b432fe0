/*
 * Extends the standard context interface with two extra operations: typed inquiries keyed by
 * InquireType, and a request flag for the delegation policy together with its current state.
 */
package com.ibm.security.jgss;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;

/**
 * A GSSContext that also answers mechanism-specific inquiries and carries the
 * delegation policy (OK-AS-DELEGATE) request.
 */
public interface ExtendedGSSContext extends GSSContext {

    /** Needs InquireSecContextPermission(type) under a security manager. */
    Object inquireSecContext(InquireType type) throws GSSException;

    void requestDelegPolicy(boolean state) throws GSSException;

    boolean getDelegPolicyState();
}
