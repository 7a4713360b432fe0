/*
 * Holds a list of per-mechanism credential elements made through the GSSManagerImpl and answers
 * every GSSCredential query by scanning that list. The constructors fill the list through add,
 * which rejects a second element with the same mechanism and usage and maps the given GSSName to
 * the mechanism's own name. Lifetime and usage queries combine the elements' flags and lifetimes,
 * and per-mechanism queries throw BAD_MECH when no element matches. dispose releases every element
 * and empties the list, after which getName returns null.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * A GSS credential: one element per mechanism and usage, made by the mechanism factories.
 */
public class GSSCredentialImpl implements GSSCredential {

    /**
     * Builds the elements and the GSSName objects handed out by getName.
     */
    private final GSSManagerImpl manager;
    private final List<GSSCredentialSpi> elements = new ArrayList<GSSCredentialSpi>();
    private final Debug debug = new Debug();

    /** The default credential: an element for each mechanism that gives one. */
    GSSCredentialImpl(GSSManagerImpl manager, int usage) throws GSSException {
        // Null mechs makes the main constructor try every mechanism the manager knows.
        this(manager, null, DEFAULT_LIFETIME, (Oid[]) null, usage);
    }

    /** A null mech means the default (Kerberos) mechanism. */
    GSSCredentialImpl(GSSManagerImpl manager, GSSName name, int lifetime, Oid mech, int usage)
            throws GSSException {
        this(manager, name, lifetime,
                new Oid[] { mech == null ? GSSManagerImpl.getKrb5Mech() : mech }, usage);
    }

    /**
     * Elements for those of mechs (all the manager's when null) that give one; fails with
     * the first failure when none does.
     */
    GSSCredentialImpl(GSSManagerImpl manager, GSSName name, int lifetime, Oid[] mechs, int usage)
            throws GSSException {
        this.manager = manager;
        // Keeps only the first error, so the caller sees why the earliest mechanism failed rather
        // than the last.
        GSSException failure = null;
        for (Oid mech : mechs == null ? manager.getMechs() : mechs) {
            try {
                add(name, lifetime, lifetime, mech, usage);
            } catch (GSSException e) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, "No credential element for " + mech + ": " + e);
                if (failure == null)
                    failure = e;
            }
        }
        // One element is enough: with mechs Kerberos and SPNEGO, if Kerberos fails and SPNEGO
        // succeeds, the Kerberos error is only logged and the credential is built.
        if (elements.isEmpty()) {
            if (failure != null)
                throw failure;
            // Reached only when nothing was tried, as with an empty mechs array.
            I18NException.throwGSSException(GSSException.NO_CRED, 0, "cred.none");
        }
    }

    /**
     * Wraps an element that is already built; no duplicate check or name mapping takes place.
     */
    GSSCredentialImpl(GSSManagerImpl manager, GSSCredentialSpi element) throws GSSException {
        this.manager = manager;
        elements.add(element);
    }

    /** The element of mech with exactly this usage, or null. */
    public GSSCredentialSpi getCred(Oid mech, int usage) throws GSSException {
        // Usage is computed on a one-element list, so an element that both initiates and accepts
        // matches only INITIATE_AND_ACCEPT, not INITIATE_ONLY.
        for (GSSCredentialSpi e : elements)
            if (e.getMechanism().equals(mech) && usage(Collections.singletonList(e)) == usage)
                return e;
        return null;
    }

    /**
     * The same mechanism may appear twice only with different usages; a repeated mechanism and
     * usage pair throws DUPLICATE_ELEMENT.
     */
    @Override
    public void add(GSSName name, int initLifetime, int acceptLifetime, Oid mech, int usage)
            throws GSSException {
        if (getCred(mech, usage) != null)
            I18NException.throwGSSException(GSSException.DUPLICATE_ELEMENT, 0, "cred.duplicate",
                    new Object[] { mech });
        GSSNameSpi spi = null;
        // Reuses the mechanism name a GSSNameImpl already holds; when it has none for this mech,
        // or the name is another GSSName type, the name is rebuilt from its string form and name
        // type for the mech.
        if (name instanceof GSSNameImpl)
            spi = ((GSSNameImpl) name).getMechName(mech);
        if (spi == null && name != null)
            spi = ((GSSNameImpl) manager.createName(name.toString(), name.getStringNameType(), mech))
                    .getMechName(mech);
        // With no name given, spi stays null and is passed to the manager as it is.
        elements.add(manager.createMechCredential(spi, initLifetime, acceptLifetime, usage, mech));
    }

    @Override
    public GSSName getName() throws GSSException {
        // Takes the first element's name, so the order in which elements were added decides which
        // name is reported.
        return elements.isEmpty() ? null : nameOf(elements.get(0));
    }

    /** The name of the element of mech (a GSSNameImpl). */
    @Override
    public GSSName getName(Oid mech) throws GSSException {
        // elementsOf throws BAD_MECH when mech has no element; when mech has several elements, the
        // first one's name is used.
        return nameOf(elementsOf(mech).get(0));
    }

    private GSSName nameOf(GSSCredentialSpi e) throws GSSException {
        GSSNameSpi name = e.getName();
        // A null mechanism name gives a null GSSName rather than an error.
        return name == null ? null : manager.createName(name);
    }

    @Override
    public int getRemainingLifetime() throws GSSException {
        // Starts at INDEFINITE_LIFETIME and keeps the minimum, so the shortest-lived usage of any
        // element wins; an element that both initiates and accepts contributes both lifetimes, and
        // an empty list returns INDEFINITE_LIFETIME.
        int life = INDEFINITE_LIFETIME;
        for (GSSCredentialSpi e : elements) {
            if (e.isInitiatorCredential())
                life = Math.min(life, e.getInitLifetime());
            if (e.isAcceptorCredential())
                life = Math.min(life, e.getAcceptLifetime());
        }
        return life;
    }

    @Override
    public int getRemainingInitLifetime(Oid mech) throws GSSException {
        // Unlike getRemainingLifetime, this keeps the maximum over the mech's initiator elements,
        // and gives 0 when none of them initiates.
        int life = 0;
        for (GSSCredentialSpi e : elementsOf(mech))
            if (e.isInitiatorCredential())
                life = Math.max(life, e.getInitLifetime());
        return life;
    }

    @Override
    public int getRemainingAcceptLifetime(Oid mech) throws GSSException {
        // Same as the initiator case: the maximum over accepting elements, or 0 when none accepts.
        int life = 0;
        for (GSSCredentialSpi e : elementsOf(mech))
            if (e.isAcceptorCredential())
                life = Math.max(life, e.getAcceptLifetime());
        return life;
    }

    @Override
    public int getUsage() throws GSSException {
        return usage(elements);
    }

    @Override
    public int getUsage(Oid mech) throws GSSException {
        return usage(elementsOf(mech));
    }

    /**
     * With no flag set, which includes an empty list, the result falls through to ACCEPT_ONLY.
     */
    private static int usage(List<GSSCredentialSpi> list) throws GSSException {
        boolean init = false;
        boolean accept = false;
        for (GSSCredentialSpi e : list) {
            init |= e.isInitiatorCredential();
            accept |= e.isAcceptorCredential();
        }
        return init && accept ? INITIATE_AND_ACCEPT : init ? INITIATE_ONLY : ACCEPT_ONLY;
    }

    private List<GSSCredentialSpi> elementsOf(Oid mech) throws GSSException {
        List<GSSCredentialSpi> list = new ArrayList<GSSCredentialSpi>();
        for (GSSCredentialSpi e : elements)
            if (e.getMechanism().equals(mech))
                list.add(e);
        // Throws instead of returning an empty list, so every per-mechanism query reports BAD_MECH
        // for an unknown mech.
        if (list.isEmpty())
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, "cred.noElement",
                    new Object[] { mech });
        return list;
    }

    @Override
    public Oid[] getMechs() {
        List<Oid> mechs = new ArrayList<Oid>();
        // Keeps the order of first appearance and drops the repeat when one mechanism has elements
        // for two usages.
        for (GSSCredentialSpi e : elements)
            if (!mechs.contains(e.getMechanism()))
                mechs.add(e.getMechanism());
        return mechs.toArray(new Oid[0]);
    }

    @Override
    public void dispose() throws GSSException {
        for (GSSCredentialSpi e : elements)
            e.dispose();
        // Cleared so that later calls see no elements: getName returns null and per-mechanism
        // queries throw.
        elements.clear();
    }

    /** Same mechanisms and the same name. */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof GSSCredentialImpl))
            return false;
        try {
            GSSCredentialImpl other = (GSSCredentialImpl) o;
            GSSName name = getName();
            // Mechanisms are compared in order, so the same set in another order is unequal; a
            // credential without a name equals only itself.
            return Arrays.equals(getMechs(), other.getMechs()) && name != null
                    && name.equals(other.getName());
        } catch (GSSException e) {
            // A GSSException from a name lookup counts as not equal.
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses only the mechanisms, which equals also compares, so equal credentials share a hash
        // code.
        return Arrays.hashCode(getMechs());
    }

    @Override
    public String toString() {
        // One line per element, in list order.
        return elements.stream().map(String::valueOf).collect(Collectors.joining("\n"));
    }
}
