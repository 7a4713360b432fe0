/*
 * Implements encryption type 0 as a pass-through. Both encrypt forms return the very array they
 * are given, both decrypt forms change nothing, and decryptedData returns its input unchanged. No
 * confounder, checksum or key takes part, which is why every size below is 0 and the block size is
 * 1.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptedData;

/** Encryption type 0: the data goes as it is (e.g. an unencrypted KRB-CRED part). */
final class NullEType extends CipherBase {

    @Override
    public int eType() {
        return EncryptedData.ETYPE_NULL;
    }

    @Override
    public int confounderSize() {
        return 0;
    }

    @Override
    public int blockSize() {
        // Every length is a multiple of 1, so data of any length already fills whole blocks.
        return 1;
    }

    @Override
    public int checksumSize() {
        return 0;
    }

    @Override
    public int checksumType() {
        return Checksum.CKSUMTYPE_NULL;
    }

    @Override
    public int keySize() {
        return 0;
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] key, byte[] ivec) {
        // Returns the same array, not a copy, so a later change to data also shows in the result.
        return data;
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] key, byte[] ivec, int usage) {
        return data;
    }

    /**
     * The bytes are already plain, so there is nothing to change in place.
     */
    @Override
    public void decrypt(byte[] cipher, byte[] key, byte[] ivec) {
    }

    @Override
    public void decrypt(byte[] cipher, byte[] key, byte[] ivec, int usage) {
    }

    @Override
    public byte[] decryptedData(byte[] data) {
        return data;
    }
}
