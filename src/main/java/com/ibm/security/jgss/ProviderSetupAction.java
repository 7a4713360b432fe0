/*
 * Puts two properties into the provider, Kerberos then SPNEGO, each keyed by the prefix plus the
 * mechanism OID's string form and valued with a factory class name; MechanismManager reads these
 * keys back. It is written as a PrivilegedAction so it can run under doPrivileged.
 */
package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Registers the provider's mechanisms: GssApiMechanism.&lt;oid&gt; = factory class name.
 */
class ProviderSetupAction implements PrivilegedAction<Object> {

    private final IBMJGSSProvider provider;

    ProviderSetupAction(IBMJGSSProvider provider) {
        this.provider = provider;
    }

    @Override
    public Object run() {
        provider.put(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + IBMJGSSProvider.getKrb5MechType(),
                IBMJGSSProvider.getKrb5FactoryClassName());
        provider.put(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + GSSManagerImpl.MECH_TYPE_SPNEGO,
                IBMJGSSProvider.getSpnegoFactoryClassName());
        return null;
    }
}
