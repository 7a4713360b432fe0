/*
 * Holds the pair as given: the data array is stored and returned without a copy, so changes to it
 * are visible to every holder.
 */
package com.ibm.security.jgss;

/**
 * One authorization-data entry (RFC 4120 AuthorizationData: ad-type, ad-data).
 */
public class AuthzEntry {

    private final int type;
    private final byte[] data;

    public AuthzEntry(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }
}
