/*
 * Declares the entry points through which the generic layer gets one mechanism's elements. Names
 * come from strings or from exported bytes, and credentials are made for a name element. Contexts
 * are made for an initiator, for an acceptor, or from an imported context token. A factory returns
 * GSSNameSpi, GSSCredentialSpi and GSSContextSpi objects, and the name and credential elements it
 * makes are passed back into its own context methods.
 */
package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Creates the name, credential and context elements of one mechanism. A provider names
 * the class under GssApiMechanism.&lt;oid&gt;; it has a public constructor taking the
 * GSSCaller.
 */
public interface MechanismFactory {

    /**
     * The name types this mechanism can take when building a name element.
     */
    Oid[] getNameTypes() throws GSSException;

    GSSNameSpi getNameElement(String name, Oid nameType) throws GSSException;

    /** With nameType NT_EXPORT_NAME, name is the mechanism part of an exported name. */
    GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException;

    /** A null name asks for the default credential. */
    GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime,
            int acceptLifetime, int usage) throws GSSException;

    /** An initiator context; a null credential asks for the default one. */
    GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi initiatorCred,
            int lifetime) throws GSSException;

    /** An acceptor context. */
    GSSContextSpi getMechanismContext(GSSCredentialSpi acceptorCred) throws GSSException;

    /** An acceptor context inside the GSSContext that owns it. */
    GSSContextSpi getMechanismContext(GSSCredentialSpi acceptorCred, GSSContext outer)
            throws GSSException;

    /** A context imported from an exported context token. */
    GSSContextSpi getMechanismContext(byte[] exportedContext) throws GSSException;
}
