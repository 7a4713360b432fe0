/*
 * Serves the GSS framework's requests for SPNEGO names, credentials and contexts. Names are stored
 * as given. Credentials come from the first other mechanism of a fresh GSSManagerImpl that can
 * supply one. Contexts are SPNEGOContexts given the shared provider and this factory's caller.
 * Each method builds its own GSSManagerImpl from the caller, so nothing is cached between calls.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.security.jgss.GSSCaller;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.GSSNameImpl;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.jgss.IBMJGSSProvider;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The factory of the SPNEGO mechanism (RFC 4178): its names, credentials and
 * SPNEGOContexts. The mechanisms it negotiates are the other mechanisms of the GSS
 * manager, Kerberos first.
 */
public final class SPNEGOMechFactory implements MechanismFactory {

    /**
     * One provider instance, shared by every SPNEGO name, credential element and new context.
     */
    static final Provider PROVIDER = new IBMJGSSProvider();

    private final GSSCaller caller;

    public SPNEGOMechFactory(GSSCaller caller) {
        this.caller = caller;
    }

    /** The name types of the mechanisms SPNEGO negotiates. */
    @Override
    public Oid[] getNameTypes() throws GSSException {
        GSSManagerImpl manager = new GSSManagerImpl(caller);
        // A LinkedHashSet drops name types that several mechanisms share and keeps the rest in the
        // manager's mechanism order.
        Set<Oid> types = new LinkedHashSet<Oid>();
        for (Oid mech : manager.getMechs()) {
            try {
                if (!GSSUtil.isSpNegoMech(mech))
                    types.addAll(Arrays.asList(manager.getNamesForMech(mech)));
            } catch (GSSException e) {
                // no factory for that mechanism
            }
        }
        return types.toArray(new Oid[0]);
    }

    @Override
    public GSSNameSpi getNameElement(String name, Oid nameType) {
        return new SPNEGOName(name, nameType);
    }

    @Override
    public GSSNameSpi getNameElement(byte[] name, Oid nameType) {
        // Byte names are read as UTF-8.
        return new SPNEGOName(new String(name, StandardCharsets.UTF_8), nameType);
    }

    /**
     * The credential element of the first negotiable mechanism that gives one for name
     * (the default credential when name is null), as a SPNEGO element.
     */
    @Override
    public GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime,
            int acceptLifetime, int usage) throws GSSException {
        GSSManagerImpl manager = new GSSManagerImpl(caller);
        // This is thrown when the manager lists no mechanism other than SPNEGO; otherwise the last
        // mechanism's failure is thrown.
        GSSException failure = new GSSException(GSSException.NO_CRED);
        for (Oid mech : manager.getMechs()) {
            // SPNEGO itself is skipped, so only credentials of other mechanisms get wrapped.
            if (GSSUtil.isSpNegoMech(mech))
                continue;
            try {
                // The name is canonicalized for each mechanism in turn. The first mechanism for
                // which both the name and the credential succeed wins; a failure in either moves
                // on to the next mechanism.
                GSSNameSpi mechName = name == null ? null
                        : ((GSSNameImpl) manager.createName(name).canonicalize(mech)).getMechName(mech);
                return new SPNEGOCredElement(manager.createMechCredential(mechName,
                        initLifetime, acceptLifetime, usage, mech));
            } catch (GSSException e) {
                failure = e;
            }
        }
        throw failure;
    }

    @Override
    public GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi initiatorCred,
            int lifetime) throws GSSException {
        return setUp(new SPNEGOContext(peer, initiatorCred, lifetime));
    }

    @Override
    public GSSContextSpi getMechanismContext(GSSCredentialSpi acceptorCred)
            throws GSSException {
        return setUp(new SPNEGOContext(acceptorCred));
    }

    @Override
    public GSSContextSpi getMechanismContext(GSSCredentialSpi acceptorCred, GSSContext outer)
            throws GSSException {
        return setUp(new SPNEGOContext(acceptorCred, outer));
    }

    @Override
    public GSSContextSpi getMechanismContext(byte[] exportedContext) throws GSSException {
        return new SPNEGOContext(exportedContext);
    }

    private SPNEGOContext setUp(SPNEGOContext context) {
        // Provider and caller are set before the context is handed out.
        context.setProvider(PROVIDER);
        context.setCaller(caller);
        return context;
    }
}
