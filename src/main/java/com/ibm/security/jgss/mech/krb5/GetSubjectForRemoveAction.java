/*
 * A subclass whose single constructor hands both arguments to GetSubjectAction and defines nothing
 * else.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.AccessControlContext;

/** Returns the Subject of the given access control context, to remove the context's service ticket from. */
class GetSubjectForRemoveAction extends GetSubjectAction {

    GetSubjectForRemoveAction(Krb5Context owner, AccessControlContext context) {
        super(owner, context);
    }
}
