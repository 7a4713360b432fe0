/*
 * Encrypts and decrypts with a 16-byte-block cipher and 16-byte keys, keyed per message usage, and
 * derives keys from passwords. Encrypt prepends a random 16-byte confounder to the plaintext and
 * encrypts the result under one derived key. It then appends the first 12 bytes of a MAC over the
 * unencrypted confounder plus plaintext, keyed by a second derived key. Decrypt splits off those
 * 12 bytes, decrypts, recomputes and compares the MAC, strips the confounder, and keeps the
 * plaintext in lastDecryptedData for decryptedData. deriveKey n-folds a constant to 16 bytes and
 * encrypts it under the base key. stringToKey feeds a PBKDF2 result into deriveKey. All messages
 * and algorithm names come from a string table built once in the static initializer.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.KerberosString;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCtsHmacSha1Cipher extends CipherBase {

	@Override
	public int eType() {
		return EncryptedData.KERB_ETYPE_AES_HMAC_SHA1_128;
	}

	@Override
	public final byte[] decryptedData(byte[] bs) {
		return this.lastDecryptedData;
	}

	@Override
	public int confounderSize() {
		return confounderLength;
	}

	@Override
	public int minimumPadSize() {
		return 0;
	}

	@Override
	public int blockSize() {
		return 16;
	}

	@Override
	public byte[] calculateChecksum(byte[] data, int size) throws KrbCryptoException {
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

	@Override
	public int keyType() {
		return EncryptedData.KERB_ETYPE_AES_HMAC_SHA1_128;
	}

	@Override
	public int keySize() {
		return keySizeBytes;
	}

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

	@Override
	public final void decrypt(byte[] cipherText, byte[] key, int keyUsage) throws KrbApErrException, KrbCryptoException {
		// A null ivec is replaced by the shared all-zero 16-byte IV in the four-argument form.
		this.decrypt(cipherText, key, null, keyUsage);
	}

	@Override
	public final void decrypt(byte[] cipherText, byte[] key, byte[] ivec, int keyUsage) throws KrbApErrException, KrbCryptoException {
		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
			new Krb5Debug(strings[4] + Thread.currentThread().getName() + strings[2]).out(Krb5Debug.CRYPTO, debugPrefix + strings[14] + keyUsage);
		}
		this.validateArguments(cipherText, key, ivec, keyUsage);
		// Input shorter than the 12-byte MAC cannot be split into ciphertext and MAC.
		if (cipherText.length < macSizeBytes) {
			I18NException.throwIllegalArgumentException(strings[12]);
		}
		if (ivec == null) {
			ivec = zeroIv;
		}
		byte[] encryptionKey = null;
		byte[] integrityKey = null;
		try {
			// Five-byte derivation constant: four big-endian usage bytes, then a tag byte that
			// picks the key. For usage 3 this is 00 00 00 03 followed by 0xAA (encryptionKeyTag)
			// or 0x55 (integrityKeyTag).
			byte[] usage = new byte[5];
			AesCtsHmacSha1Cipher.writeBigEndianInt(keyUsage, usage);
			// Everything before the final 12 bytes is ciphertext; for a 44-byte input, bytes 0..31
			// are decrypted and bytes 32..43 are the received MAC.
			int eLen = cipherText.length - macSizeBytes;
			byte[] eData = new byte[eLen];
			System.arraycopy(cipherText, 0, eData, 0, eLen);
			usage[4] = encryptionKeyTag;
			encryptionKey = AesCtsHmacSha1Cipher.deriveKey(key, usage);
			byte[] eClear = AesCtsHmacSha1Cipher.aesCtsCrypt(eData, ivec, encryptionKey, Cipher.DECRYPT_MODE);
			byte[] hmac = new byte[macSizeBytes];
			System.arraycopy(cipherText, eLen, hmac, 0, macSizeBytes);
			usage[4] = integrityKeyTag;
			integrityKey = AesCtsHmacSha1Cipher.deriveKey(key, usage);
			// The MAC is recomputed over the decrypted data, including the confounder, to match
			// how encrypt computed it.
			byte[] workHmac = AesCtsHmacSha1Cipher.hmacSha1Truncated(eClear, integrityKey);
			// A mismatch raises error code 31 and no plaintext is stored, so lastDecryptedData
			// still holds the previous result.
			if (!Arrays.equals(workHmac, hmac)) {
				if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
					Krb5Debug krb5Debug = new Krb5Debug(strings[4] + Thread.currentThread().getName() + strings[2]);
					krb5Debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[15]);
					krb5Debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[13] + new HexDumpEncoder().encodeBuffer(hmac));
				}
				throw new KrbApErrException(31);
			}
			// Checked only after the MAC has passed; decrypted data shorter than the 16-byte
			// confounder raises the same error code 31.
			if (eClear.length < confounderLength) {
				throw new KrbApErrException(31, strings[11], null);
			}
			// Continuing the 44-byte example, 32 decrypted bytes minus the 16-byte confounder
			// leave 16 bytes of plaintext.
			byte[] plaintext = new byte[eClear.length - confounderLength];
			System.arraycopy(eClear, confounderLength, plaintext, 0, plaintext.length);
			this.lastDecryptedData = plaintext;
			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				Krb5Debug krb5Debug = new Krb5Debug(strings[4] + Thread.currentThread().getName() + strings[2]);
				String dump = new HexDumpEncoder().encodeBuffer(this.lastDecryptedData);
				krb5Debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[10] + dump);
			}
		}
		catch (KrbCryptoException | KrbApErrException krbCryptoException) {
			throw krbCryptoException;
		}
		catch (Exception exception) {
			throw new KrbCryptoException(exception.toString(), true);
		}
		finally {
			// Both derived keys are zeroed on every exit path, including after a MAC failure.
			if (encryptionKey != null) {
				Arrays.fill(encryptionKey, (byte)0);
			}
			if (integrityKey != null) {
				Arrays.fill(integrityKey, (byte)0);
			}
		}
	}

	@Override
	public final byte[] encrypt(byte[] clearData, byte[] key, int keyUsage) throws KrbCryptoException {
		// Passing null selects the all-zero IV in the four-argument form.
		return this.encrypt(clearData, key, null, keyUsage);
	}

	@Override
	public final byte[] encrypt(byte[] clearData, byte[] key, byte[] ivec, int keyUsage) throws KrbCryptoException {
		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
			new Krb5Debug(strings[4] + Thread.currentThread().getName() + strings[2]).out(Krb5Debug.CRYPTO, debugPrefix + strings[9] + keyUsage);
		}
		this.validateArguments(clearData, key, ivec, keyUsage);
		if (ivec == null) {
			ivec = zeroIv;
		}
		byte[] encryptionKey = null;
		byte[] integrityKey = null;
		try {
			// Same five-byte layout as in decrypt, so the keys derived here match the ones decrypt
			// derives for the same usage.
			byte[] usage = new byte[5];
			AesCtsHmacSha1Cipher.writeBigEndianInt(keyUsage, usage);
			usage[4] = encryptionKeyTag;
			encryptionKey = AesCtsHmacSha1Cipher.deriveKey(key, usage);
			usage[4] = integrityKeyTag;
			integrityKey = AesCtsHmacSha1Cipher.deriveKey(key, usage);
			// A fresh random confounder makes repeated encryptions of the same data under the same
			// key produce different ciphertext.
			byte[] confounder = RandomBytes.generate(confounderLength);
			byte[] encryptData = new byte[confounder.length + clearData.length];
			System.arraycopy(confounder, 0, encryptData, 0, confounder.length);
			System.arraycopy(clearData, 0, encryptData, confounder.length, clearData.length);
			byte[] output = AesCtsHmacSha1Cipher.aesCtsCrypt(encryptData, ivec, encryptionKey, Cipher.ENCRYPT_MODE);
			// The MAC covers the confounder and plaintext before encryption, not the ciphertext;
			// decrypt depends on this order.
			byte[] hmac = AesCtsHmacSha1Cipher.hmacSha1Truncated(encryptData, integrityKey);
			// Output layout: cipher output followed by the 12-byte truncated MAC, which is the
			// split decrypt expects.
			byte[] result = new byte[output.length + hmac.length];
			System.arraycopy(output, 0, result, 0, output.length);
			System.arraycopy(hmac, 0, result, output.length, hmac.length);
			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				Krb5Debug krb5Debug = new Krb5Debug(strings[4] + Thread.currentThread().getName() + strings[2]);
				String dump = new HexDumpEncoder().encodeBuffer(result);
				krb5Debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[8] + dump);
			}
			return result;
		}
		catch (KrbCryptoException krbCryptoException) {
			throw krbCryptoException;
		}
		catch (Exception exception) {
			throw new KrbCryptoException(exception.toString(), true);
		}
		finally {
			if (encryptionKey != null) {
				Arrays.fill(encryptionKey, (byte)0);
			}
			if (integrityKey != null) {
				Arrays.fill(integrityKey, (byte)0);
			}
		}
	}

	/**
	 * Requires non-null data and a key of exactly keySize() bytes, which is 16. A null ivec is
	 * accepted, but a non-null one must be 16 bytes.
	 */
	private void validateArguments(byte[] data, byte[] key, byte[] ivec, int keyUsage) {
		if (data == null) {
			I18NException.throwIllegalArgumentException(strings[21]);
		}
		if (key == null) {
			I18NException.throwIllegalArgumentException(strings[22]);
		}
		if (key.length != this.keySize()) {
			I18NException.throwIllegalArgumentException(strings[20], new Integer[]{new Integer(this.keySize()), new Integer(key.length)});
		}
		if (ivec != null && ivec.length != ivLength) {
			I18NException.throwIllegalArgumentException(strings[23], new Integer[]{new Integer(ivLength), new Integer(ivec.length)});
		}
	}

	/**
	 * Encrypts or decrypts with the transformation in string-table entry 1, using a new cipher
	 * each call. The key spec's algorithm is the text before the first '/' of that entry. A null
	 * ivec means the shared zero IV.
	 */
	public static final byte[] aesCbcCrypt(byte[] input, byte[] ivec, byte[] keyBytes, int mode) throws KrbCryptoException {
		try {
			Cipher cipher = Cipher.getInstance(strings[1]);
			SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, strings[1].split("/")[0]);
			if (ivec == null) {
				ivec = zeroIv;
			}
			cipher.init(mode, secretKeySpec, new IvParameterSpec(ivec), new SecureRandom());
			byte[] output = cipher.doFinal(input);
			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				Krb5Debug krb5Debug = new Krb5Debug(strings[4] + Thread.currentThread().getName() + strings[2]);
				// the output is key material, so it is not dumped
				krb5Debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[3]);
			}
			return output;
		}
		catch (Exception exception) {
			throw new KrbCryptoException(exception.toString(), true);
		}
	}

	/**
	 * Same steps as aesCbcCrypt but with the transformation in entry 24. The key algorithm is
	 * still taken from entry 1, and the output is hex-dumped when crypto debugging is on.
	 */
	public static final byte[] aesCtsCrypt(byte[] input, byte[] ivec, byte[] keyBytes, int mode) throws KrbCryptoException {
		try {
			Cipher cipher = Cipher.getInstance(strings[24]);
			SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, strings[1].split("/")[0]);
			if (ivec == null) {
				ivec = zeroIv;
			}
			cipher.init(mode, secretKeySpec, new IvParameterSpec(ivec), new SecureRandom());
			byte[] output = cipher.doFinal(input);
			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				Krb5Debug krb5Debug = new Krb5Debug(strings[4] + Thread.currentThread().getName() + strings[2]);
				String dump = new HexDumpEncoder().encodeBuffer(output);
				krb5Debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[3] + dump);
			}
			return output;
		}
		catch (Exception exception) {
			throw new KrbCryptoException(exception.toString(), true);
		}
	}

	/**
	 * Computes the full MAC named by entry 18, keeps its first 12 bytes, and zeroes the
	 * full-length result before returning.
	 */
	static final byte[] hmacSha1Truncated(byte[] data, byte[] key) throws KrbCryptoException {
		byte[] output = null;
		try {
			Mac mac = Mac.getInstance(strings[18]);
			mac.init(new SecretKeySpec(key, strings[17]));
			mac.update(data);
			output = mac.doFinal();
		}
		catch (Exception exception) {
			throw new KrbCryptoException(exception.toString(), true);
		}
		byte[] truncated = new byte[macSizeBytes];
		System.arraycopy(output, 0, truncated, 0, truncated.length);
		Arrays.fill(output, (byte)0);
		if (truncated.length != macSizeBytes) {
			throw new KrbCryptoException(strings[16], new Integer[]{new Integer(truncated.length), new Integer(macSizeBytes)});
		}
		return truncated;
	}

	/**
	 * Writes n big-endian into the first four bytes of arrby; any later bytes are left for the
	 * caller, as decrypt and encrypt do with the tag byte. For example, 258 becomes 00 00 01 02.
	 */
	static final void writeBigEndianInt(int n, byte[] arrby) {
		arrby[0] = (byte)(n >>> 24 & 0xFF);
		arrby[1] = (byte)(n >>> 16 & 0xFF);
		arrby[2] = (byte)(n >>> 8 & 0xFF);
		arrby[3] = (byte)(n & 0xFF);
	}

	/**
	 * Same encoding as writeBigEndianInt, but into a new four-byte array.
	 */
	private static final byte[] toBigEndianBytes(int n) {
		byte[] arrby = new byte[4];
		arrby[0] = (byte)(n >>> 24 & 0xFF);
		arrby[1] = (byte)(n >>> 16 & 0xFF);
		arrby[2] = (byte)(n >>> 8 & 0xFF);
		arrby[3] = (byte)(n & 0xFF);
		return arrby;
	}

	/**
	 * Password to key. The password and salt are encoded in the charset chosen by
	 * KerberosString.isUtf8(), run through pbkdf2 for 128 bits (16 bytes), and the result goes
	 * through deriveKey with KERBEROS_CONSTANT.
	 */
	public static final byte[] stringToKey(String password, String salt, int iterationCount) throws KrbCryptoException {
		if (password == null) {
			I18NException.throwIllegalArgumentException(strings[26]);
		}
		// counts at or above the maximum fall back to the default
		if (iterationCount >= maxIterationCount) {
			iterationCount = defaultIterationCount;
		}
		// Assigns the shared static charset field on every call, so it reflects the most recent
		// choice.
		charset = KerberosString.isUtf8() ? Charset.forName(strings[6]) : Charset.forName(strings[25]);
		CharsetEncoder charsetEncoder = charset.newEncoder();
		charsetEncoder.onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
		byte[] saltBytes = null;
		if (salt != null) {
			saltBytes = salt.getBytes(charset);
		}
		byte[] passwordBytes = password.getBytes(charset);
		Mac mac = null;
		try {
			mac = Mac.getInstance(strings[18]);
		}
		catch (Exception exception) {
			throw new KrbCryptoException(exception.toString(), true);
		}
		return AesCtsHmacSha1Cipher.deriveKey(AesCtsHmacSha1Cipher.pbkdf2(mac, passwordBytes, saltBytes, iterationCount, 128), KERBEROS_CONSTANT);
	}

	/**
	 * Uses no salt and the default 4096 iterations.
	 */
	public static final byte[] stringToKeyNoSalt(String password) throws KrbCryptoException {
		return AesCtsHmacSha1Cipher.stringToKey(password, null, defaultIterationCount);
	}

	/**
	 * Uses the given salt with the default 4096 iterations.
	 */
	public static final byte[] stringToKeyWithSalt(String password, String salt) throws KrbCryptoException {
		return AesCtsHmacSha1Cipher.stringToKey(password, salt, defaultIterationCount);
	}

	/**
	 * Derives a key from arrby using the encoded bytes of string as the constant. If the named
	 * charset fails, it falls back to the platform default encoding.
	 */
	public static final byte[] deriveKeyFromString(byte[] arrby, String string) throws KrbCryptoException {
		if (string == null) {
			I18NException.throwIllegalArgumentException((String)strings[5]);
		}
		byte[] arrby2 = null;
		try {
			arrby2 = KerberosString.isUtf8() ? string.getBytes(strings[6]) : string.getBytes(strings[7]);
		}
		catch (Exception exception) {
			arrby2 = string.getBytes();
		}
		return AesCtsHmacSha1Cipher.deriveKey(arrby, arrby2);
	}

	/**
	 * The usage becomes a four-byte constant, which deriveKey then n-folds because it is not 16
	 * bytes long.
	 */
	public static final byte[] deriveKeyFromUsage(byte[] arrby, int n) throws KrbCryptoException {
		return AesCtsHmacSha1Cipher.deriveKey(arrby, AesCtsHmacSha1Cipher.toBigEndianBytes(n));
	}

	/**
	 * Requires a 16-byte base key and a non-null constant of any length. Each pass encrypts a
	 * 16-byte block under the base key with a zero IV and takes output into the key; when more is
	 * needed, the output becomes the next input block.
	 */
	public static final byte[] deriveKey(byte[] baseKey, byte[] constant) throws KrbCryptoException {
		if (baseKey == null) {
			I18NException.throwIllegalArgumentException(strings[22]);
		}
		if (constant == null) {
			I18NException.throwIllegalArgumentException(strings[5]);
		}
		if (baseKey.length != keySizeBytes) {
			I18NException.throwIllegalArgumentException(strings[20], new Integer[]{new Integer(keySizeBytes), new Integer(baseKey.length)});
		}
		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
			Krb5Debug krb5Debug = new Krb5Debug(strings[4] + Thread.currentThread().getName() + strings[2]);
			// the base key is not dumped
			krb5Debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[28]);
			String dump = new HexDumpEncoder().encodeBuffer(constant);
			krb5Debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[27] + dump);
		}
		int next = 0;
		byte[] cipherBlock = null;
		byte[] rawKey = new byte[keySizeBytes];
		byte[] block = null;
		// the constant is n-folded to the block size unless it already has it
		if (constant.length == 16) {
			block = new byte[16];
			System.arraycopy(constant, 0, block, 0, block.length);
		} else {
			NFold nFold = new NFold(constant);
			block = nFold.fold(16);
		}
		next = 0;
		// With keySizeBytes at 16, the first pass finds 16 - 0 <= 16, copies all 16 bytes and
		// exits, so one encryption produces the whole key.
		while (next < keySizeBytes) {
			cipherBlock = AesCtsHmacSha1Cipher.aesCbcCrypt(block, null, baseKey, Cipher.ENCRYPT_MODE);
			if (keySizeBytes - next <= 16) {
				System.arraycopy(cipherBlock, 0, rawKey, next, keySizeBytes - next);
				break;
			}
			System.arraycopy(cipherBlock, 0, rawKey, next, 16);
			System.arraycopy(cipherBlock, 0, block, 0, block.length);
			next += 16;
		}
		// The folded block and the last cipher block both hold key material and are zeroed before
		// returning.
		Arrays.fill(block, (byte)0);
		Arrays.fill(cipherBlock, (byte)0);
		byte[] derivedKey = new byte[keySizeBytes];
		System.arraycopy(rawKey, 0, derivedKey, 0, derivedKey.length);
		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
			Krb5Debug krb5Debug = new Krb5Debug(strings[4] + Thread.currentThread().getName() + strings[2]);
			// the derived key is not dumped
			krb5Debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[29]);
		}
		return derivedKey;
	}

	/**
	 * PBKDF2 with the supplied MAC keyed by the password. It produces keySize/8 bytes in blocks of
	 * the MAC length, and each block XORs the results of all iterations.
	 */
	private static byte[] pbkdf2(Mac mac, byte[] password, byte[] salt, int iterations, int keySize) {
		byte[] generatedKey = new byte[keySize / 8];
		try {
			int dkLen = keySize / 8;
			int hLen = mac.getMacLength();
			// Number of blocks, rounded up, and bytes used from the last one. With a 20-byte MAC
			// and 16 output bytes: l = (16+19)/20 = 1 and r = 16 - 0 = 16.
			int l = (dkLen + hLen - 1) / hLen;
			int r = dkLen - (l - 1) * hLen;
			byte[] ui = new byte[hLen];
			byte[] ti = new byte[hLen];
			mac.init(new SecretKeySpec(password, mac.getAlgorithm()));
			// Big-endian block number i appended after the salt, so the first block is salted with
			// 00 00 00 01.
			byte[] blockIndex = new byte[4];
			for (int i = 1; i <= l; ++i) {
				mac.update(salt);
				blockIndex[3] = (byte)i;
				blockIndex[2] = (byte)(i >> 8 & 0xFF);
				blockIndex[1] = (byte)(i >> 16 & 0xFF);
				blockIndex[0] = (byte)(i >> 24 & 0xFF);
				mac.update(blockIndex);
				// mac.doFinal also resets the MAC, so the next update starts a new computation
				// with the same password key.
				mac.doFinal(ui, 0);
				System.arraycopy(ui, 0, ti, 0, ui.length);
				// Each further iteration MACs the previous result and XORs it into ti. With
				// iterations = 1, ti is just the first MAC.
				for (int j = 2; j <= iterations; ++j) {
					mac.update(ui);
					mac.doFinal(ui, 0);
					for (int k = 0; k < ui.length; ++k) {
						ti[k] = (byte)(ti[k] ^ ui[k]);
					}
				}
				// Only the last block is cut to r bytes; earlier blocks are copied in full at
				// offset (i - 1) * hLen.
				if (i == l) {
					System.arraycopy(ti, 0, generatedKey, (i - 1) * hLen, r);
					continue;
				}
				System.arraycopy(ti, 0, generatedKey, (i - 1) * hLen, hLen);
			}
			return generatedKey;
		}
		catch (GeneralSecurityException generalSecurityException) {
			throw new RuntimeException(strings[19]);
		}
	}

	/**
	 * A string of exactly one character has that character XORed with 65. Longer strings come back
	 * unchanged as a char array.
	 */
	private static char[] xorChars(String string) {
		char[] arrc = string.toCharArray();
		while (arrc.length < 2) {
			if (arrc.length == 0) continue;
			arrc[0] = (char)(arrc[0] ^ 65);
			break;
		}
		return arrc;
	}

	/**
	 * XORs each character with a key that repeats every five positions (112, 77, 47, 26, 65), then
	 * returns the interned string.
	 */
	private static String xorToString(char[] arrc) {
		int n = 0;
		do {
			int n2;
			switch (n % 5) {
				case 0: {
					n2 = 112;
					break;
				}
				case 1: {
					n2 = 77;
					break;
				}
				case 2: {
					n2 = 47;
					break;
				}
				case 3: {
					n2 = 26;
					break;
				}
				default: {
					n2 = 65;
				}
			}
			int n3 = n;
			arrc[n3] = (char)(arrc[n3] ^ n2);
			++n;
		} while (n < arrc.length);
		return new String(arrc).intern();
	}

	/**
	 * Per-instance result of the last successful decrypt, replaced only after the MAC check passes
	 * and the confounder is removed.
	 */
	private byte[] lastDecryptedData = null;
	public static final int enumValue1 = 1;
	public static final int enumValue2 = 2;
	public static final int enumValue3 = 3;
	public static final int enumValue4 = 4;
	public static final int enumValue5 = 5;
	public static final int enumValue6 = 6;
	public static final int enumValue7 = 7;
	public static final int enumValue8 = 8;
	public static final int enumValue9 = 9;
	public static final int enumValue10 = 10;
	public static final int enumValue11 = 11;
	public static final int enumValue12 = 12;
	public static final int enumValue13 = 13;
	public static final int enumValue14 = 14;
	public static final int enumValue15 = 15;
	public static final int enumValue16 = 16;
	public static final int enumValue17 = 17;
	public static final int enumValue18 = 18;
	public static final int enumValue19 = 19;
	public static final int enumValue20 = 20;
	public static final int enumValue21 = 21;
	public static final int enumValue22 = 22;
	public static final int enumValue23 = 23;
	public static final int enumValue24 = 24;
	/**
	 * As unsigned bytes, the three tags are 0x99, 0xAA and 0x55; encrypt and decrypt use the last
	 * two as the fifth derivation byte.
	 */
	public static final byte checksumUsageTag = -103;
	public static final byte encryptionKeyTag = -86;
	public static final byte integrityKeyTag = 85;
	public static final int keySizeBytes = 16;
	public static final int checksumSizeBytes = 12;
	/**
	 * Length of the truncated MAC, used both to truncate it and to split received data.
	 */
	public static final int macSizeBytes = 12;
	public static final int defaultIterationCount = 4096;
	/**
	 * Iteration counts at or above this value are replaced by defaultIterationCount in
	 * stringToKey.
	 */
	public static final int maxIterationCount = 1000000;
	public static final int confounderLength = 16;
	public static final int ivLength = 16;
	private static final byte[] emptyBytes = new byte[0];
	/**
	 * Shared all-zero IV used whenever a caller passes null.
	 */
	private static final byte[] zeroIv = new byte[16];
	/**
	 * Starts from string-table entry 25 and is reassigned by each stringToKey call.
	 */
	private static Charset charset;
	private static String debugPrefix;
	private static final String[] strings;

	// decodes the string table
	static {
		// Thirty entries are filled in order. The state n3 starts at -1, which takes the default
		// branch to fill entry 0, and each case fills its entry and moves to the next string.
		String[] arrstring = new String[30];
		String string = "\023?Vj5\037cZi \027(\001h$\0018Fh$\024";
		int n = -1;
		String[] arrstring2 = arrstring;
		int n2 = 0;
		String string2 = string;
		int n3 = n;
		String string3;
		block31 : while (true) {
			string3 = AesCtsHmacSha1Cipher.xorToString(AesCtsHmacSha1Cipher.xorChars(string2));
			switch (n3) {
				default: {
					arrstring2[n2] = string3;
					arrstring2 = arrstring;
					n2 = 1;
					string2 = "1\010|5\0022\016\000T. ,K~(\036*";
					n3 = 0;
					continue block31;
				}
				case 0: {
					arrstring2[n2] = string3;
					arrstring2 = arrstring;
					n2 = 2;
					string2 = "Jm";
					n3 = 1;
					continue block31;
				}
				case 1: {
					arrstring2[n2] = string3;
					arrstring2 = arrstring;
					n2 = 3;
					string2 = "1\010|:.\0059_o5Jm";
					n3 = 2;
					continue block31;
				}
				case 2: {
					arrstring2[n2] = string3;
					arrstring2 = arrstring;
					n2 = 4;
					string2 = "1(\\Y5\003\005B{\"#%N+\002\031=G\1773Jm";
					n3 = 3;
					continue block31;
				}
				// Case 28 drops out of the switch to the break, so the string decoded last is
				// stored after the loop as entry 29.
				case 3: {
					arrstring2[n2] = string3;
					arrstring2 = arrstring;
					n2 = 5;
					string2 = "\023?Vj5\037cLu/\0039Nt5^#Zv-";
					n3 = 4;
					continue block31;
				}
				case 4: {
					arrstring2[n2] = string3;
					arrstring2 = arrstring;
					n2 = 6;
					string2 = "%\031i7y";
					n3 = 5;
					continue block31;
				}
				case 5: {
					arrstring2[n2] = string3;
					arrstring2 = arrstring;
					n2 = 7;
					string2 = "9\036`7yHx\0267p";
					n3 = 6;
					continue block31;
				}
				case 6: {
					arrstring2[n2] = string3;
					arrstring2 = arrstring;
					n2 = 8;
					string2 = "5#Lh8\0009J~{P";
					n3 = 7;
					continue block31;
				}
				case 7: {
					arrstring2[n2] = string3;
					arrstring2 = arrstring;
					n2 = 9;
					string2 = "5#Lh8\0009\003:*\0254\017o2\021*J:";
					n3 = 8;
					continue block31;
				}
				case 8: {
					arrstring2[n2] = string3;
					arrstring2 = arrstring;
					n2 = 10;
					string2 = "4(Lh8\0009J~{P";
					n3 = 9;
					continue block31;
				}
				case 9: {
					arrstring2[n2] = string3;
					arrstring2 = arrstring;
					n2 = 11;
					string2 = "\023?Vj5\037c_v \031#\001i)\037?[";
					n3 = 10;
					continue block31;
				}
				case 10: {
					arrstring2[n2] = string3;
					arrstring2 = arrstring;
					n2 = 12;
					string2 = "\023?Vj5\037cLs1\030(]42\030\"]n";
					n3 = 11;
					continue block31;
				}
				case 11: {
					arrstring2[n2] = string3;
					arrstring2 = arrstring;
					n2 = 13;
					string2 = "\"(L\177(\006(K:\"\030(Lq2\005 \025:";
					n3 = 12;
					continue block31;
				}
				case 12: {
					arrstring2[n2] = string3;
					arrstring2 = arrstring;
					n2 = 14;
					string2 = "4(Lh8\0009\003:*\0254\017o2\021*J:";
					n3 = 13;
					continue block31;
				}
				case 13: {
					arrstring2[n2] = string3;
					arrstring2 = arrstring;
					n2 = 15;
					string2 = "3%Jy*\0038B:,\031>B{5\023%";
					n3 = 14;
					continue block31;
				}
				case 14: {
					arrstring2[n2] = string3;
					arrstring2 = arrstring;
					n2 = 16;
					string2 = "\023?Vj5\037cB{\"^!Jt&\004%";
					n3 = 15;
					continue block31;
				}
				case 15: {
					arrstring2[n2] = string3;
					arrstring2 = arrstring;
					n2 = 17;
					string2 = "8 Ny\0228\014\036";
					n3 = 16;
					continue block31;
				}
				case 16: {
					arrstring2[n2] = string3;
					arrstring2 = arrstring;
					n2 = 18;
					string2 = "8 Ny\0228\014\036";
					n3 = 17;
					continue block31;
				}
				case 17: {
					arrstring2[n2] = string3;
					arrstring2 = arrstring;
					n2 = 19;
					string2 = " \017d^\007BmI{(\034(K";
					n3 = 18;
					continue block31;
				}
				case 18: {
					arrstring2[n2] = string3;
					arrstring2 = arrstring;
					n2 = 20;
					string2 = "\023?Vj5\037cD\1778^>F`$";
					n3 = 19;
					continue block31;
				}
				case 19: {
					arrstring2[n2] = string3;
					arrstring2 = arrstring;
					n2 = 21;
					string2 = "\023?Vj5\037cK{5\021cAo-\034";
					n3 = 20;
					continue block31;
				}
				case 20: {
					arrstring2[n2] = string3;
					arrstring2 = arrstring;
					n2 = 22;
					string2 = "\023?Vj5\037cD\1778^#Zv-";
					n3 = 21;
					continue block31;
				}
				case 21: {
					arrstring2[n2] = string3;
					arrstring2 = arrstring;
					n2 = 23;
					string2 = "\023?Vj5\037cFlo\003$U\177";
					n3 = 22;
					continue block31;
				}
				case 22: {
					arrstring2[n2] = string3;
					arrstring2 = arrstring;
					n2 = 24;
					string2 = "1\010|5\002$\036\000T. ,K~(\036*";
					n3 = 23;
					continue block31;
				}
				case 23: {
					arrstring2[n2] = string3;
					arrstring2 = arrstring;
					n2 = 25;
					string2 = "9\036`7yHx\0267p";
					n3 = 24;
					continue block31;
				}
				case 24: {
					arrstring2[n2] = string3;
					arrstring2 = arrstring;
					n2 = 26;
					string2 = "\023?Vj5\037c_{2\003:@h%^#Zv-";
					n3 = 25;
					continue block31;
				}
				case 25: {
					arrstring2[n2] = string3;
					arrstring2 = arrstring;
					n2 = 27;
					string2 = "4(]s7\0219Fu/P.@t2\004,An{P";
					n3 = 26;
					continue block31;
				}
				case 26: {
					arrstring2[n2] = string3;
					arrstring2 = arrstring;
					n2 = 28;
					string2 = "4(]s7\031#H:*\0254";
					n3 = 27;
					continue block31;
				}
				case 27: {
					arrstring2[n2] = string3;
					arrstring2 = arrstring;
					n2 = 29;
					string2 = ";(V:%\025?Fl$\024";
					n3 = 28;
					continue block31;
				}
				case 28: 
			}
			break;
		}
		arrstring2[n2] = string3;
		strings = arrstring;
		// The charset must be set after strings is assigned, because it reads entry 25.
		charset = Charset.forName((String)AesCtsHmacSha1Cipher.strings[25]);
		debugPrefix = AesCtsHmacSha1Cipher.xorToString(AesCtsHmacSha1Cipher.xorChars("1\010|+sHw\017"));
	}
}
