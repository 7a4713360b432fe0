/*
 * Implements the triple-DES encryption type. Encryption and integrity use two different keys, each
 * derived from the base key and the key usage by deriveKey. deriveKey is also used by HmacChecksum
 * and by string-to-key. Decrypt checks the MAC before writing anything back, and writes the
 * plaintext over the caller's ciphertext array. decryptedData must then be called on that same
 * array.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * des3-cbc-sha1-kd (16), RFC 3961 sections 5.3 and 6.3: confounder and message,
 * padded with zeros to 8 bytes, encrypted with 3DES-CBC under Ke = DK(key, usage|AA),
 * followed by HMAC-SHA1 of the plaintext under Ki = DK(key, usage|55).
 * The plaintext keeps its padding.
 */
final class Des3CbcHmacSha1KdEType extends CipherBase {

    @Override
    public int eType() {
        return EncryptedData.ETYPE_DES3_CBC_SHA1;
    }

    @Override
    public int confounderSize() {
        return 8;
    }

    @Override
    public int blockSize() {
        return 8;
    }

    @Override
    public int keySize() {
        return 24;
    }

    @Override
    public int checksumType() {
        return Checksum.CKSUMTYPE_HMAC_SHA1_DES3;
    }

    @Override
    public int checksumSize() {
        return 20;
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] key, byte[] ivec, int usage) throws KrbCryptoException {
        // The length rounds confounder plus message up to a multiple of 8. For example, 5 data
        // bytes give (8 + 5 + 7) & ~7 = 16, which leaves 3 trailing zero bytes; the fresh array
        // already holds those zeros.
        byte[] plain = new byte[(8 + data.length + 7) & ~7];
        System.arraycopy(RandomBytes.generate(8), 0, plain, 0, 8);
        System.arraycopy(data, 0, plain, 8, data.length);
        // Uses the encryption key Ke and a zero initial vector when none is given. The padded
        // length satisfies NoPadding.
        byte[] cipher = crypt("DESede/CBC/NoPadding", "DESede", deriveKey(key, usageConstant(usage, 0xaa)),
                ivec == null ? new byte[8] : ivec, Cipher.ENCRYPT_MODE, plain, 0, plain.length);
        // The MAC covers the padded plaintext, confounder included, not the ciphertext. All 20
        // HMAC-SHA1 bytes are appended, so the output is plain.length + 20 bytes.
        return concat(cipher, hmac("HmacSHA1", deriveKey(key, usageConstant(usage, 0x55)), plain), 20);
    }

    @Override
    public void decrypt(byte[] cipher, byte[] key, byte[] ivec, int usage)
            throws KrbApErrException, KrbCryptoException {
        // The last 20 bytes are the MAC, and only the bytes before them are decrypted.
        int len = cipher.length - 20;
        byte[] plain = crypt("DESede/CBC/NoPadding", "DESede", deriveKey(key, usageConstant(usage, 0xaa)),
                ivec == null ? new byte[8] : ivec, Cipher.DECRYPT_MODE, cipher, 0, len);
        byte[] mac = hmac("HmacSHA1", deriveKey(key, usageConstant(usage, 0x55)), plain);
        // On a mismatch the method throws before touching the caller's array, so a failed
        // decryption leaves the ciphertext intact.
        if (!MessageDigest.isEqual(mac, Arrays.copyOfRange(cipher, len, cipher.length))) {
            throw new KrbApErrException(31); // KRB_AP_ERR_BAD_INTEGRITY
        }
        // Overwrites the first len bytes in place. The trailing 20 bytes keep the received MAC,
        // which decryptedData cuts off.
        System.arraycopy(plain, 0, cipher, 0, len);
    }

    @Override
    public byte[] decryptedData(byte[] data) {
        // Expects the array left by decrypt: it drops the 8-byte confounder at the front and the
        // 20-byte MAC at the end.
        return Arrays.copyOfRange(data, 8, data.length - 20);
    }

    /** DK(key, constant) = random-to-key(DR(key, constant)), RFC 3961 section 5.1. */
    static byte[] deriveKey(byte[] key, byte[] constant) throws KrbCryptoException {
        // The constant is first n-folded to one 8-byte DES block.
        byte[] block = new NFold(constant).fold(8);
        byte[] bits = new byte[21];
        for (int n = 0; n < bits.length; n += 8) {
            // Encrypting one block with a zero initial vector is a plain block encryption under
            // the key. Each output is fed back as the next input.
            block = crypt("DESede/CBC/NoPadding", "DESede", key, new byte[8], Cipher.ENCRYPT_MODE, block, 0, 8);
            // Three rounds fill the 21 bytes, copying 8, 8 and then 5 bytes (n = 0, 8, 16).
            System.arraycopy(block, 0, bits, n, Math.min(8, bits.length - n));
        }
        return randomToKey(bits);
    }

    /** 168 bits to three DES keys: each 7 bytes give 8, the low bits forming the eighth. */
    private static byte[] randomToKey(byte[] bits) {
        byte[] key = new byte[24];
        for (int k = 0; k < 3; k++) {
            int last = 0;
            for (int i = 0; i < 7; i++) {
                // Copies the seven bytes of this group into the first seven bytes of the DES key.
                key[8 * k + i] = bits[7 * k + i];
                // The low bit of byte i goes to bit i + 1 of the eighth byte. For example, byte 0
                // ending in 1 sets the value 2, and bit 0 is left free for parity.
                last |= (bits[7 * k + i] & 1) << (i + 1);
            }
            key[8 * k + 7] = (byte) last;
            // Sets odd parity on the eight new bytes, overwriting each low bit, and adjusts the
            // key if it is weak.
            DesCbcEType.keyCorrection(key, 8 * k);
        }
        return key;
    }

    /** RFC 3961 section 6.3.1: DK(random-to-key(168-fold(password|salt)), "kerberos"). */
    static byte[] stringToKey(String password, String salt) throws KrbCryptoException {
        // The password bytes are folded to 21 bytes (168 bits) before random-to-key. The result is
        // then passed through DK with the constant "kerberos".
        return deriveKey(randomToKey(new NFold(passwordBytes(password, salt)).fold(21)), KERBEROS_CONSTANT);
    }
}
