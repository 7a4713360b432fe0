/*
 * Maps a checksum type number to an engine and offers the calls a caller makes on it: compute or
 * verify, with no key, with a key, or with a key and a key usage. Each base method hands off to
 * the next simpler form, so a subclass overrides only the form its algorithm needs and the other
 * forms reach it. Verifying recomputes the checksum and compares it with the one received, unless
 * an engine overrides that step.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.internal.KdcErrException;

import java.security.MessageDigest;

/**
 * A checksum type (RFC 3961, 4757). Each form falls back on the simpler one:
 * with a key usage to keyed (the DES types use no usage), keyed to unkeyed
 * (an unkeyed type ignores the key); a keyed type refuses the unkeyed form.
 */
public abstract class ChecksumEngine {

    protected final int type;

    protected ChecksumEngine(int type) {
        this.type = type;
    }

    /**
     * Each call builds a new engine bound to the type number. A type not listed ends in
     * KdcErrException 15.
     */
    public static ChecksumEngine getInstance(int cksumType) throws KdcErrException {
        switch (cksumType) {
        case Checksum.CKSUMTYPE_CRC32:
        case Checksum.CKSUMTYPE_RSA_MD5:
            return new PlainChecksum(cksumType);
        case Checksum.CKSUMTYPE_DES_MAC:
        case Checksum.CKSUMTYPE_DES_MAC_K:
        case Checksum.CKSUMTYPE_RSA_MD5_DES:
            return new DesMacChecksum(cksumType);
        case Checksum.CKSUMTYPE_HMAC_SHA1_DES3:
        case Checksum.CKSUMTYPE_HMAC_SHA1_96_AES128:
        case Checksum.CKSUMTYPE_HMAC_SHA1_96_AES256:
        case Checksum.CKSUMTYPE_HMAC_MD5:
            return new HmacChecksum(cksumType);
        default:
            throw new KdcErrException(15); // KDC_ERR_SUMTYPE_NOSUPP
        }
    }

    public boolean isSupported() {
        return true;
    }

    /**
     * Every chain in the base class ends here. It fails with the type in the message for an engine
     * that overrides none of the compute forms. It also fails for an engine that overrides only
     * the usage form, such as HmacChecksum, when that engine is called without a usage.
     */
    public byte[] calculateChecksum(byte[] data, int len) throws KrbCryptoException {
        throw new KrbCryptoException("checksum.form.unsupported", new Object[] { Integer.valueOf(type) });
    }

    public byte[] calculateKeyedChecksum(byte[] data, int len, byte[] key) throws KrbCryptoException {
        return calculateChecksum(data, len);
    }

    public byte[] calculateKeyedChecksumWithFlags(byte[] data, int len, byte[] key, int usage)
            throws KrbCryptoException {
        return calculateKeyedChecksum(data, len, key);
    }

    public boolean verifyKeyedChecksum(byte[] data, int len, byte[] key, byte[] cksum)
            throws KrbCryptoException {
        // Recomputing only matches when the same input always gives the same checksum. An engine
        // that mixes in random bytes must override this.
        return isChecksumEqual(calculateKeyedChecksum(data, len, key), cksum);
    }

    public boolean verifyKeyedChecksumWithFlags(byte[] data, int len, byte[] key, int usage, byte[] cksum)
            throws KrbCryptoException {
        return isChecksumEqual(calculateKeyedChecksumWithFlags(data, len, key, usage), cksum);
    }

    /**
     * Compares the whole arrays byte by byte. Arrays of different lengths are unequal.
     */
    public boolean isChecksumEqual(byte[] cksum1, byte[] cksum2) {
        return MessageDigest.isEqual(cksum1, cksum2);
    }
}
