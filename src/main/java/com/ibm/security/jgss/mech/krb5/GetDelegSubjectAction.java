/*
 * Adds nothing to GetSubjectAction; it only passes the context and the access control context to
 * that constructor.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.AccessControlContext;

/** Returns the Subject of the given access control context, to store the forwarded TGT in. */
class GetDelegSubjectAction extends GetSubjectAction {

    GetDelegSubjectAction(Krb5Context owner, AccessControlContext context) {
        super(owner, context);
    }
}
