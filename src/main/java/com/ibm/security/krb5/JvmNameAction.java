/*
 * Reads the java.vm.name system property inside a PrivilegedAction; the result is null when the
 * property is not set.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/** The name of the running virtual machine (java.vm.name). */
class JvmNameAction implements PrivilegedAction<String> {

    public String run() {
        return System.getProperty("java.vm.name");
    }
}
