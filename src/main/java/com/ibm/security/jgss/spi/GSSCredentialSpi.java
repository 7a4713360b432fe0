/*
 * Declares what the generic credential layer asks of one mechanism's credential element: its name,
 * its mechanism, the lifetime left for each usage, which usages it supports, and its release
 * through dispose.
 */
package com.ibm.security.jgss.spi;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A mechanism's element of a GSS credential.
 */
public interface GSSCredentialSpi {

    Provider getProvider();

    Oid getMechanism();

    GSSNameSpi getName() throws GSSException;

    /** Remaining initiator lifetime in seconds. */
    int getInitLifetime() throws GSSException;

    /** Remaining acceptor lifetime in seconds. */
    int getAcceptLifetime() throws GSSException;

    boolean isInitiatorCredential() throws GSSException;

    boolean isAcceptorCredential() throws GSSException;

    void dispose() throws GSSException;
}
