/*
 * Implements MechanismFactory for Kerberos. Each method maps a generic GSS request to a Kerberos
 * object: names from strings or bytes, credentials tagged with the caller given at construction,
 * and contexts for an initiator, an acceptor, an acceptor with an outer context, or an exported
 * context being imported. Static helpers give the mechanism OID, a provider and the security
 * manager.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSCaller;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.IBMJGSSProvider;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;
import java.security.Security;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The factory of the Kerberos V5 mechanism (RFC 1964, RFC 4121): its names (Krb5GSSName),
 * credentials (Krb5CredElement) and contexts (Krb5Context).
 */
public final class Krb5MechFactory implements MechanismFactory {

    private static Provider provider;

    private final GSSCaller caller;

    public Krb5MechFactory(GSSCaller caller) {
        this.caller = caller;
    }

    static Oid getMechOid() {
        return GSSManagerImpl.MECH_TYPE_KRB5;
    }

    /** The installed IBMJGSSProvider, else one instance of it. */
    static synchronized Provider getProviderInstance() {
        // A provider installed under this name is always preferred over the fallback instance.
        Provider p = Security.getProvider("IBMJGSSProvider");
        if (p != null)
            return p;
        // The method is synchronized on the class, so concurrent first calls create only one
        // fallback provider.
        if (provider == null)
            provider = new IBMJGSSProvider();
        return provider;
    }

    @SuppressWarnings("removal")
    static SecurityManager getSecurityManager() {
        // Returns null when no security manager is installed, so callers must check before use.
        return System.getSecurityManager();
    }

    @Override
    public Oid[] getNameTypes() {
        return Krb5GSSName.getSupportedNameTypes();
    }

    @Override
    public GSSNameSpi getNameElement(String name, Oid nameType) throws GSSException {
        return new Krb5GSSName(name, nameType);
    }

    @Override
    public GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException {
        return new Krb5GSSName(name, nameType);
    }

    @Override
    public GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime,
            int acceptLifetime, int usage) throws GSSException {
        // Every credential element carries the caller this factory was created with.
        return new Krb5CredElement(caller, name, initLifetime, acceptLifetime, usage);
    }

    @Override
    public GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi initiatorCred,
            int lifetime) throws GSSException {
        // The casts assume the name and credential came from this mechanism; elements of another
        // mechanism throw ClassCastException, while a null credential passes through.
        return new Krb5Context((Krb5GSSName) peer, (Krb5CredElement) initiatorCred, lifetime);
    }

    @Override
    public GSSContextSpi getMechanismContext(GSSCredentialSpi acceptorCred) throws GSSException {
        return new Krb5Context((Krb5CredElement) acceptorCred);
    }

    @Override
    public GSSContextSpi getMechanismContext(GSSCredentialSpi acceptorCred, GSSContext outer)
            throws GSSException {
        return new Krb5Context((Krb5CredElement) acceptorCred, outer);
    }

    @Override
    public GSSContextSpi getMechanismContext(byte[] exportedContext) throws GSSException {
        // Rebuilds a context from the bytes that exporting a context produced.
        return new Krb5Context(exportedContext);
    }
}
