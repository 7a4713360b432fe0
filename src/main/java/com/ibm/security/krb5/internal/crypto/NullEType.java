package com.ibm.security.krb5.internal.crypto;

/** Encryption type 0: the data goes as it is (e.g. an unencrypted KRB-CRED part). */
final class NullEType extends CipherBase {

    public int eType() {
        return 0;
    }

    public int confounderSize() {
        return 0;
    }

    public int blockSize() {
        return 1;
    }

    public int checksumSize() {
        return 0;
    }

    public int checksumType() {
        return 0;
    }

    public int keySize() {
        return 0;
    }

    public byte[] encrypt(byte[] data, byte[] key, byte[] ivec) {
        return data;
    }

    public byte[] encrypt(byte[] data, byte[] key, byte[] ivec, int usage) {
        return data;
    }

    public void decrypt(byte[] cipher, byte[] key, byte[] ivec) {
    }

    public void decrypt(byte[] cipher, byte[] key, byte[] ivec, int usage) {
    }

    public byte[] decryptedData(byte[] data) {
        return data;
    }
}
