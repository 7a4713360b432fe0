/*
 * Computes and verifies the keyed checksums built on single DES. des-mac-k is deterministic and is
 * verified by recomputing it. The other two types mix in a fresh random confounder. For those,
 * verify first decrypts the received checksum to recover the confounder, then rebuilds the
 * checksum with it and compares.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.Checksum;

import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * The DES keyed checksums. des-mac-k (5): the DES-CBC MAC of the data, key and
 * initial vector being the key. des-mac (4) and rsa-md5-des (8): a confounder and the
 * DES-CBC MAC (zero initial vector) or MD5 of confounder|data, DES-CBC encrypted
 * under the key XOR F0F0F0F0F0F0F0F0 with a zero initial vector.
 */
final class DesMacChecksum extends ChecksumEngine {

    DesMacChecksum(int type) {
        super(type);
    }

    public byte[] calculateKeyedChecksum(byte[] data, int len, byte[] key) throws KrbCryptoException {
        // des-mac-k gives 8 bytes. The other types draw a new confounder on every call, so two
        // calls on the same data differ.
        return type == Checksum.CKSUMTYPE_DES_MAC_K ? cbcMac(key, key, data, len)
                : seal(key, RandomBytes.generate(8), data, len);
    }

    public boolean verifyKeyedChecksum(byte[] data, int len, byte[] key, byte[] cksum)
            throws KrbCryptoException {
        if (type == Checksum.CKSUMTYPE_DES_MAC_K) {
            return super.verifyKeyedChecksum(data, len, key, cksum);
        }
        // Under NoPadding, a received checksum whose length is not a multiple of 8 fails here with
        // KrbCryptoException.
        byte[] plain = CipherBase.crypt("DES/CBC/NoPadding", "DES", variant(key), new byte[8],
                Cipher.DECRYPT_MODE, cksum, 0, cksum.length);
        // The first 8 decrypted bytes are the sender's confounder. Resealing with it must
        // reproduce the received checksum exactly.
        return isChecksumEqual(seal(key, Arrays.copyOf(plain, 8), data, len), cksum);
    }

    public boolean verifyKeyedChecksumWithFlags(byte[] data, int len, byte[] key, int usage, byte[] cksum)
            throws KrbCryptoException {
        // The override is needed because the base path would recompute with a new random
        // confounder and never match. The usage is ignored.
        return verifyKeyedChecksum(data, len, key, cksum);
    }

    private byte[] seal(byte[] key, byte[] confounder, byte[] data, int len) throws KrbCryptoException {
        byte[] msg = CipherBase.concat(confounder, data, len);
        // The hash is 16 bytes of MD5 or an 8-byte CBC MAC. With the confounder added, this gives
        // 24 or 16 bytes, always a multiple of 8, as NoPadding requires.
        byte[] hash = type == Checksum.CKSUMTYPE_RSA_MD5_DES ? CipherBase.digest("MD5", msg, msg.length)
                : cbcMac(key, new byte[8], msg, msg.length);
        byte[] both = CipherBase.concat(confounder, hash, hash.length);
        return CipherBase.crypt("DES/CBC/NoPadding", "DES", variant(key), new byte[8], Cipher.ENCRYPT_MODE,
                both, 0, both.length);
    }

    private static byte[] cbcMac(byte[] key, byte[] ivec, byte[] data, int len) throws KrbCryptoException {
        // Pads to at least one block. For example, len 0 gives 8 bytes and len 9 gives 16.
        byte[] padded = Arrays.copyOf(data, Math.max(8, (len + 7) & ~7));
        // Arrays.copyOf also copies any bytes of data past len, so those are zeroed here.
        Arrays.fill(padded, len, padded.length, (byte) 0);
        byte[] out = CipherBase.crypt("DES/CBC/NoPadding", "DES", key, ivec, Cipher.ENCRYPT_MODE,
                padded, 0, padded.length);
        // The last ciphertext block of the CBC chain is the MAC.
        return Arrays.copyOfRange(out, out.length - 8, out.length);
    }

    private static byte[] variant(byte[] key) {
        // Works on a clone, so the caller's key is left unchanged.
        byte[] k = key.clone();
        for (int i = 0; i < k.length; i++) {
            k[i] ^= (byte) 0xf0;
        }
        return k;
    }
}
