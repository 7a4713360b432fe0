/*
 * Privileged action that looks up the Subject bound to a stored access control context.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.AccessControlContext;
import java.security.PrivilegedAction;

import javax.security.auth.Subject;

class GetSubjectAction implements PrivilegedAction {

    final AccessControlContext context;
    final Object owner;

    GetSubjectAction(Object owner, AccessControlContext context) {

        this.owner = owner;
        this.context = context;
    }

    @Override
    public Object run() {

        // Gives null when no Subject is associated with the context.
        return Subject.getSubject(context);
    }
}
