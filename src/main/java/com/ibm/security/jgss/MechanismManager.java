/*
 * Builds an ordered list of provider entries once, at construction, and resolves mechanism
 * factories from it lazily. A lookup walks the list in order: the first entry for the mechanism
 * whose factory loads wins, and an entry that failed is never tried again. Factories are created
 * with this manager's GSSCaller, so each manager gets its own instances. Entries added at the
 * front take priority over installed providers, while entries added at the end serve only as
 * fallbacks.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The mechanisms a GSSManagerImpl knows: the GssApiMechanism.&lt;oid&gt; entries of the
 * installed providers in their order (IBMJGSSProvider's own at the end when it is not
 * installed), with the entries added by addProviderAtFront/AtEnd. A mechanism's factory
 * is the first of its entries whose class loads as a MechanismFactory.
 */
class MechanismManager {

    /**
     * Passed to every factory constructor.
     */
    private final GSSCaller caller;
    private final List<Entry> entries = new ArrayList<Entry>();
    private final Debug debug = new Debug();

    /** One provider entry: its mechanism, factory class and, once loaded, factory. */
    private static class Entry {
        final Oid mech;
        final Provider provider;
        final String className;
        MechanismFactory factory;
        /**
         * Set before loading, so a failed load is remembered and its null factory is skipped on
         * later lookups.
         */
        boolean tried;

        Entry(Oid mech, Provider provider, String className) {
            this.mech = mech;
            this.provider = provider;
            this.className = className;
        }
    }

    MechanismManager(GSSCaller caller) throws GSSException {
        this.caller = caller;
        boolean own = false;
        for (Provider p : Security.getProviders()) {
            // Compares class names rather than instances, so a copy of IBMJGSSProvider loaded by
            // another class loader still counts as installed.
            own |= p.getClass().getName().equals(IBMJGSSProvider.getClassName());
            entries.addAll(entriesOf(p, null));
        }
        // Appended last, so the installed providers' entries outrank the built-in one.
        if (!own)
            entries.addAll(entriesOf(new IBMJGSSProvider(), null));
    }

    /** The provider's entries (for mech only, unless null), the default mechanism first. */
    private static List<Entry> entriesOf(Provider p, Oid mech) throws GSSException {
        List<Entry> list = new ArrayList<Entry>();
        // A Provider's keys come in no set order; only the Kerberos entry is given a fixed place,
        // at index 0.
        for (Object key : p.keySet()) {
            String k = key.toString();
            if (!k.startsWith(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX))
                continue;
            Oid oid = new Oid(k.substring(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX_LEN));
            if (mech != null && !mech.equals(oid))
                continue;
            Entry e = new Entry(oid, p, p.getProperty(k));
            // When one provider has several Kerberos entries, each later one is inserted before
            // the earlier ones.
            if (oid.equals(GSSManagerImpl.MECH_TYPE_KRB5))
                list.add(0, e);
            else
                list.add(e);
        }
        return list;
    }

    /**
     * Drops repeats, so a mechanism offered by two providers is listed once, at its first
     * position.
     */
    Oid[] getMechs() {
        List<Oid> mechs = new ArrayList<Oid>();
        for (Entry e : entries)
            if (!mechs.contains(e.mech))
                mechs.add(e.mech);
        return mechs.toArray(new Oid[0]);
    }

    Oid[] getMechsForName(Oid nameType) {
        List<Oid> mechs = new ArrayList<Oid>();
        for (Oid mech : getMechs()) {
            MechanismFactory f = getMechFactory(mech);
            try {
                // Checking the name types loads, and may instantiate, each factory; a mechanism
                // whose factory fails to load or whose name types cannot be read is left out.
                if (f != null && Arrays.asList(f.getNameTypes()).contains(nameType))
                    mechs.add(mech);
            } catch (GSSException e) {
                debug.out(Debug.OPTS_CAT_PROVIDER, "Name types of " + mech + ": " + e);
            }
        }
        return mechs.toArray(new Oid[0]);
    }

    Oid[] getNamesForMech(Oid mech) throws GSSException {
        MechanismFactory f = getMechFactory(mech);
        // An unknown mechanism and one whose entries all failed to load both end here with
        // BAD_MECH.
        if (f == null)
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, "mgr.unknownMech",
                    new Object[] { mech });
        return f.getNameTypes();
    }

    void addProviderAtFront(Provider p, Oid mech) throws GSSException {
        // Inserted as a block at the front, so these entries are tried before all earlier ones,
        // including earlier front insertions.
        entries.addAll(0, providerEntries(p, mech));
    }

    void addProviderAtEnd(Provider p, Oid mech) throws GSSException {
        entries.addAll(providerEntries(p, mech));
    }

    private List<Entry> providerEntries(Provider p, Oid mech) throws GSSException {
        List<Entry> list = entriesOf(p, mech);
        // A provider without the requested mechanism, or without any mechanism when mech is null,
        // is rejected rather than added as nothing.
        if (list.isEmpty())
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, "mgr.providerNoMech",
                    new Object[] { p.getName(), mech });
        return list;
    }

    /** The mechanism's factory, or null when no entry gives one. */
    synchronized MechanismFactory getMechFactory(Oid mech) {
        // Synchronized so that two threads never load the same entry twice; getMechsForName and
        // getNamesForMech also reach factories only through here.
        for (Entry e : entries) {
            if (!e.mech.equals(mech))
                continue;
            if (!e.tried) {
                e.tried = true;
                e.factory = load(e);
            }
            if (e.factory != null)
                return e.factory;
        }
        return null;
    }

    private MechanismFactory load(Entry e) {
        try {
            // Loaded with the provider's class loader and without initializing, so the class's
            // static code runs only after it has passed the factory type check.
            Class<?> c = Class.forName(e.className, false, e.provider.getClass().getClassLoader());
            if (!MechanismFactory.class.isAssignableFrom(c)) {
                debug.out(Debug.OPTS_CAT_PROVIDER, "Not a mechanism factory: " + e.className);
                return null;
            }
            debug.out(Debug.OPTS_CAT_PROVIDER, "Mechanism " + e.mech + " from " + e.provider.getName() + ": " + e.className);
            // The class needs a public constructor taking a GSSCaller; without one, getConstructor
            // throws and the catch below returns null.
            return (MechanismFactory) c.getConstructor(GSSCaller.class).newInstance(caller);
        } catch (Exception | LinkageError x) {
            // LinkageError is caught as well, so a class with missing dependencies only disables
            // its own entry.
            debug.out(Debug.OPTS_CAT_PROVIDER, "Cannot load mechanism factory " + e.className + ": " + x);
            return null;
        }
    }
}
