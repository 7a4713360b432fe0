/*
 * Holds one shared map from accepted contexts to their ticket parts, reached through
 * getReference(). put() stores a clone, so later changes to the caller's array never reach the
 * stored copy.
 */
package com.ibm.security.jgss.mech.krb5;

import java.util.Map;
import java.util.WeakHashMap;

import org.ietf.jgss.GSSContext;

/**
 * Keeps the decrypted ticket part (EncTicketPart) of each accepted context,
 * for the authorization processing of that context, as long as the context
 * lives. One instance serves all contexts.
 */
class AuthZInfo {

    private static final AuthZInfo instance = new AuthZInfo();

    /**
     * Weak keys: an entry goes away once its context is no longer strongly reachable, so nothing
     * has to remove it explicitly.
     */
    private final Map<GSSContext, byte[]> ticketParts = new WeakHashMap<>();

    private AuthZInfo() {
    }

    static AuthZInfo getReference() {
        return instance;
    }

    /**
     * Synchronized because WeakHashMap is not thread safe and every context shares this one map. A
     * null encTicketPart fails with NullPointerException at clone().
     */
    synchronized void put(GSSContext ctx, byte[] encTicketPart) {
        ticketParts.put(ctx, encTicketPart.clone());
    }

    /** Gives back a reference taken with getReference(); the instance stays. */
    void releaseReference() {
    }
}
