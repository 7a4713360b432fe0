/*
 * Reads user.dir inside a privileged action, and returns null if the property is unset.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/** The directory the cache goes in when there is no user.home: the working directory (user.dir). */
class FallbackHomePropertyAction implements PrivilegedAction<String> {

    public String run() {
        return System.getProperty("user.dir");
    }
}
