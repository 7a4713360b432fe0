/*
 * Computes the checksums that need a key usage. Each usage derives its own key, using the same
 * derivation functions as the matching encryption types. Only the usage form is overridden, so
 * calling this engine without a usage reaches the failing base method in ChecksumEngine.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.Checksum;

import java.util.Arrays;

/**
 * The checksums keyed with a key usage. hmac-sha1-des3-kd (12) and
 * hmac-sha1-96-aes128/256 (15, 16), RFC 3961/3962: HMAC-SHA1 under
 * Kc = DK(key, usage|99), the AES ones cut to 12 bytes. hmac-md5 (-138), RFC 4757.
 */
final class HmacChecksum extends ChecksumEngine {

    HmacChecksum(int type) {
        super(type);
    }

    public byte[] calculateKeyedChecksumWithFlags(byte[] data, int len, byte[] key, int usage)
            throws KrbCryptoException {
        // Builds the derivation constant usage | 0x99 for the checksum key Kc.
        byte[] kc = CipherBase.usageConstant(usage, 0x99);
        // hmac reads a whole array, so the data is cut to len first.
        byte[] msg = Arrays.copyOf(data, len);
        switch (type) {
        case Checksum.CKSUMTYPE_HMAC_SHA1_DES3:
            // The full 20-byte HMAC-SHA1 is returned, without truncation.
            return CipherBase.hmac("HmacSHA1", Des3CbcHmacSha1KdEType.deriveKey(key, kc), msg);
        case Checksum.CKSUMTYPE_HMAC_SHA1_96_AES128:
            return AesCtsHmacSha1Cipher.hmacSha1Truncated(msg, AesCtsHmacSha1Cipher.deriveKey(key, kc));
        case Checksum.CKSUMTYPE_HMAC_SHA1_96_AES256:
            return Aes256CtsHmacSha1Cipher.hmacChecksum(msg, Aes256CtsHmacSha1Cipher.deriveKey(key, kc));
        default:
            // hmac-md5 is the only type reaching this branch. It receives the key, usage and raw
            // data with len, and does not use the Kc constant.
            return ArcFourHmacEType.checksum(key, usage, data, len);
        }
    }
}
