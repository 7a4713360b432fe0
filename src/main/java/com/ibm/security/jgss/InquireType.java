package com.ibm.security.jgss;

/**
 * What ExtendedGSSContext.inquireSecContext returns.
 */
public enum InquireType {
    /** The session key (a java.security.Key). */
    KRB5_GET_SESSION_KEY,
    /** The ticket flags (boolean[]). */
    KRB5_GET_CONTEXT_FLAGS,
    /** The authorization data of the initiator's authenticator (AuthzEntry[]), acceptor only. */
    KRB5_GET_AUTHZ_DATA,
    /** The ticket's auth time (String). */
    KRB5_GET_AUTHTIME
}
