/*
 * A subclass that only passes the context and the access control context to GetSubjectAction.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.AccessControlContext;

/** Returns the Subject of the given access control context, to store delegated credentials in. */
class GetSubjectForCredsAction extends GetSubjectAction {

    GetSubjectForCredsAction(Krb5Context owner, AccessControlContext context) {
        super(owner, context);
    }
}
