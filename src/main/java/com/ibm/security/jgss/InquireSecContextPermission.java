/*
 * A named BasicPermission: a policy grants it by InquireType name, and BasicPermission also
 * matches a trailing wildcard such as *.
 */
package com.ibm.security.jgss;

import java.security.BasicPermission;

/**
 * Permission to call inquireSecContext; the name is the InquireType.
 */
public final class InquireSecContextPermission extends BasicPermission {

    private static final long serialVersionUID = 1L;

    public InquireSecContextPermission(String name) {
        super(name);
    }
}
