/*
 * Declares one mechanism's form of a name: comparison with another element, export as the
 * mechanism part of an exported name, its name type, and whether it is anonymous.
 */
package com.ibm.security.jgss.spi;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A mechanism's element of a GSS name.
 */
public interface GSSNameSpi {

    Provider getProvider();

    boolean equals(GSSNameSpi other) throws GSSException;

    /** The mechanism part of an RFC 2743 exported name (what follows its 4-byte length). */
    byte[] export() throws GSSException;

    Oid getMechanism();

    Oid getStringNameType();

    boolean isAnonymousName();

    /** The printable name. */
    String toString();
}
