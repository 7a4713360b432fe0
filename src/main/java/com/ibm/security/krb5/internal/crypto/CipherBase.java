/*
 * Holds the JCE calls the cipher engines share: one-shot cipher, HMAC and digest operations, array
 * joining, and the key-derivation constant. It also routes the encrypt and decrypt overloads so
 * that the forms without a usage reach the ivec form. That form is refused unless an engine
 * overrides it. Every GeneralSecurityException becomes a KrbCryptoException carrying the exception
 * text literally.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.KerberosString;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base of the cipher engines: the JCE calls they share. An engine gives the forms
 * with an initial vector; the forms without one pass null. An engine that needs
 * a key usage refuses the forms without one.
 */
public abstract class CipherBase extends EType {

    /** The constant of RFC 3961 string-to-key, DK(tkey, "kerberos"). */
    static final byte[] KERBEROS_CONSTANT = "kerberos".getBytes(StandardCharsets.US_ASCII);

    @Override
    public int minimumPadSize() {
        return 0;
    }

    @Override
    public int keyType() {
        return eType();
    }

    /**
     * Gives null. Of the engines shown, only DesCbcEType overrides it, because its checksum is
     * placed inside the plaintext before encryption.
     */
    @Override
    public byte[] calculateChecksum(byte[] data, int size) throws KrbCryptoException {
        return null;
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException {
        return encrypt(data, key, (byte[]) null);
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException {
        return encrypt(data, key, null, usage);
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] key, byte[] ivec) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException("crypto.usage.required");
        return null;
    }

    @Override
    public void decrypt(byte[] cipher, byte[] key) throws KrbApErrException, KrbCryptoException {
        decrypt(cipher, key, (byte[]) null);
    }

    @Override
    public void decrypt(byte[] cipher, byte[] key, int usage)
            throws KrbApErrException, KrbCryptoException {
        decrypt(cipher, key, null, usage);
    }

    @Override
    public void decrypt(byte[] cipher, byte[] key, byte[] ivec)
            throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException("crypto.usage.required");
    }

    /**
     * Each call creates a new Cipher, so no chaining state carries over between calls. With
     * NoPadding transformations, len must be a multiple of the block size; otherwise doFinal fails
     * and the failure surfaces as KrbCryptoException.
     */
    static byte[] crypt(String transformation, String keyAlgorithm, byte[] key, byte[] ivec,
            int mode, byte[] data, int off, int len) throws KrbCryptoException {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            SecretKeySpec spec = new SecretKeySpec(key, keyAlgorithm);
            if (ivec == null) {
                cipher.init(mode, spec);
            } else {
                cipher.init(mode, spec, new IvParameterSpec(ivec));
            }
            return cipher.doFinal(data, off, len);
        } catch (GeneralSecurityException e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * Computes the MAC over the whole data array. A caller holding a shorter length must cut the
     * array first, as HmacChecksum does.
     */
    static byte[] hmac(String algorithm, byte[] key, byte[] data) throws KrbCryptoException {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * Only the first len bytes of data enter the digest.
     */
    static byte[] digest(String algorithm, byte[] data, int len) throws KrbCryptoException {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(data, 0, len);
            return md.digest();
        } catch (GeneralSecurityException e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * Returns all of a followed by only the first blen bytes of b. For example, a 16-byte a and
     * blen 20 give 36 bytes, and any bytes of b past 20 are dropped.
     */
    static byte[] concat(byte[] a, byte[] b, int blen) {
        byte[] out = new byte[a.length + blen];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, blen);
        return out;
    }

    /** The RFC 3961 derivation constant: the usage (4 bytes, big-endian) and a kind byte. */
    static byte[] usageConstant(int usage, int kind) {
        // Example: usage 3 with kind 0xAA gives 00 00 00 03 AA. Each cast keeps only the low eight
        // bits of its shift.
        return new byte[] { (byte) (usage >>> 24), (byte) (usage >>> 16), (byte) (usage >>> 8),
                (byte) usage, (byte) kind };
    }

    /** Password and salt as bytes for string-to-key, in the charset of Kerberos strings. */
    static byte[] passwordBytes(String password, String salt) {
        // A null salt means the password alone. Otherwise the salt is appended directly, with no
        // separator.
        String s = salt == null ? password : password + salt;
        // The charset follows the KerberosString setting. So a password containing non-ASCII
        // characters gives different bytes, and therefore a different key, depending on that
        // setting.
        return s.getBytes(KerberosString.isUtf8() ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
    }
}
