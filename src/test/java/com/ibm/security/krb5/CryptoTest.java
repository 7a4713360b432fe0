/*
 * Encrypts and checksums one fixed DER message with keys derived from a single password and salt,
 * once for each listed etype and checksum type. Encryption is checked three ways: an ASN.1 round
 * trip, a one-bit flip that must be refused, and a retry on the same EncryptedData after the bit
 * is restored. Unkeyed checksums are checked against fixed vectors. Keyed checksums are encoded,
 * decoded and verified against the right message, an altered message and a different key usage.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.util.DerValue;

import java.util.HexFormat;

import org.junit.jupiter.api.Test;

/** EncryptedData and Checksum over every encryption and checksum type. */
class CryptoTest {

    // a DER SEQUENCE, so that reset(..., true) can cut the DES padding
    private static final byte[] MSG = HexFormat.of().parseHex("3010" + "00112233445566778899aabbccddeeff");

    @Test
    void everyEncryptionTypeRoundTripsAndDetectsTampering() throws Exception {
        for (int etype : new int[] { 1, 3, 16, 17, 18, 23, 24 }) {
            String name = EncryptedData.encTypeToString(etype);
            // The key is derived from the password, with the realm and user name run together as
            // salt.
            EncryptionKey key = new EncryptionKey("secret", "EXAMPLE.COMuser", etype);
            byte[] der = new EncryptedData(key, MSG, 3).asn1Encode();
            EncryptedData in = new EncryptedData(new DerValue(der));
            assertEquals(etype, in.getEType(), name);
            // Key usage 3 must match on both sides, and reset with true trims the padding by the
            // DER length of MSG.
            assertArrayEquals(MSG, in.reset(in.decrypt(key, 3), true), name);

            byte[] cipher = new EncryptedData(key, MSG, 3).getBytes();
            cipher[cipher.length - 1] ^= 1;
            // This is rebuilt from the raw cipher bytes with no key version number, so it can be
            // tampered with directly.
            EncryptedData bad = new EncryptedData(etype, null, cipher);
            KrbApErrException e = assertThrows(KrbApErrException.class, () -> bad.decrypt(key, 3), name);
            assertEquals(31, e.returnCode(), name); // KRB_AP_ERR_BAD_INTEGRITY
            // a failed try leaves the cipher text for the next one
            cipher[cipher.length - 1] ^= 1;
            // The same object now decrypts, which shows that the failed attempt left its cipher
            // text in place.
            assertArrayEquals(MSG, bad.reset(bad.decrypt(key, 3), true), name);
        }
        // With NULL_KEY, decrypt returns MSG exactly, so no reset is needed.
        assertArrayEquals(MSG, new EncryptedData(EncryptionKey.NULL_KEY, MSG, 14).decrypt(EncryptionKey.NULL_KEY, 14));
    }

    @Test
    void everyChecksumTypeVerifies() throws Exception {
        // RFC 3961 A.5 CRC-32 vectors; MD5 of nothing
        assertArrayEquals(HexFormat.of().parseHex("33bc3273"), new Checksum(1, "foo".getBytes()).getBytes());
        assertArrayEquals(HexFormat.of().parseHex("4b98833b"), new Checksum(1, new byte[] { (byte) 0x80, 0 }).getBytes());
        assertArrayEquals(HexFormat.of().parseHex("d41d8cd98f00b204e9800998ecf8427e"), new Checksum(7, new byte[0]).getBytes());

        byte[] other = MSG.clone();
        other[5] ^= 1;
        // Each pair is a checksum type and the etype of the key used for it.
        int[][] keyed = { { 4, 3 }, { 5, 3 }, { 8, 1 }, { 12, 16 }, { 15, 17 }, { 16, 18 }, { -138, 23 } };
        for (int[] t : keyed) {
            String name = Checksum.checksumTypeToString(t[0]);
            assertEquals(t[0], Checksum.stringToChecksumType(name));
            EncryptionKey key = new EncryptionKey("secret", "EXAMPLE.COMuser", t[1]);
            // Types above 8, or below 0, take the key usage into the checksum.
            boolean withUsage = t[0] > 8 || t[0] < 0;
            Checksum sum = withUsage ? new Checksum(t[0], MSG, key, 6) : new Checksum(t[0], MSG, key);
            Checksum in = new Checksum(new DerValue(sum.asn1Encode()));
            assertTrue(in.verifyKeyedChecksum(MSG, key, 6), name);
            assertFalse(in.verifyKeyedChecksum(other, key, 6), name);
            // The older types ignore usage, so type 4 still verifies under usage 7, while type 12
            // must fail under it.
            assertEquals(!withUsage, in.verifyKeyedChecksum(MSG, key, 7), name);
        }
        assertTrue(Checksum.isSupportedType(-138) && Checksum.isSupportedType(1));
    }
}
