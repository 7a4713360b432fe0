package com.ibm.security.krb5.internal.crypto;

/** The unkeyed checksums: crc32 (1) and rsa-md5 (7). */
final class PlainChecksum extends ChecksumEngine {

    PlainChecksum(int type) {
        super(type);
    }

    public byte[] calculateChecksum(byte[] data, int len) throws KrbCryptoException {
        return type == 1 ? DesCbcEType.crc32(data, len) : CipherBase.digest("MD5", data, len);
    }
}
