package com.ibm.security.krb5.internal.ccache;

/** A credentials cache kept in a store of its own (a file) that it is saved to and deleted from. */
interface CredentialsCacheStore {
}
