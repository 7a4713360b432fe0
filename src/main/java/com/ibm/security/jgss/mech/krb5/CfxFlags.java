/*
 * Each flag is a one-byte array, so callers use element 0 as the mask: 01 sent by the acceptor, 02
 * sealed, 04 acceptor subkey.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * The Flags octet of RFC 4121 tokens (section 4.2.2).
 */
class CfxFlags {

    static final byte[] KRB_CFX_B_FLAG_ACCEPTOR_SENDING = { 0x01 };
    static final byte[] KRB_CFX_B_FLAG_SEALED = { 0x02 };
    static final byte[] KRB_CFX_B_FLAG_ACCEPTOR_SUBKEY = { 0x04 };
}
