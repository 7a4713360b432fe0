package com.ibm.security.krb5.internal.crypto;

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

    public static ChecksumEngine getInstance(int cksumType) throws KdcErrException {
        switch (cksumType) {
        case 1: // crc32
        case 7: // rsa-md5
            return new PlainChecksum(cksumType);
        case 4: // des-mac
        case 5: // des-mac-k
        case 8: // rsa-md5-des
            return new DesMacChecksum(cksumType);
        case 12: // hmac-sha1-des3-kd
        case 15: // hmac-sha1-96-aes128
        case 16: // hmac-sha1-96-aes256
        case -138: // hmac-md5 (rc4)
            return new HmacChecksum(cksumType);
        default:
            throw new KdcErrException(15); // KDC_ERR_SUMTYPE_NOSUPP
        }
    }

    public boolean isSupported() {
        return true;
    }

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
        return isChecksumEqual(calculateKeyedChecksum(data, len, key), cksum);
    }

    public boolean verifyKeyedChecksumWithFlags(byte[] data, int len, byte[] key, int usage, byte[] cksum)
            throws KrbCryptoException {
        return isChecksumEqual(calculateKeyedChecksumWithFlags(data, len, key, usage), cksum);
    }

    public boolean isChecksumEqual(byte[] cksum1, byte[] cksum2) {
        return MessageDigest.isEqual(cksum1, cksum2);
    }
}
