/*
 * Privileged action that gets service credentials for one service name through Krb5Util, passing
 * on the access-control context given at construction.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSCaller;

import java.security.AccessControlContext;
import java.security.PrivilegedExceptionAction;

class ServiceCredsAction implements PrivilegedExceptionAction<ServiceCreds>
{
    final String serviceName;
    final AccessControlContext context;
    final Krb5CredElement owner;

    ServiceCredsAction(Krb5CredElement owner, String serviceName, AccessControlContext context) {
        this.owner = owner;
        this.serviceName = serviceName;
        this.context = context;

    }

    @Override
    public ServiceCreds run() throws Exception {
        // If the owner's caller is unknown, CALLER_ACCEPT is used instead; otherwise the owner's
        // caller is passed unchanged.
        return Krb5Util.getServiceCreds(
                (Krb5CredElement.getCaller(owner) == GSSCaller.CALLER_UNKNOWN) ?
                        GSSCaller.CALLER_ACCEPT : Krb5CredElement.getCaller(owner),
                serviceName, context);
    }
}
