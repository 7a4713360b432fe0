/*
 * Implements the two single-DES encryption types in one class, chosen by the etype number given at
 * construction. The etype fixes the checksum (CRC-32 of 4 bytes or MD5 of 16) and the default
 * initial vector. The class also holds the DES helpers that other classes reuse: the CRC-32,
 * parity and weak-key correction for keys, and the password-to-key function. Decryption verifies
 * the embedded checksum, then writes the plaintext over the caller's array.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.DESKeySpec;

/**
 * des-cbc-crc (1) and des-cbc-md5 (3), RFC 3961 section 6.2: confounder, checksum
 * (CRC-32 or MD5, computed with zeros in its place) and message, padded with zeros
 * to 8 bytes and DES-CBC encrypted; des-cbc-crc takes the key as initial vector.
 * Key usages do not apply. The plaintext keeps its padding.
 */
final class DesCbcEType extends CipherBase {

    /**
     * Either ETYPE_DES_CBC_CRC or another value. Every branch in this class treats any value other
     * than CRC as the MD5 type.
     */
    private final int etype;

    DesCbcEType(int etype) {
        this.etype = etype;
    }

    @Override
    public int eType() {
        return etype;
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
        return 8;
    }

    @Override
    public int checksumType() {
        return etype == EncryptedData.ETYPE_DES_CBC_CRC ? Checksum.CKSUMTYPE_CRC32
                : Checksum.CKSUMTYPE_RSA_MD5;
    }

    @Override
    public int checksumSize() {
        return etype == EncryptedData.ETYPE_DES_CBC_CRC ? 4 : 16;
    }

    @Override
    public byte[] calculateChecksum(byte[] data, int size) throws KrbCryptoException {
        // The checksum always covers exactly size bytes. encrypt and decrypt pass the whole padded
        // plaintext.
        return etype == EncryptedData.ETYPE_DES_CBC_CRC ? crc32(data, size) : digest("MD5", data, size);
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] key, byte[] ivec) throws KrbCryptoException {
        // The header is the 8-byte confounder plus the checksum field. For MD5 with 10 data bytes,
        // the header is 24 and the plaintext length is (24 + 10 + 7) & ~7 = 40.
        int header = 8 + checksumSize();
        byte[] plain = new byte[(header + data.length + 7) & ~7];
        System.arraycopy(RandomBytes.generate(8), 0, plain, 0, 8);
        System.arraycopy(data, 0, plain, header, data.length);
        // The checksum is computed while its own field is still zero, then written into that
        // field. Swapping these two steps would checksum the wrong bytes.
        System.arraycopy(calculateChecksum(plain, plain.length), 0, plain, 8, checksumSize());
        return crypt("DES/CBC/NoPadding", "DES", key, initialVector(key, ivec), Cipher.ENCRYPT_MODE,
                plain, 0, plain.length);
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] key, byte[] ivec, int usage) throws KrbCryptoException {
        return encrypt(data, key, ivec);
    }

    @Override
    public void decrypt(byte[] cipher, byte[] key, byte[] ivec)
            throws KrbApErrException, KrbCryptoException {
        // Decrypts the whole array. Its length must be a multiple of 8, or crypt throws.
        byte[] plain = crypt("DES/CBC/NoPadding", "DES", key, initialVector(key, ivec),
                Cipher.DECRYPT_MODE, cipher, 0, cipher.length);
        int size = checksumSize();
        byte[] cksum = Arrays.copyOfRange(plain, 8, 8 + size);
        // Zeroes the field to rebuild the exact input the sender checksummed.
        Arrays.fill(plain, 8, 8 + size, (byte) 0);
        if (!MessageDigest.isEqual(cksum, calculateChecksum(plain, plain.length))) {
            throw new KrbApErrException(31); // KRB_AP_ERR_BAD_INTEGRITY
        }
        // Restores the received checksum, so the array handed back equals the sender's plaintext
        // byte for byte.
        System.arraycopy(cksum, 0, plain, 8, size);
        // Plaintext and ciphertext have the same length under NoPadding, so the whole array is
        // replaced.
        System.arraycopy(plain, 0, cipher, 0, plain.length);
    }

    @Override
    public void decrypt(byte[] cipher, byte[] key, byte[] ivec, int usage)
            throws KrbApErrException, KrbCryptoException {
        // Key usages do not apply to this type, so the usage is dropped.
        decrypt(cipher, key, ivec);
    }

    @Override
    public byte[] decryptedData(byte[] data) {
        // Skips the confounder and checksum field. Any zero padding at the end stays in the
        // result.
        return Arrays.copyOfRange(data, 8 + checksumSize(), data.length);
    }

    private byte[] initialVector(byte[] key, byte[] ivec) {
        // A given vector always wins. Without one, des-cbc-crc uses the key and des-cbc-md5 uses
        // zeros.
        return ivec != null ? ivec : etype == EncryptedData.ETYPE_DES_CBC_CRC ? key : new byte[8];
    }

    /** The CRC-32 of RFC 3961 section 6.1.3: no initial or final complement, little-endian. */
    static byte[] crc32(byte[] data, int len) {
        int crc = 0;
        for (int i = 0; i < len; i++) {
            crc ^= data[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                // -(crc & 1) is all ones when the low bit is set and zero otherwise, so the
                // polynomial is XORed in without a branch.
                crc = (crc >>> 1) ^ (0xedb88320 & -(crc & 1));
            }
        }
        // The low byte comes first.
        return new byte[] { (byte) crc, (byte) (crc >>> 8), (byte) (crc >>> 16), (byte) (crc >>> 24) };
    }

    /** Odd parity on each of 8 bytes; a weak key has its last byte XORed with F0 (RFC 3961 6.2). */
    static void keyCorrection(byte[] key, int off) {
        for (int i = off; i < off + 8; i++) {
            // Clears the low bit, leaving the seven key bits of this byte.
            int b = key[i] & 0xfe;
            // The low bit becomes 1 only when the other seven bits hold an even count. For
            // example, 0x00 becomes 0x01, while 0x02 stays 0x02.
            key[i] = (byte) (b | ((Integer.bitCount(b) & 1) ^ 1));
        }
        try {
            // DESKeySpec.isWeak covers both weak and semi-weak keys. The check runs after parity
            // is set because the weak-key table is written with parity bits.
            if (DESKeySpec.isWeak(key, off)) {
                key[off + 7] ^= (byte) 0xf0;
            }
        } catch (java.security.InvalidKeyException e) {
            // not reached: 8 bytes are there
        }
    }

    /** mit_des_string_to_key of RFC 3961 section 6.2. */
    static byte[] stringToKey(String password, String salt) throws KrbCryptoException {
        byte[] s = passwordBytes(password, salt);
        // Arrays.copyOf pads with zeros up to the next multiple of 8.
        byte[] padded = Arrays.copyOf(s, (s.length + 7) & ~7);
        long fold = 0;
        for (int i = 0; i < padded.length; i += 8) {
            long block = 0;
            for (int j = 0; j < 8; j++) {
                // The low seven bits of each of the eight bytes are joined into one 56-bit value,
                // with the first byte highest.
                block = (block << 7) | (padded[i + j] & 0x7f);
            }
            if ((i & 8) != 0) {
                // Long.reverse moves the 56 bits into the top of the long, and the 8-bit shift
                // brings them back down. The net effect reverses the order of the 56 bits.
                block = Long.reverse(block) >>> 8; // every second block is reversed
            }
            fold ^= block;
        }
        byte[] tempKey = new byte[8];
        for (int j = 0; j < 8; j++) {
            // Byte j takes seven fold bits, the highest first. The left shift leaves bit 0 empty
            // for parity, and the cast drops everything above.
            tempKey[j] = (byte) ((fold >>> (49 - 7 * j)) << 1);
        }
        keyCorrection(tempKey, 0);
        // DES-CBC with the corrected key as both key and initial vector. Only the last ciphertext
        // block, the CBC MAC, becomes the key.
        byte[] mac = crypt("DES/CBC/NoPadding", "DES", tempKey, tempKey, Cipher.ENCRYPT_MODE,
                padded, 0, padded.length);
        byte[] key = Arrays.copyOfRange(mac, mac.length - 8, mac.length);
        keyCorrection(key, 0);
        return key;
    }
}
