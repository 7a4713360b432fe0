/*
 * Wraps one mechanism's credential so it can be held as a SPNEGO credential. The provider and
 * mechanism report SPNEGO. The name, lifetimes, usage checks and dispose() all go straight to the
 * wrapped credential.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A SPNEGO credential element: a credential element of a mechanism SPNEGO negotiates,
 * filed under SPNEGO. Its name is that mechanism's name, from which SPNEGOContext gets
 * the credential of the mechanism it negotiates.
 */
class SPNEGOCredElement implements GSSCredentialSpi {

    private final GSSCredentialSpi mechCred;

    SPNEGOCredElement(GSSCredentialSpi mechCred) {
        // The wrapped credential is kept as given, so disposing this element disposes it too.
        this.mechCred = mechCred;
    }

    @Override
    public Provider getProvider() {
        return SPNEGOMechFactory.PROVIDER;
    }

    @Override
    public Oid getMechanism() {
        // Always SPNEGO, whichever mechanism the wrapped credential belongs to.
        return GSSManagerImpl.MECH_TYPE_SPNEGO;
    }

    @Override
    public GSSNameSpi getName() throws GSSException {
        return mechCred.getName();
    }

    @Override
    public int getInitLifetime() throws GSSException {
        return mechCred.getInitLifetime();
    }

    @Override
    public int getAcceptLifetime() throws GSSException {
        return mechCred.getAcceptLifetime();
    }

    @Override
    public boolean isInitiatorCredential() throws GSSException {
        return mechCred.isInitiatorCredential();
    }

    @Override
    public boolean isAcceptorCredential() throws GSSException {
        return mechCred.isAcceptorCredential();
    }

    @Override
    public void dispose() throws GSSException {
        mechCred.dispose();
    }
}
