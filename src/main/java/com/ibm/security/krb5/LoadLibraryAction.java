/*
 * Loads the native library krb5native when run as a privileged action; returns no value.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedExceptionAction;

/** Loads the native library of the Windows credentials (Credentials' native methods). */
class LoadLibraryAction implements PrivilegedExceptionAction<Void> {

    public Void run() {
        System.loadLibrary("krb5native");
        return null;
    }
}
