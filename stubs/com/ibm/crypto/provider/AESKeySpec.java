/*
 * Stand-in for the platform class com.ibm.crypto.provider.AESKeySpec, which is not
 * available here: the raw bytes of an AES key.
 */
package com.ibm.crypto.provider;

import java.security.spec.KeySpec;

public class AESKeySpec implements KeySpec {

    private final byte[] key;

    public AESKeySpec(byte[] key) {
        this.key = key.clone();
    }

    public byte[] getKey() {
        return key.clone();
    }
}
