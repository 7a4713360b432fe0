/*
 * Builds a FILE: cache name from CredentialsCache.defaultPath inside a privileged action, and
 * gives null when no default path is set.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/** The full name (FILE:path) of the cache file a FileCredentialsCache is about to delete. */
class CacheDeleteCheckAction implements PrivilegedAction<String> {

    CacheDeleteCheckAction(FileCredentialsCache cache) {
    }

    public String run() {
        return CredentialsCache.defaultPath == null ? null : "FILE:" + CredentialsCache.defaultPath;
    }
}
