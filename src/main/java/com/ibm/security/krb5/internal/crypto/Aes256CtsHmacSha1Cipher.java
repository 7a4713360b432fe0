/*
 * Implements a Kerberos encryption type with 32-byte keys and 16-byte blocks. encrypt puts a
 * random 16-byte confounder in front of the clear data and ciphers the result with a key derived
 * for the encryption usage. It then appends a 12-byte truncated MAC of the confounded clear data,
 * computed with a second key derived for the integrity usage. decrypt reverses these steps, checks
 * the MAC, strips the confounder and stores the result in the instance field plaintext, which
 * decryptedData returns, so decrypt must run first on the same instance. Both usage keys come from
 * deriveKey, which n-folds a constant to one block and encrypts it repeatedly under the base key;
 * stringToKeyPbkdf2 makes password-based base keys with a local PBKDF2 routine followed by
 * deriveKey. The four overloads without a key usage throw instead of working.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.KerberosString;

import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class defines AES 256 key size CTS-mode HMAC SHA-1
 * encryption and decryption operations.
 */
public final class Aes256CtsHmacSha1Cipher extends CipherBase {

    @Override
    public int eType() {
        return EncryptedData.KERB_ETYPE_AES_HMAC_SHA1_256;
    }

    /**
     * Ignores its argument and returns the clear text stored by the most recent decrypt that got
     * past the MAC and length checks, or null before any such call.
     */
    @Override
    public final byte[] decryptedData(byte[] cipherText) {
        return plaintext;
    }

    /**
     * The confounder is one block (16 bytes), matching the random bytes encrypt prepends and
     * decrypt strips.
     */
    @Override
    public int confounderSize() {
        return Aes256CtsHmacSha1Cipher.AES_BLOCK_SIZE;
    }

    /**
     * encrypt adds no padding bytes of its own, so zero is reported.
     */
    @Override
    public int minimumPadSize() {
        return 0;
    }

    @Override
    public int blockSize() {
        return Aes256CtsHmacSha1Cipher.AES_BLOCK_SIZE;
    }

    /**
     * Returns null, and checksumSize and checksumType return -1; the truncated MAC for this type
     * is produced inside encrypt by hmacChecksum.
     */
    @Override
    public byte[] calculateChecksum(byte[] data, int keyType) throws KrbCryptoException {
        return null;
    }

    @Override
    public int checksumSize() {
        return -1;
    }

    @Override
    public int checksumType() {
        return -1;
    }

    /**
     * Key type and encryption type are the same constant.
     */
    @Override
    public int keyType() {
        return EncryptedData.KERB_ETYPE_AES_HMAC_SHA1_256;
    }

    @Override
    public int keySize() {
        return Aes256CtsHmacSha1Cipher.KEY_SIZE_BYTES;
    }

    /**
     * These four overloads take no key usage, so no usage keys can be derived; each one raises an
     * unsupported-operation error through I18NException with message strings[0].
     */
    @Override
    public final byte[] encrypt(byte[] plainText, byte[] key, byte[] ivec) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(strings[0]);
        return null;
    }

    @Override
    public final void decrypt(byte[] cipherText, byte[] key, byte[] ivec) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(strings[0]);
    }

    @Override
    public final byte[] encrypt(byte[] plainText, byte[] key) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(strings[0]);
        return null;
    }

    @Override
    public final void decrypt(byte[] cipherText, byte[] key) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(strings[0]);
    }

    /**
     * Delegates with a null ivec, which the four-argument form replaces with ZERO_IV.
     */
    @Override
    public final void decrypt(byte[] cipherText, byte[] key, int keyUsage) throws KrbApErrException, KrbCryptoException {
        decrypt(cipherText, key, null, keyUsage);
    }

    /**
     * Expects cipherText laid out as the encrypted (confounder || clear data) followed by a
     * 12-byte MAC. Example: a 40-byte cipherText gives eLen 28, so bytes 0..27 are deciphered and
     * bytes 28..39 are the received MAC. If the cipher returns 28 bytes, the first 16 are the
     * confounder and 12 bytes of clear text are stored.
     */
    @Override
    public final void decrypt(byte[] cipherText, byte[] key, byte[] ivec, int keyUsage) throws KrbApErrException, KrbCryptoException {
        // Every debug block is guarded by Krb5Debug.on(7), so the thread-named Krb5Debug object
        // and its message are built only when level 7 tracing is on.
        if (Krb5Debug.on(7)) {
            new Krb5Debug(Aes256CtsHmacSha1Cipher.strings[8] + Thread.currentThread().getName() + Aes256CtsHmacSha1Cipher.strings[7]).out(7, Aes256CtsHmacSha1Cipher.debugPrefix + Aes256CtsHmacSha1Cipher.strings[14] + keyUsage);
        }
        // Argument check.
        checkArguments(cipherText, key, ivec, keyUsage);
        // cipherText must be at least MAC_TRUNCATED_SIZE long so that eLen below is not negative;
        // a cipherText of exactly 12 bytes passes here and yields an empty eData.
        if (cipherText.length < Aes256CtsHmacSha1Cipher.MAC_TRUNCATED_SIZE) {
            I18NException.throwIllegalArgumentException(strings[13]);
        }

        // A missing ivec means an all-zero 16-byte IV; checkArguments has already rejected any
        // non-null IV of another length.
        if (ivec == null) {
            ivec = Aes256CtsHmacSha1Cipher.ZERO_IV;
        }

        byte[] tempKey = null;
        byte[] newKey = null;

        try {
            // generate Ke, which is used by the decryption
            // Ke = dk(key, usage | 0xAA)
            byte[] usage = new byte[5];
            // Fills usage[0..3] with keyUsage in big-endian order; byte 4 is set to the usage-type
            // byte before each derivation, so one buffer serves both keys. Example: keyUsage 3
            // gives 00 00 00 03 AA for the cipher key and 00 00 00 03 55 for the MAC key.
            writeIntBigEndian(keyUsage, usage);
            int eLen = cipherText.length - Aes256CtsHmacSha1Cipher.MAC_TRUNCATED_SIZE;
            byte[] eData = new byte[eLen];
            System.arraycopy(cipherText, 0, eData, 0, eLen);

            // The encryption key is derived first, because the MAC can only be checked against the
            // deciphered data.
            usage[4] = USAGE_ENCRYPTION;
            tempKey = deriveKey(key, usage);

            // decrypt
            final byte[] eClear = aesCtsCrypt(eData, ivec, tempKey, Cipher.DECRYPT_MODE);

            // the last MAC_TRUNCATED_SIZE bytes
            byte[] hmac = new byte[Aes256CtsHmacSha1Cipher.MAC_TRUNCATED_SIZE];
            // The received MAC is the tail of cipherText, starting right after the eLen encrypted
            // bytes.
            System.arraycopy(cipherText, eLen, hmac, 0, hmac.length);

            // integrity key, usage: last byte 0x55
            usage[4] = USAGE_INTEGRITY;
            // The MAC is computed over the whole deciphered buffer, confounder included, which
            // matches what encrypt passes to hmacChecksum.
            newKey = deriveKey(key, usage);
            final byte[] workHmac = hmacChecksum(eClear, newKey);

            // compare the hmac we calculated with the hmac we got in the message
            if (!Arrays.equals(workHmac, hmac)) {
                // On a mismatch, the trace gets a hex dump of the received MAC; a
                // KrbApErrException with code 31 is then thrown and plaintext is left unchanged.
                if (Krb5Debug.on(7)) {
                    Krb5Debug debug = new Krb5Debug(Aes256CtsHmacSha1Cipher.strings[8] + Thread.currentThread().getName() + Aes256CtsHmacSha1Cipher.strings[7]);
                    debug.out(7, Aes256CtsHmacSha1Cipher.debugPrefix + Aes256CtsHmacSha1Cipher.strings[16]);
                    debug.out(7, Aes256CtsHmacSha1Cipher.debugPrefix + Aes256CtsHmacSha1Cipher.strings[12] + new HexDumpEncoder().encodeBuffer(hmac));
                }
                throw new KrbApErrException(31);
            }

            // Checked only after the MAC passes: a deciphered buffer shorter than one block cannot
            // hold the confounder, so it fails with the same code 31 and a message.
            if (eClear.length < Aes256CtsHmacSha1Cipher.AES_BLOCK_SIZE) {
                throw new KrbApErrException(31, Aes256CtsHmacSha1Cipher.strings[17], null);
            }
            // no further confounder validation is possible

            // get rid of the confounder
            plaintext = new byte[eClear.length - Aes256CtsHmacSha1Cipher.AES_BLOCK_SIZE];
            // Stores everything after the 16-byte confounder in the instance field, replacing any
            // earlier result; decryptedData reads it from there.
            System.arraycopy(eClear, Aes256CtsHmacSha1Cipher.AES_BLOCK_SIZE, plaintext, 0, plaintext.length);

            if (Krb5Debug.on(7)) {
                new Krb5Debug(Aes256CtsHmacSha1Cipher.strings[8] + Thread.currentThread().getName() + Aes256CtsHmacSha1Cipher.strings[7]).out(7, Aes256CtsHmacSha1Cipher.debugPrefix + Aes256CtsHmacSha1Cipher.strings[15]);
            }
        } catch (KrbCryptoException | KrbApErrException cryptoException) {
            // Kerberos exceptions pass through unchanged; any other exception from the try block,
            // for example from Cipher or Mac, is wrapped in a KrbCryptoException carrying its
            // text.
            throw cryptoException;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            // Runs on success and on failure, so both derived keys are overwritten with zeros; the
            // null checks cover failures that happen before derivation.
            if (tempKey != null) {
                Arrays.fill(tempKey, (byte) 0);
            }
            if (newKey != null) {
                Arrays.fill(newKey, (byte) 0);
            }
        }
    }

    @Override
    public final byte[] encrypt(byte[] plaintextData, byte[] key, int keyUsage) throws KrbCryptoException {
        return encrypt(plaintextData, key, null, keyUsage);
    }

    @Override
    public final byte[] encrypt(byte[] clearData, byte[] key, byte[] ivec, int keyUsage) throws KrbCryptoException {
        if (Krb5Debug.on(7)) {
            (new Krb5Debug(Aes256CtsHmacSha1Cipher.strings[8] + Thread.currentThread().getName() + Aes256CtsHmacSha1Cipher.strings[7])).out(7, Aes256CtsHmacSha1Cipher.debugPrefix + Aes256CtsHmacSha1Cipher.strings[31] + keyUsage);
        }
        // Argument check.
        checkArguments(clearData, key, ivec, keyUsage);

        if (ivec == null) {
            ivec = Aes256CtsHmacSha1Cipher.ZERO_IV;
        }

        byte[] newKey = null;
        byte[] temp = null;
        try {

            // generate Ke and Ki, which will be used with the confounder to
            // generate the encrypted data. Ke is generated by calculating
            // Ke = dk(key, usage | 0xAA)
            // and Ki is generated by calculating
            // Ki = dk(key, usage | 0x55)
            // both keys are generated here so that no further recalculation
            // is required when generating hmac below to append to the encrypted data.
            byte[] usage = new byte[5];
            // Same usage layout as decrypt: four big-endian bytes of keyUsage, then
            // USAGE_ENCRYPTION for the cipher key and USAGE_INTEGRITY for the MAC key.
            writeIntBigEndian(keyUsage, usage);
            usage[4] = USAGE_ENCRYPTION;
            newKey = deriveKey(key, usage);
            usage[4] = USAGE_INTEGRITY;
            temp = deriveKey(key, usage);

            // generate confounder
            byte[] conf = RandomBytes.generate(Aes256CtsHmacSha1Cipher.AES_BLOCK_SIZE);

            // gather data for later encryption
            byte[] encryptdata = new byte[conf.length + clearData.length];

            // The confounder occupies bytes 0..15, and clearData follows from byte 16.
            System.arraycopy(conf, 0, encryptdata, 0, conf.length);
            System.arraycopy(clearData, 0, encryptdata, conf.length, clearData.length);

            if (Krb5Debug.on(7)) {
                Krb5Debug dbg = new Krb5Debug(Aes256CtsHmacSha1Cipher.strings[8] + Thread.currentThread().getName() + Aes256CtsHmacSha1Cipher.strings[7]);
                dbg.out(7, Aes256CtsHmacSha1Cipher.debugPrefix + Aes256CtsHmacSha1Cipher.strings[30] + conf.length);
                dbg.out(7, Aes256CtsHmacSha1Cipher.debugPrefix + Aes256CtsHmacSha1Cipher.strings[28] + clearData.length);
                dbg.out(7, Aes256CtsHmacSha1Cipher.debugPrefix + Aes256CtsHmacSha1Cipher.strings[33] + encryptdata.length);
            }
            // encrypt
            final byte[] output = aesCtsCrypt(encryptdata, ivec, newKey, Cipher.ENCRYPT_MODE);
            if (Krb5Debug.on(7)) {
                (new Krb5Debug(Aes256CtsHmacSha1Cipher.strings[8] + Thread.currentThread().getName() + Aes256CtsHmacSha1Cipher.strings[7])).out(7, Aes256CtsHmacSha1Cipher.debugPrefix + Aes256CtsHmacSha1Cipher.strings[29] + output.length);
            }
            // generate mac with the integrity key derived above
            final byte[] hmac = hmacChecksum(encryptdata, temp);

            // The MAC goes after the ciphertext, which is where decrypt looks for it.
            byte[] result = new byte[output.length + hmac.length];
            System.arraycopy(output, 0, result, 0, output.length);
            System.arraycopy(hmac, 0, result, output.length, hmac.length);

            if (Krb5Debug.on(7)) {
                Krb5Debug debug = new Krb5Debug(Aes256CtsHmacSha1Cipher.strings[8] + Thread.currentThread().getName() + Aes256CtsHmacSha1Cipher.strings[7]);
                debug.out(7, Aes256CtsHmacSha1Cipher.debugPrefix + Aes256CtsHmacSha1Cipher.strings[32]);
                debug.out(7, result);
            }

            return result;
        } catch (KrbCryptoException cryptoException) {
            // Unlike decrypt, only KrbCryptoException is rethrown as is; anything else raised in
            // the try block is wrapped.
            throw cryptoException;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            // Zeroes both derived keys whether or not encryption succeeded.
            if (newKey != null) {
                Arrays.fill(newKey, (byte) 0);
            }
            if (temp != null) {
                Arrays.fill(temp, (byte) 0);
            }
        }
    }

    /**
     * Rejects a null data array, a null key, a key that is not KEY_SIZE_BYTES (32) long, and a
     * non-null ivec that is not AES_BLOCK_SIZE (16) long. A null ivec is allowed because the
     * callers substitute ZERO_IV. When called from encrypt, the first parameter is the clear data.
     */
    private void checkArguments(byte[] cipherText, byte[] key, byte ivec[], int keyUsage) {
        if (cipherText == null) {
            I18NException.throwIllegalArgumentException(strings[21]);
        }

        if (key == null) {
            I18NException.throwIllegalArgumentException(strings[20]);
        }

        if (key.length != KEY_SIZE_BYTES) {
            I18NException.throwIllegalArgumentException(strings[22], new Integer[]{Integer.valueOf(KEY_SIZE_BYTES), Integer.valueOf(key.length)});
        }

        if (ivec != null && ivec.length != AES_BLOCK_SIZE) {
            I18NException.throwIllegalArgumentException(strings[19], new Integer[]{Integer.valueOf(AES_BLOCK_SIZE), Integer.valueOf(ivec.length)});
        }
    }

    /**
     * One-shot cipher with the transformation named by strings[6]. deriveKey calls it with a
     * single 16-byte block and a null ivec, which becomes ZERO_IV. Any failure is wrapped in a
     * KrbCryptoException.
     */
    public static final byte[] aesCbcCrypt(byte[] clearData, byte[] ivec, byte[] keybytes, int mode) throws KrbCryptoException {
        try {
            final Cipher cipher = Cipher.getInstance(Aes256CtsHmacSha1Cipher.strings[6]);
            // The key algorithm is the part of strings[6] before the first slash.
            final SecretKeySpec key = new SecretKeySpec(keybytes, Aes256CtsHmacSha1Cipher.strings[6].split("/")[0]);
            if (ivec == null) {
                ivec = Aes256CtsHmacSha1Cipher.ZERO_IV;
            }
            // A new SecureRandom is created on every call and passed to init.
            cipher.init(mode, key, new IvParameterSpec(ivec), new SecureRandom());

            final byte[] output = cipher.doFinal(clearData);
            if (Krb5Debug.on(7)) {
                new Krb5Debug(Aes256CtsHmacSha1Cipher.strings[8] + Thread.currentThread().getName() + Aes256CtsHmacSha1Cipher.strings[7]).out(7, Aes256CtsHmacSha1Cipher.debugPrefix + Aes256CtsHmacSha1Cipher.strings[5]);
            }
            return output;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * Works like aesCbcCrypt but with the transformation named by strings[9]; encrypt and decrypt
     * use it for the message body. The key algorithm is still taken from strings[6].
     */
    public static final byte[] aesCtsCrypt(byte[] input, byte[] ivec, byte[] keybytes, int mode) throws KrbCryptoException {
        try {
            final Cipher cipher = Cipher.getInstance(Aes256CtsHmacSha1Cipher.strings[9]);
            final SecretKeySpec key = new SecretKeySpec(keybytes, Aes256CtsHmacSha1Cipher.strings[6].split("/")[0]);
            if (ivec == null) {
                ivec = Aes256CtsHmacSha1Cipher.ZERO_IV;
            }
            cipher.init(mode, key, new IvParameterSpec(ivec), new SecureRandom());

            final byte[] output = cipher.doFinal(input);
            if (Krb5Debug.on(7)) {
                new Krb5Debug(Aes256CtsHmacSha1Cipher.strings[8] + Thread.currentThread().getName() + Aes256CtsHmacSha1Cipher.strings[7]).out(7, Aes256CtsHmacSha1Cipher.debugPrefix + Aes256CtsHmacSha1Cipher.strings[5]);
            }
            return output;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * Computes a MAC with the algorithm named by strings[2] under the given key and returns only
     * its first MAC_TRUNCATED_SIZE (12) bytes. Mac failures are wrapped in KrbCryptoException; the
     * MAC must be at least 12 bytes long for the copy below.
     */
    static final byte[] hmacChecksum(byte[] data, byte[] key) throws KrbCryptoException {
        byte[] output = null;
        try {
            final Mac mac = Mac.getInstance(Aes256CtsHmacSha1Cipher.strings[2]);

            final SecretKeySpec keySpec = new SecretKeySpec(key, Aes256CtsHmacSha1Cipher.strings[11]);
            mac.init(keySpec);

            mac.update(data);
            output = mac.doFinal();
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
        final byte[] output12 = new byte[MAC_TRUNCATED_SIZE];
        System.arraycopy(output, 0, output12, 0, output12.length);

        // The full MAC output is zeroed once its first 12 bytes have been copied out.
        Arrays.fill(output, (byte) 0);
        /* verify what we have in case anything went wrong here */
        if (output12.length != MAC_TRUNCATED_SIZE) {
            throw new KrbCryptoException(Aes256CtsHmacSha1Cipher.strings[10], new Integer[]{Integer.valueOf(output12.length), Integer.valueOf(MAC_TRUNCATED_SIZE)});
        }

        return output12;
    }


    //////////////////////// start of algorithm helper functions ///////////////////////////////////////
    static final void writeIntBigEndian(int intVal, byte[] buffer) {
        //the nth most significant byte is (byte) (intVal >>> (24 - (n) * 8));
        buffer[0] = (byte) (intVal >>> 24);
        // Only buffer[0..3] are written; encrypt and decrypt pass a 5-byte array and set buffer[4]
        // themselves. Example: 0x01020304 yields 01 02 03 04.
        buffer[1] = (byte) (intVal >>> 16);
        buffer[2] = (byte) (intVal >>> 8);
        buffer[3] = (byte) intVal;
    }

    /**
     * Same big-endian layout as writeIntBigEndian, but written into a fresh 4-byte array; used by
     * deriveKeyFromInt.
     */
    private static final byte[] intToBytes(int intValue) {
        byte[] baos = new byte[4];
        baos[0] = (byte) (intValue >>> 24);
        baos[1] = (byte) (intValue >>> 16);
        baos[2] = (byte) (intValue >>> 8);
        baos[3] = (byte) intValue;

        return baos;
    }

    //////////////////////// start of key derive functions ///////////////////////////////////////

    public static final byte[] stringToKeyPbkdf2(String psswd, String salt, int iterationCount) throws KrbCryptoException {
        // check if password is null
        if (psswd == null) {
            // A null password is rejected; a null salt is allowed and passed on as null.
            I18NException.throwIllegalArgumentException(strings[3]);
        }
        // check validation of the iterations
        int iterations = PBKDF2_DEFAULT_ITERATIONS;
        // Counts below PBKDF2_MAX_ITERATIONS are used as given, including zero or negative ones; a
        // count of 1000000 or more falls back to PBKDF2_DEFAULT_ITERATIONS (4096).
        if (iterationCount < PBKDF2_MAX_ITERATIONS) {
            iterations = iterationCount;
        }

        // An unavailable Mac algorithm surfaces here as KrbCryptoException.
        Mac prf = null;
        try {
            prf = Mac.getInstance(Aes256CtsHmacSha1Cipher.strings[2]);
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }

        // choose the charset used for the password and the salt
        if (KerberosString.isUtf8()) {
            // The charset is stored in the static charset field, replacing the value set by the
            // static initializer, and then encodes both the password and the salt.
            Aes256CtsHmacSha1Cipher.charset = Charset.forName(Aes256CtsHmacSha1Cipher.strings[4]);
        } else {
            Aes256CtsHmacSha1Cipher.charset = Charset.forName(Aes256CtsHmacSha1Cipher.strings[1]);
        }
        Aes256CtsHmacSha1Cipher.charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);

        byte[] saltbytes = null;

        if (salt != null)
            saltbytes = salt.getBytes(Aes256CtsHmacSha1Cipher.charset);

        // Requests 256 bits (32 bytes), which matches KEY_SIZE_BYTES, so the PBKDF2 output is a
        // valid base key for the following deriveKey with KERBEROS_CONSTANT.
        byte[] out = pbkdf2(prf, psswd.getBytes(Aes256CtsHmacSha1Cipher.charset), saltbytes, iterations, 256);
        byte[] rawkey = deriveKey(out, KERBEROS_CONSTANT);

        return rawkey;
    }

    /**
     * String-to-key conversion
     * from password to base key
     */
    public static final byte[] stringToKey(String psswd) throws KrbCryptoException {
        // Uses no salt and 4096 iterations.
        return stringToKeyPbkdf2(psswd, null, 4096);
    }

    /**
     * Uses the given salt and 4096 iterations.
     */
    public static final byte[] stringToKey(String psswd, String salt) throws KrbCryptoException {
        return stringToKeyPbkdf2(psswd, salt, 4096);
    }

    // derives a key from the base key and the encoded bytes of a string
    public static final byte[] deriveKeyFromString(byte[] keyBytes, String krstring) throws KrbCryptoException {
        // A null string is rejected. The string is encoded with strings[4] when
        // KerberosString.isUtf8() is true, otherwise with strings[23], and the bytes become the
        // deriveKey constant.
        if (krstring == null) {
            I18NException.throwIllegalArgumentException(strings[24]);
        }

        byte[] krbstringBytes = null;
        try {
            krbstringBytes = KerberosString.isUtf8() ? krstring.getBytes(strings[4]) : krstring.getBytes(strings[23]);
        } catch (Exception e) {
            // fall back to platform's default encoding
            krbstringBytes = krstring.getBytes();
        }

        return deriveKey(keyBytes, krbstringBytes);
    }

    public static final byte[] deriveKeyFromInt(byte[] keyBytes, int keyUsage) throws KrbCryptoException {
        // The constant is the four big-endian bytes of keyUsage, without the trailing usage-type
        // byte that encrypt and decrypt add; its length is not one block, so deriveKey n-folds it.
        return deriveKey(keyBytes, intToBytes(keyUsage));
    }

    public static final byte[] deriveKey(byte[] baseKey, byte[] constant) throws KrbCryptoException {
        // Requires a non-null base key of exactly KEY_SIZE_BYTES (32) bytes and a non-null
        // constant of any length.
        if (baseKey == null) {
            I18NException.throwIllegalArgumentException(strings[20]);
        }

        if (constant == null) {
            I18NException.throwIllegalArgumentException(strings[24]);
        }

        if (baseKey.length != KEY_SIZE_BYTES) {
            I18NException.throwIllegalArgumentException(strings[22], new Integer[]{Integer.valueOf(KEY_SIZE_BYTES), Integer.valueOf(baseKey.length)});
        }

        if (Krb5Debug.on(7)) {
            Krb5Debug debug = new Krb5Debug(Aes256CtsHmacSha1Cipher.strings[8] + Thread.currentThread().getName() + Aes256CtsHmacSha1Cipher.strings[7]);
            debug.out(7, Aes256CtsHmacSha1Cipher.debugPrefix + Aes256CtsHmacSha1Cipher.strings[27]);
            debug.out(7, Aes256CtsHmacSha1Cipher.debugPrefix + Aes256CtsHmacSha1Cipher.strings[26]);
            debug.out(7, constant);
        }

        byte[] DR = null;
        byte[] TCipherText = null;
        byte[] rawkey = new byte[KEY_SIZE_BYTES];

        // nfold iv to AES_BLOCK_SIZE bytes

        if (constant.length == AES_BLOCK_SIZE) {
            // A constant that is already one block long is used as is; any other length, such as
            // the 5-byte usage arrays, is n-folded to 16 bytes.
            DR = new byte[AES_BLOCK_SIZE];
            System.arraycopy(constant, 0, DR, 0, AES_BLOCK_SIZE);
        } else {
            NFold nfold = new NFold(constant);
            DR = nfold.fold(AES_BLOCK_SIZE);
        }

        int next = 0;
        // Each round encrypts the current block under the base key and appends the result. With
        // 32-byte keys and 16-byte blocks this takes exactly two rounds: the first fills
        // rawkey[0..15], and the second fills rawkey[16..31] and breaks.
        while (next < KEY_SIZE_BYTES) {
            // random-to-key function from standard
            TCipherText = aesCbcCrypt(DR, null, baseKey, Cipher.ENCRYPT_MODE);

            // When no more than one block remains, only KEY_SIZE_BYTES - next bytes are copied and
            // the loop ends; with 32-byte keys this happens in the second round, with 16 bytes.
            if (KEY_SIZE_BYTES - next <= AES_BLOCK_SIZE) {
                System.arraycopy(TCipherText, 0, rawkey, next, KEY_SIZE_BYTES - next);
                break;
            }
            System.arraycopy(TCipherText, 0, rawkey, next, AES_BLOCK_SIZE);

            // update for next round
            next += AES_BLOCK_SIZE;
            // Each output block becomes the next input, so the second half of the key differs from
            // the first.
            System.arraycopy(TCipherText, 0, DR, 0, AES_BLOCK_SIZE);
        }

        // Clears the intermediate blocks; TCipherText is non-null here because the loop body runs
        // at least once.
        Arrays.fill(DR, (byte) 0);
        Arrays.fill(TCipherText, (byte) 0);

        byte[] derivedKey = new byte[KEY_SIZE_BYTES];
        System.arraycopy(rawkey, 0, derivedKey, 0, KEY_SIZE_BYTES);
        if (Krb5Debug.on(7)) {
            new Krb5Debug(Aes256CtsHmacSha1Cipher.strings[8] + Thread.currentThread().getName() + Aes256CtsHmacSha1Cipher.strings[7]).out(7, Aes256CtsHmacSha1Cipher.debugPrefix + Aes256CtsHmacSha1Cipher.strings[25]);
        }

        return derivedKey;
    }

    /**
     * PBKDF2 with the given Mac as PRF: output block i is the XOR of U1..Uc, where U1 =
     * MAC(password, salt || big-endian i) and each later Uj = MAC(password, Uj-1). keySize is in
     * bits. A GeneralSecurityException becomes a RuntimeException with message strings[18].
     */
    private static byte[] pbkdf2(Mac mac, byte[] password, byte[] salt, int iterations, int keySize) {
        int dkLen = keySize / 8;
        byte[] generatedKey = new byte[dkLen];

        try {
            int hLen = mac.getMacLength();
            // l is the number of MAC-sized blocks needed, rounded up, and r is how many bytes of
            // the last block are used. Example: dkLen 32 with a 20-byte MAC gives l = (32 + 19) /
            // 20 = 2 and r = 32 - 20 = 12.
            int l = (dkLen + hLen - 1) / hLen;
            int r = dkLen - (l - 1) * hLen;
            byte[] ui = new byte[hLen];
            byte[] ti = new byte[hLen];

            // The password bytes are the Mac key for every block; doFinal resets the Mac to that
            // key, so it is reused without a new init.
            mac.init(new SecretKeySpec(password, mac.getAlgorithm()));
            byte[] bi_tmp = new byte[4];
            for (int i = 1; i <= l; i++) {
                mac.update(salt);
                // The block index i is written big-endian into four bytes after the salt; for i =
                // 1 this is 00 00 00 01.
                bi_tmp[3] = (byte) (i);
                bi_tmp[2] = (byte) ((i >> 8) & 0xFF);
                bi_tmp[1] = (byte) ((i >> 16) & 0xFF);
                bi_tmp[0] = (byte) ((i >> 24) & 0xFF);

                mac.update(bi_tmp);
                mac.doFinal(ui, 0);

                // ti starts as U1 and accumulates the XOR of each later U.
                System.arraycopy(ui, 0, ti, 0, ui.length);

                // ui is overwritten in place with the next U; a count of 1 or less skips this
                // loop, so ti is just U1.
                for (int j = 2; j <= iterations; j++) {
                    mac.update(ui);
                    mac.doFinal(ui, 0);
                    // ui = prf(password, ui-1)
                    for (int k = 0; k < ui.length; k++) {
                        ti[k] ^= ui[k];
                    }
                }
                // The last block contributes only r bytes, so generatedKey ends exactly at dkLen.
                if (i == l) {
                    System.arraycopy(ti, 0, generatedKey, (i - 1) * hLen, r);
                } else {
                    System.arraycopy(ti, 0, generatedKey, (i - 1) * hLen, hLen);
                }
            }
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(Aes256CtsHmacSha1Cipher.strings[18]);
        }

        return generatedKey;
    }

    ////////////////////////////  Instance variables  /////////////////////////////////////////

    // hold the clear text.
    private byte[] plaintext = null;

    ////////////////////////////  Constants  ////////////////////////////////////////

    public static final int KEY_USAGE_1 = 1;
    /**
     * Named key-usage numbers whose values equal their suffixes; encrypt and decrypt accept any
     * int usage, not only these.
     */
    public static final int KEY_USAGE_2 = 2;
    public static final int KEY_USAGE_3 = 3;
    public static final int KEY_USAGE_4 = 4;
    public static final int KEY_USAGE_5 = 5;
    public static final int KEY_USAGE_6 = 6;
    public static final int KEY_USAGE_7 = 7;
    public static final int KEY_USAGE_8 = 8;
    public static final int KEY_USAGE_9 = 9;
    public static final int KEY_USAGE_10 = 10;
    public static final int KEY_USAGE_11 = 11;
    public static final int KEY_USAGE_12 = 12;
    public static final int KEY_USAGE_13 = 13;
    public static final int KEY_USAGE_14 = 14;
    public static final int KEY_USAGE_15 = 15;
    public static final int KEY_USAGE_16 = 16;
    public static final int KEY_USAGE_17 = 17;
    public static final int KEY_USAGE_18 = 18;
    public static final int KEY_USAGE_19 = 19;
    public static final int KEY_USAGE_20 = 20;
    public static final int KEY_USAGE_21 = 21;
    public static final int KEY_USAGE_22 = 22;
    public static final int KEY_USAGE_23 = 23;
    public static final int KEY_USAGE_24 = 24;

    public static final byte USAGE_INTEGRITY_SEED = (byte) 0x99;
    /**
     * The fifth byte of the usage constant: 0xAA selects the cipher key and 0x55 the MAC key in
     * encrypt and decrypt.
     */
    public static final byte USAGE_ENCRYPTION = (byte) 0xAA;
    public static final byte USAGE_INTEGRITY = (byte) 0x55;

    /**
     * Sets the IV length, the confounder length and the n-fold width in deriveKey.
     */
    public static final int AES_BLOCK_SIZE = 16;

    public static final int CHECKSUM_SIZE = 12;

    /**
     * Length of the MAC kept by hmacChecksum and appended by encrypt; decrypt requires at least
     * this many input bytes.
     */
    public static final int MAC_TRUNCATED_SIZE = 12;

    public static final int PBKDF2_DEFAULT_ITERATIONS = 4096;

    /**
     * Exclusive bound: stringToKeyPbkdf2 uses a requested count only if it is below this value.
     */
    public static final int PBKDF2_MAX_ITERATIONS = 1000000;

    /**
     * Length required of every base key passed to encrypt, decrypt and deriveKey, and the length
     * of each derived key.
     */
    public static final int KEY_SIZE_BYTES = 32;

    public static final int DERIVED_KEY_SIZE_BYTES = 32;

    private static final byte[] EMPTY_BYTES = new byte[0];
    /**
     * Used whenever a null IV is given, in encrypt, decrypt, aesCbcCrypt and aesCtsCrypt.
     */
    private static final byte[] ZERO_IV = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
    /**
     * Set by the static initializer and overwritten by each stringToKeyPbkdf2 call.
     */
    private static Charset charset;
    private static String debugPrefix;
    private static final String[] strings;

    static {
        // Built once when the class is loaded. Each entry goes through decodeChars and then
        // decodeString, and code elsewhere refers to entries only by index.
        strings = new String[]{
                decodeString(decodeChars("30\014Gk?l\000D~7'[Ez!7\034Ez4")),
                decodeString(decodeChars("\031\021:\032'hwL\032.")),
                decodeString(decodeChars("\030/\024TL\030\003D")),
                decodeString(decodeChars("30\014Gk?l\005Vl#5\032E{~,\000[s")),
                decodeString(decodeChars("\005\0263\032'")),
                decodeString(decodeChars("\021\007&\027p%6\005Bkp0\020V{)")),
                decodeString(decodeChars("\021\007&\030\\\022\001Zyp\000#\021Sv>%")),
                decodeString(decodeChars("jb")),
                decodeString(decodeChars("\021'\006\005*f\001\001DW=#\026dw1s6^o8'\007\015?")),
                decodeString(decodeChars("\021\007&\030\\\004\021Zyp\000#\021Sv>%")),
                decodeString(decodeChars("30\014Gk?l\030V|~.\020Yx$*")),
                decodeString(decodeChars("\030/\024TL\030\003D")),
                decodeString(decodeChars("\002'\026Rv&'\021\027|8'\026\\l%/O\027")),
                decodeString(decodeChars("30\014Gk?l\026^o8'\007\031l8-\007C")),
                decodeString(decodeChars("\024'\026Ef 6Y\027t5;UBl1%\020\027")),
                decodeString(decodeChars("\024'\026Ef 6\020S")),
                decodeString(decodeChars("\023*\020Tt#7\030\027r91\030Vk3*")),
                decodeString(decodeChars("30\014Gk?l\005[~9,[Dw?0\001")),
                decodeString(decodeChars("\000\000>sYbb\023Vv<'\021")),
                decodeString(decodeChars("30\014Gk?l\034A1#+\017R")),
                decodeString(decodeChars("30\014Gk?l\036Rf~,\000[s")),
                decodeString(decodeChars("30\014Gk?l\021Vk1l\033Bs<")),
                decodeString(decodeChars("30\014Gk?l\036Rf~1\034Mz")),
                decodeString(decodeChars("\031\021:\032'hwL\032.")),
                decodeString(decodeChars("30\014Gk?l\026Xq#6\024Yk~,\000[s")),
                decodeString(decodeChars("\033'\014\027{50\034Az4")),
                decodeString(decodeChars("\024'\007^i16\034Xqp!\032Yl$#\033C%")),
                decodeString(decodeChars("\024'\007^i9,\022\027t5;")),
                decodeString(decodeChars("\000.\024^qp6\020Okp.\020Yx$*O\027")),
                decodeString(decodeChars("\023+\005_z\"b\032Bk 7\001\027s5,\022Cwjb")),
                decodeString(decodeChars("\023-\033Qp%,\021Rmp.\020Yx$*O\027")),
                decodeString(decodeChars("\025,\026Ef 6Y\027t5;UBl1%\020\027")),
                decodeString(decodeChars("\025,\026Ef 6\020S%")),
                decodeString(decodeChars("\024#\001V?$-URq30\014Gkp.\020Yx$*O\027"))
        };
        // Default charset until stringToKeyPbkdf2 first replaces it.
        charset = Charset.forName(strings[1]);
        // Prefix put before every trace message; it uses the same two-step decoding as the table.
        debugPrefix = decodeString(decodeChars("\021\007&\005*fxU"));
    }

    // first step of the string decoding: a single character is xor-ed with 0x1f
    private static char[] decodeChars(String encoded) {
        char[] chars = encoded.toCharArray();
        int length;
        do {
            length = chars.length;
            // Inputs of two or more characters are returned unchanged, so only a one-character
            // input is changed by the XOR below.
            if (length >= 2) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x1f;
        return chars;
    }

    // second step of the string decoding: each character is xor-ed with a rotating key
    private static String decodeString(char[] chars) {
        int index = 0;
        do {
            int key;
            // The key repeats with period 5: 80, 66, 117, 55 and 31 for positions 0 to 4, then
            // from 80 again at position 5; for example, position 7 uses 117.
            switch (index % 5) {
                case 0:
                    key = 80;
                    break;
                case 1:
                    key = 66;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 31;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        // Interned, so equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
