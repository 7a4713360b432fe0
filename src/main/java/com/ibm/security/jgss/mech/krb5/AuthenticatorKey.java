/*
 * A value key for replay detection. Two authenticators are equal exactly when the cache name, the
 * client with its realm, ctime in milliseconds and cusec all match, and hashCode uses the same
 * four fields so it agrees with equals.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.internal.Authenticator;

import java.util.Objects;

/**
 * Identifies an authenticator in a replay cache (RFC 4120 section 3.2.3):
 * the server (the cache name), the client, ctime and cusec.
 */
class AuthenticatorKey {

    private final String server;
    private final String client;
    private final long ctime;
    private final int cusec;

    AuthenticatorKey(ReplayCache cache, Authenticator authenticator) {
        this.server = cache.getCacheName();
        this.client = authenticator.getClient().getNameString() + "@" + authenticator.getRealm();
        this.ctime = authenticator.getTime().getTime();
        this.cusec = authenticator.getMicroSeconds();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AuthenticatorKey)) {
            return false;
        }
        AuthenticatorKey other = (AuthenticatorKey) obj;
        // The primitive fields are compared first as the cheap test; the strings are compared only
        // when both times match.
        return ctime == other.ctime && cusec == other.cusec
                && client.equals(other.client) && server.equals(other.server);
    }

    @Override
    public int hashCode() {
        return Objects.hash(server, client, ctime, cusec);
    }

    @Override
    public String toString() {
        return client + " to " + server + " at " + ctime + " ms, " + cusec + " us";
    }
}
