/*
 * Computes the unkeyed checksums by type. CRC32 goes to DesCbcEType.crc32, and every other type
 * falls through to an MD5 digest of data and len.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.Checksum;

/** The unkeyed checksums: crc32 (1) and rsa-md5 (7). */
final class PlainChecksum extends ChecksumEngine {

    PlainChecksum(int type) {
        super(type);
    }

    public byte[] calculateChecksum(byte[] data, int len) throws KrbCryptoException {
        return type == Checksum.CKSUMTYPE_CRC32 ? DesCbcEType.crc32(data, len)
                : CipherBase.digest("MD5", data, len);
    }
}
