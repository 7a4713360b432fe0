/*
 * Builds service principals and chooses the name type from the first component.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;

/**
 * A service principal name, "service/instance@REALM".
 */
public class ServiceName extends PrincipalName {

    /** Parses "service/host[@REALM]" (type KRB_NT_SRV_HST; "krbtgt/..." KRB_NT_SRV_INST). */
    public ServiceName(String name) throws RealmException {
        // For example, "krbtgt/EXAMPLE.COM" gets KRB_NT_SRV_INST while "host/h.example.com" gets
        // KRB_NT_SRV_HST. Any realm part is handled by PrincipalName.
        super(name, name.startsWith(TGS_DEFAULT_SRV_NAME + NAME_COMPONENT_SEPARATOR) ? KRB_NT_SRV_INST : KRB_NT_SRV_HST);
    }

    /** service/instance@realm, of type KRB_NT_SRV_INST. */
    public ServiceName(String service, String instance, String realm) throws RealmException {
        super(new String[] { service, instance }, KRB_NT_SRV_INST, realm == null ? null : new Realm(realm));
    }
}
