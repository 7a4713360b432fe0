/*
 * Defines the contract of an encryption engine and the static entry points around it: engine
 * lookup by type number, the list of supported types, the default type list, and password-to-key
 * dispatch. Each engine reports its sizes and types and offers four encrypt and four decrypt
 * overloads. Those overloads differ by whether an initial vector and a key usage are given.
 * decrypt leaves the plaintext in the array passed in, and decryptedData then removes the
 * confounder and checksum from that array.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * An encryption type (RFC 3961). decrypt returns nothing: it leaves the plaintext
 * in the array it was given (the AES ciphers keep it in the engine), and
 * decryptedData takes the message out. So getInstance gives a new engine per call.
 */
public abstract class EType {

    // used when krb5.conf names no encryption types, strongest first
    private static final int[] BUILTIN_DEFAULTS = { EncryptedData.KERB_ETYPE_AES_HMAC_SHA1_256,
            EncryptedData.KERB_ETYPE_AES_HMAC_SHA1_128, EncryptedData.ETYPE_DES3_CBC_SHA1,
            EncryptedData.KERB_ETYPE_RC4_HMAC, EncryptedData.ETYPE_DES_CBC_MD5, EncryptedData.ETYPE_DES_CBC_CRC };

    /**
     * Always returns a new engine, because decryption results are left in per-call state. Types
     * not listed end in KdcErrException 14.
     */
    public static EType getInstance(int etype) throws KdcErrException {
        switch (etype) {
        case EncryptedData.ETYPE_NULL:
            return new NullEType();
        case EncryptedData.ETYPE_DES_CBC_CRC:
        case EncryptedData.ETYPE_DES_CBC_MD5:
            return new DesCbcEType(etype);
        case EncryptedData.ETYPE_DES3_CBC_SHA1:
            return new Des3CbcHmacSha1KdEType();
        case EncryptedData.KERB_ETYPE_AES_HMAC_SHA1_128:
            return new AesCtsHmacSha1Cipher();
        case EncryptedData.KERB_ETYPE_AES_HMAC_SHA1_256:
            return new Aes256CtsHmacSha1Cipher();
        case EncryptedData.KERB_ETYPE_RC4_HMAC:
        case EncryptedData.KERB_ETYPE_RC4_HMAC_EXP:
            return new ArcFourHmacEType(etype);
        default:
            throw new KdcErrException(14); // KDC_ERR_ETYPE_NOSUPP
        }
    }

    /** True for the encryption types a key can be made for (etype 0 is not one). */
    public static boolean isSupported(int etype) {
        // Both conditions must hold. The null type is excluded even if EncryptedData counts it.
        return etype != EncryptedData.ETYPE_NULL && EncryptedData.isSupportedEncType(etype);
    }

    /**
     * The encryption types named by a [libdefaults] key of krb5.conf
     * (default_tkt_enctypes, default_tgs_enctypes),
     * else the built-in list.
     */
    public static int[] getDefaults(String krb5confKey) {
        int[] etypes = EncryptionTypes.getConfigured(krb5confKey);
        // An absent key, or a key whose names were all unsupported, falls back to the built-in
        // list. The clone keeps callers from altering the shared array.
        return etypes == null || etypes.length == 0 ? BUILTIN_DEFAULTS.clone() : etypes;
    }

    /**
     * String-to-key (RFC 3961, 3962, 4757): the key of the given type made from a
     * password and a salt. s2kparams may be null; for AES it holds the iteration count.
     */
    public static byte[] stringToKey(char[] password, String salt, byte[] s2kparams, int etype)
            throws KdcErrException, KrbCryptoException {
        // Copies the chars into an immutable String that this method does not clear.
        String pw = new String(password);
        int count = 4096;
        // Only a 4-byte parameter is read, as a big-endian count. For example, 00 00 10 00 gives
        // 4096. Any other length, or null, keeps the default. Only the AES branches use the count.
        if (s2kparams != null && s2kparams.length == 4) {
            count = ((s2kparams[0] & 0xff) << 24) | ((s2kparams[1] & 0xff) << 16)
                    | ((s2kparams[2] & 0xff) << 8) | (s2kparams[3] & 0xff);
        }
        switch (etype) {
        case EncryptedData.ETYPE_DES_CBC_CRC:
        case EncryptedData.ETYPE_DES_CBC_MD5:
            return DesCbcEType.stringToKey(pw, salt);
        case EncryptedData.ETYPE_DES3_CBC_SHA1:
            return Des3CbcHmacSha1KdEType.stringToKey(pw, salt);
        case EncryptedData.KERB_ETYPE_AES_HMAC_SHA1_128:
            return AesCtsHmacSha1Cipher.stringToKey(pw, salt, count);
        case EncryptedData.KERB_ETYPE_AES_HMAC_SHA1_256:
            return Aes256CtsHmacSha1Cipher.stringToKeyPbkdf2(pw, salt, count);
        case EncryptedData.KERB_ETYPE_RC4_HMAC:
        case EncryptedData.KERB_ETYPE_RC4_HMAC_EXP:
            return ArcFourHmacEType.stringToKey(pw);
        default:
            // Unknown types and the null type are both refused with KdcErrException 14.
            throw new KdcErrException(14);
        }
    }

    public abstract int eType();

    public abstract int confounderSize();

    public abstract int minimumPadSize();

    public abstract int blockSize();

    public abstract byte[] calculateChecksum(byte[] data, int size) throws KrbCryptoException;

    public abstract int checksumSize();

    public abstract int checksumType();

    public abstract int keyType();

    public abstract int keySize();

    /**
     * The key is the raw key bytes for the type. Engines based on CipherBase send the forms
     * without a usage to the ivec form.
     */
    public abstract byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] ivec) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] ivec, int usage)
            throws KrbCryptoException;

    /**
     * The cipher array is overwritten with the plaintext, or for AES the plaintext is kept in the
     * engine, as the class comment says.
     */
    public abstract void decrypt(byte[] cipher, byte[] key)
            throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] cipher, byte[] key, int usage)
            throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] cipher, byte[] key, byte[] ivec)
            throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] cipher, byte[] key, byte[] ivec, int usage)
            throws KrbApErrException, KrbCryptoException;

    /** The plaintext of a decryption, without confounder and checksum. */
    public abstract byte[] decryptedData(byte[] data);
}
