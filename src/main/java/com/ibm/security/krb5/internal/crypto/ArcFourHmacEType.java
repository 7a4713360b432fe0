/*
 * Implements the RC4-HMAC encryption types on top of CipherBase. encrypt and decrypt both derive
 * K2 from the key and usage with baseKey, then derive the RC4 key from K2 (cut by exportCut for
 * type 24) and the checksum. decrypt works in place, and decryptedData then strips the checksum
 * and confounder. checksum and stringToKey provide the matching checksum and the password key, the
 * latter through a local MD4.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * rc4-hmac (23) and rc4-hmac-exp (24), RFC 4757: checksum = HMAC-MD5(K2, confounder|data),
 * then confounder|data RC4-encrypted under HMAC-MD5(K1, checksum), where
 * K1 = K2 = HMAC-MD5(key, usage); the export type salts the usage with "fortybits"
 * and cuts K1 to 7 bytes.
 */
final class ArcFourHmacEType extends CipherBase {

    private static final byte[] FORTYBITS = "fortybits\0".getBytes(StandardCharsets.US_ASCII);

    private static final byte[] SIGNATUREKEY = "signaturekey\0".getBytes(StandardCharsets.US_ASCII);

    private final int etype;

    ArcFourHmacEType(int etype) {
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
        return 1;
    }

    @Override
    public int keySize() {
        return 16;
    }

    @Override
    public int checksumType() {
        return Checksum.CKSUMTYPE_HMAC_MD5;
    }

    @Override
    public int checksumSize() {
        return 16;
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] key, byte[] ivec, int usage) throws KrbCryptoException {
        byte[] k2 = baseKey(key, usage);
        byte[] plain = concat(RandomBytes.generate(8), data, data.length);
        byte[] cksum = hmac("HmacMD5", k2, plain);
        byte[] k3 = hmac("HmacMD5", exportCut(k2), cksum);
        // The output is the 16-byte checksum followed by the RC4 ciphertext. RC4 is a stream
        // cipher with block size 1, so the ciphertext is the same length as plain.
        return concat(cksum, crypt("ARCFOUR", "ARCFOUR", k3, null, Cipher.ENCRYPT_MODE, plain, 0, plain.length),
                plain.length);
    }

    @Override
    public void decrypt(byte[] cipher, byte[] key, byte[] ivec, int usage)
            throws KrbApErrException, KrbCryptoException {
        byte[] k2 = baseKey(key, usage);
        byte[] cksum = Arrays.copyOf(cipher, 16);
        byte[] k3 = hmac("HmacMD5", exportCut(k2), cksum);
        // The RC4 key depends only on the checksum, which sits in clear at the front, so
        // decryption comes before the integrity check.
        byte[] plain = crypt("ARCFOUR", "ARCFOUR", k3, null, Cipher.DECRYPT_MODE, cipher, 16, cipher.length - 16);
        if (!MessageDigest.isEqual(cksum, hmac("HmacMD5", k2, plain))) {
            throw new KrbApErrException(31); // KRB_AP_ERR_BAD_INTEGRITY
        }
        // The buffer keeps its length: cipher becomes checksum, confounder and data, which
        // decryptedData reads from offset 24.
        System.arraycopy(plain, 0, cipher, 16, plain.length);
    }

    @Override
    public byte[] decryptedData(byte[] data) {
        // 24 is the 16-byte checksum plus the 8-byte confounder that decrypt leaves in place.
        return Arrays.copyOfRange(data, 24, data.length);
    }

    private byte[] baseKey(byte[] key, int usage) throws KrbCryptoException {
        byte[] t = littleEndian(msUsage(usage));
        // For type 24 the 4-byte usage follows the FORTYBITS prefix.
        return hmac("HmacMD5", key,
                etype == EncryptedData.KERB_ETYPE_RC4_HMAC_EXP ? concat(FORTYBITS, t, 4) : t);
    }

    private byte[] exportCut(byte[] k2) {
        byte[] k1 = k2.clone();
        if (etype == EncryptedData.KERB_ETYPE_RC4_HMAC_EXP) {
            // Type 24 keeps the first 7 bytes and sets bytes 7 to 15 to 0xab. K2 itself is
            // untouched, because only a copy is changed.
            Arrays.fill(k1, 7, 16, (byte) 0xab);
        }
        return k1;
    }

    /** The hmac-md5 checksum (-138): HMAC-MD5(Ksign, MD5(usage|data)), Ksign = HMAC-MD5(key, "signaturekey"). */
    static byte[] checksum(byte[] key, int usage, byte[] data, int len) throws KrbCryptoException {
        byte[] tmp = digest("MD5", concat(littleEndian(msUsage(usage)), data, len), 4 + len);
        return hmac("HmacMD5", hmac("HmacMD5", key, SIGNATUREKEY), tmp);
    }

    /** The RFC 4757 message types for the RFC 4120 key usages that differ. */
    private static int msUsage(int usage) {
        // For example, usages 3 and 9 both become 8, usage 23 becomes 13, and any other usage
        // passes through unchanged.
        return usage == 3 || usage == 9 ? 8 : usage == 23 ? 13 : usage;
    }

    private static byte[] littleEndian(int v) {
        // Least significant byte first, so 8 gives the bytes 08 00 00 00.
        return new byte[] { (byte) v, (byte) (v >>> 8), (byte) (v >>> 16), (byte) (v >>> 24) };
    }

    /** String-to-key: MD4 of the UTF-16LE password; there is no salt. */
    static byte[] stringToKey(String password) {
        return md4(password.getBytes(StandardCharsets.UTF_16LE));
    }

    private static final int[] ROUND3 = { 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15 };

    /** MD4 (RFC 1320), which the JDK does not offer. */
    private static byte[] md4(byte[] msg) {
        // Makes room for the message, the 0x80 pad byte and the 8-byte length, rounded up to
        // 64-byte blocks. So 55 bytes fit in one block, while 56 need two.
        int[] x = new int[(((msg.length + 8) >>> 6) + 1) * 16];
        for (int i = 0; i < msg.length; i++) {
            x[i >>> 2] |= (msg[i] & 0xff) << ((i & 3) << 3);
        }
        x[msg.length >>> 2] |= 0x80 << ((msg.length & 3) << 3);
        // The bit length fills the last two words, low word first. The >>> 29 carries the bits
        // that << 3 shifts out of the low word.
        x[x.length - 2] = msg.length << 3;
        x[x.length - 1] = msg.length >>> 29;
        int[] h = { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 };
        for (int blk = 0; blk < x.length; blk += 16) {
            int a = h[0], b = h[1], c = h[2], d = h[3];
            // Each step updates one register and then rotates the names (a takes d, d takes c, c
            // takes b, b takes the result). The next step therefore works on the following
            // register, in the RFC's step order.
            for (int r = 0; r < 48; r++) {
                int j = r & 15, t;
                if (r < 16) {
                    t = a + ((b & c) | (~b & d)) + x[blk + j];
                    t = Integer.rotateLeft(t, new int[] { 3, 7, 11, 19 }[j & 3]);
                } else if (r < 32) {
                    // Round 2 visits the words by column: j = 0, 1, 2, 3, 4 picks words 0, 4, 8,
                    // 12, 1.
                    t = a + ((b & c) | (b & d) | (c & d)) + x[blk + (j & 3) * 4 + (j >>> 2)] + 0x5a827999;
                    t = Integer.rotateLeft(t, new int[] { 3, 5, 9, 13 }[j & 3]);
                } else {
                    t = a + (b ^ c ^ d) + x[blk + ROUND3[j]] + 0x6ed9eba1;
                    t = Integer.rotateLeft(t, new int[] { 3, 9, 11, 15 }[j & 3]);
                }
                a = d;
                d = c;
                c = b;
                b = t;
            }
            h[0] += a;
            h[1] += b;
            h[2] += c;
            h[3] += d;
        }
        byte[] out = new byte[16];
        for (int i = 0; i < 16; i++) {
            out[i] = (byte) (h[i >>> 2] >>> ((i & 3) << 3));
        }
        return out;
    }
}
