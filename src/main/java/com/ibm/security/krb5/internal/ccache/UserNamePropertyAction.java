/*
 * Reads user.name inside a privileged action; null if unset.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/** The user name (user.name). */
class UserNamePropertyAction implements PrivilegedAction<String> {

    public String run() {
        return System.getProperty("user.name");
    }
}
