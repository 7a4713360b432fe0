/*
 * Fills a FileCredentialsCache from a stream once, at construction. save does nothing, and destroy
 * only empties the in-memory credential list.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;

import java.io.IOException;
import java.io.InputStream;

/**
 * A credentials cache read from a stream (e.g. a URL). It lives in memory only:
 * save and destroy leave the stream's source alone.
 */
public class StreamCredentialsCache extends FileCredentialsCache {

    /** Reads the whole cache; principal, if not null, must be the cache's principal. */
    public StreamCredentialsCache(PrincipalName principal, InputStream in) throws IOException, KrbException {
        // principal is set before readCache runs, so it is already in place during the read.
        this.principal = principal;
        readCache(new CCacheInputStream(in));
    }

    public void save() {
    }

    public void destroy() {
        credentials.clear();
    }
}
