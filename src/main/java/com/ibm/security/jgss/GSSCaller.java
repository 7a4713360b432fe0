/*
 * The three shared instances act as identity tokens; the protected constructor lets subclasses
 * such as HttpCaller add further kinds.
 */
package com.ibm.security.jgss;

/**
 * Who asks the GSS layer for credentials: the mechanism chooses where to look (and which
 * JAAS entry to log in with) by it. Compared with ==.
 */
public class GSSCaller {

    public static final GSSCaller CALLER_UNKNOWN = new GSSCaller();
    public static final GSSCaller CALLER_INITIATE = new GSSCaller();
    public static final GSSCaller CALLER_ACCEPT = new GSSCaller();

    protected GSSCaller() {
    }
}
