/*
 * Reads user.home inside a privileged action, and returns null if the property is unset.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/** The user's home directory (user.home). */
class UserHomePropertyAction implements PrivilegedAction<String> {

    public String run() {
        return System.getProperty("user.home");
    }
}
