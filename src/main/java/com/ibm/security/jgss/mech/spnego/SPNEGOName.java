/*
 * Holds a name string and its type unchanged for SPNEGO; the comparison, type and anonymity checks
 * work on these two values alone.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * A SPNEGO name element: the name and its type as given. SPNEGOContext makes the name of
 * the negotiated mechanism from them.
 */
class SPNEGOName implements GSSNameSpi {

    private final String name;
    private final Oid nameType;

    SPNEGOName(String name, Oid nameType) {
        this.name = name;
        this.nameType = nameType;
    }

    @Override
    public Provider getProvider() {
        return SPNEGOMechFactory.PROVIDER;
    }

    @Override
    public boolean equals(GSSNameSpi other) {
        // Equal only to another SPNEGOName with the same string and the same type; a null type
        // matches only a null type.
        return other instanceof SPNEGOName && name.equals(other.toString())
                && (nameType == null ? other.getStringNameType() == null
                        : nameType.equals(other.getStringNameType()));
    }

    /** SPNEGO has no exported name form: names are exported by the negotiated mechanism. */
    @Override
    public byte[] export() throws GSSException {
        throw new GSSException(GSSException.UNAVAILABLE);
    }

    @Override
    public Oid getMechanism() {
        return GSSManagerImpl.MECH_TYPE_SPNEGO;
    }

    @Override
    public Oid getStringNameType() {
        return nameType;
    }

    @Override
    public boolean isAnonymousName() {
        // The constant is written first, so a null name type gives false.
        return GSSName.NT_ANONYMOUS.equals(nameType);
    }

    @Override
    public String toString() {
        return name;
    }
}
