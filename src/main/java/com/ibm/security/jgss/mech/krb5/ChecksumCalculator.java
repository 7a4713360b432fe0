/*
 * Computes a checksum over an 8-byte sequence number followed by a message, using one of four
 * methods picked by the type code, and compares a stored checksum with a supplied one. A caller
 * builds an instance with the inputs and calls computeToken, which dispatches on type and returns
 * a new instance holding the result; calculateChecksum wraps this and returns the bytes. Only
 * instances returned by computeToken carry a checksum, so getChecksum and verifyChecksum on a
 * directly constructed instance raise UNAVAILABLE. The helpers share the key, sequence number and
 * message fields, rethrow GSSException unchanged and wrap any other exception as FAILURE.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;

class ChecksumCalculator {

	private byte [] message = null;
	private byte [] sequenceNumber = null;
	private int type = 0;
	private EncryptionKey key;
	/**
	 * When set, the sequence-number-plus-message path uses the strings[14] transformation instead
	 * of strings[15]; the MD5 path always passes false.
	 */
	private boolean cbc = false;
	/**
	 * Set only by the private constructor that computeToken calls, so it stays null in instances
	 * built by callers.
	 */
	private byte [] checksum = null;

	/**
	 * Digest length that computeMd5Digest requires before it encrypts the digest.
	 */
	private static final int CKSUM_SIZE_HMAC_MD5 = 16; 

	/**
	 * Exact sequence-number length that both public constructors enforce.
	 */
	private static final int SEQUENCE_NUM_SIZE = 8;

	private Debug debug = new Debug();

	/**
	 * Sixteen zero bytes that computeHmacChecksum encrypts with the reversed key; encryptCipher
	 * uses its own 8-byte local of the same name as the IV.
	 */
	private static final byte zeroBlock[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	/**
	 * Filled on the first computeHmacChecksum call and reused afterwards; key is assigned only in
	 * the constructor, so the cache cannot go stale.
	 */
	private byte [] reversedKey = null;

	private static final String[] strings;
	static {
		// Message keys are stored XOR-encoded and decoded once at class load
		String[] encoded = { "\030\\\001\004:B]\005\"<\011P\001\022!\001", "!w_", "!wXOaLP\002\0047\007@\037\014", "\030\\\001\004:B@\036\004$*R\003\0151\010", "\030\\\001\004:BQ\013\005\007\013]+\0153", "\030\\\001\004:BP\002\0047\007@\037\014\022\015Z\006\0040", "/\\\007\021!\030V\016A7\004V\011\012'\031^P", "/\\\007\021!\030Z\004\006t\017[\017\002?\037F\007A#\005G\002A", "\017[\017\002?\037F\007A1\002P\030\030$\030Z\005\017", ")]\011\023-\034G\017\005t\017[\017\002?\037F\007A|\000R\031\025tT\023\010\030 \011@C[", "\030\\\001\004:BP\002\0047\007@\037\014\007\004\\\030\025", "$~+\"y?{+Py(v9Ry'wJ\002<\011P\001\022!\001", "\030\\\001\004:BP\002\0047\007@\037\014\030\011]\015\025<", "\030\\\001\004:B[\017\0000\011A9\010.\011", "(v9N\027.pE/;<R\016\005=\002T", "(v9N\027.pE/;<R\016\005=\002T", "(v9A1\002P\030\030$\030Z\005\017", "!w_A0\005T\017\022 ", "\030\\\001\004:BP\002\0047\007@\037\014\030\011]\015\025<" };
		// The mask repeats every five characters, so index 7 of an entry is XORed with mask[2].
		char[] mask = { 'l', '3', 'j', 'a', 'T' };
		String[] strings1 = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for (int index = 0; index < chars.length; index++) {
				chars[index] ^= mask[index % 5];
			}
			strings1[i] = new String(chars).intern();
		}
		strings = strings1;
	}

	/**
	 * Rejects an unknown type with BAD_QOP and a sequence number whose length is not 8 with
	 * BAD_STATUS; a null seqNumberBytes fails on the length read, and msgBytes is stored without
	 * checks.
	 */
	ChecksumCalculator (byte [] seqNumberBytes, byte [] msgBytes, EncryptionKey encryptionKey, int cksumType)throws GSSException { 

		if ( ! ChecksumTypes.isValidEncryptionType(cksumType)) {
			I18NException.throwGSSException(GSSException.BAD_QOP, 0, strings[4], new Integer[] { new Integer(cksumType) });
		}

		if (seqNumberBytes.length != ChecksumCalculator.SEQUENCE_NUM_SIZE) {
			I18NException.throwGSSException(GSSException.BAD_STATUS, 0, strings[13], new Integer[] {new Integer(ChecksumCalculator.SEQUENCE_NUM_SIZE), new Integer(seqNumberBytes.length) } );
		}

		message = msgBytes; 
		sequenceNumber = seqNumberBytes; 
		key = encryptionKey; 
		type = cksumType;
	}

	ChecksumCalculator (byte [] seqNumberBytes, byte [] msgBytes, EncryptionKey encryptionKey, int cksumType, boolean cbc)throws GSSException {
		this(seqNumberBytes, msgBytes, encryptionKey, cksumType);

		this.cbc = cbc;
	}

	/**
	 * Used only by computeToken to carry the computed bytes, so the result instance keeps the same
	 * inputs and cbc flag.
	 */
	private ChecksumCalculator (byte [] seqNumberBytes, byte [] msgBytes, EncryptionKey encryptionKey, int cksumType, byte [] cksumBytes, boolean cbc)throws GSSException { 
		this(seqNumberBytes, msgBytes, encryptionKey, cksumType);
		checksum = cksumBytes;
		this.cbc = cbc;
	}

	ChecksumCalculator computeToken() throws GSSException {		
		try {
			debug.out(6, strings[7] + ChecksumTypes.encryptionTypeName(this.type));

			byte [] chksumBytes = null;

			// Each case yields the raw checksum; DES_MAC, DES_MAC_MD5 and MD25 produce 8 bytes,
			// and HMAC_SHA1_DES3_KD produces 20.
			switch(this.type) {
				case SecurityAlgorithmPair.SGN_ALG_DES_MAC :
					// The sequence number goes first, so for a 5-byte message the cipher input is
					// 13 bytes: 8 sequence bytes, then the message.
					byte [] concatenation = new byte [sequenceNumber.length + message.length];
					System.arraycopy(sequenceNumber,0,concatenation,0,sequenceNumber.length);
					System.arraycopy(message, 0, concatenation, sequenceNumber.length, message.length);
					chksumBytes = encryptChecksum(concatenation, this.cbc);
					break;

				case SecurityAlgorithmPair.SGN_ALG_DES_MAC_MD5 :
					chksumBytes = computeMd5Digest();
					break;

				case SecurityAlgorithmPair.SGN_ALG_MD25 :
					chksumBytes = computeHmacChecksum();
					break;

				case SecurityAlgorithmPair.SGN_ALG_HMAC_SHA1_DES3_KD :
					chksumBytes = computeKrbChecksum();
					break;

				default:
					// Kept alongside the constructor check because computeToken switches on a
					// narrower set than isValidEncryptionType may accept.
					I18NException.throwGSSException(GSSException.BAD_QOP, 0, strings[4], new Integer[] { new Integer(type) });
					break;
			}

			debug.out(6, strings[6]);
			debug.out(6, chksumBytes);

			// A fresh instance is returned and this one keeps a null checksum, so callers must
			// read the result from the returned object.
			return new ChecksumCalculator(sequenceNumber, message, key, type, chksumBytes, this.cbc);
		} catch (GSSException e) {throw e; } 
		catch (Exception e) { I18NException.throwGSSException(GSSException.FAILURE, 0, strings[5], new String[]{e.toString()}); return null; }
	}

	byte [] calculateChecksum()throws GSSException{
		ChecksumCalculator chksum = computeToken();

		return chksum.getChecksum();
	}

	/**
	 * Arrays.equals is false when lengths differ or when cksum is null, so a truncated or missing
	 * value never matches.
	 */
	boolean verifyChecksum(byte [] cksum)throws GSSException{
		if(checksum == null) {
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[0]);
		}
		return Arrays.equals(cksum,checksum); 
	}

	byte [] getChecksum()throws GSSException{
		if(checksum == null) {
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[0]);
		}
		return checksum;
	}

	/**
	 * An 8-byte array is returned as is, not copied; longer input keeps its first 8 bytes, so a
	 * 16-byte digest gives bytes 0 to 7; shorter input raises BAD_MIC.
	 */
	byte [] truncateToEightBytes(byte [] b)throws GSSException{
		if(b.length == 8) return b;
		else {
			if(b.length > 8) {
				byte [] retval = new byte[8];
				System.arraycopy(b,0,retval,0,8);
				return retval;
			} else {
				I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[10], new Integer[]{new Integer(b.length),new Integer(8)});
				return null;
			}
		}
	}

	/**
	 * Always takes bytes 8 to 15, not the last eight, so a 24-byte ciphertext yields its middle
	 * block; input under 16 bytes raises BAD_MIC.
	 */
	byte [] extractSecondHalf(byte [] b)throws GSSException{
		if(b.length >= 16) {
			byte [] retval = new byte[8];
			System.arraycopy(b,8,retval,0,8);
			return retval;
		} else {
			I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[10], new Integer[]{new Integer(b.length),new Integer(8)});
			return null;
		}
	}

	/**
	 * Digests the sequence number and then the message, requires a 16-byte result, then encrypts
	 * it and keeps bytes 8 to 15.
	 */
	private byte [] computeMd5Digest()throws GSSException {

		try {

			MessageDigest digester = MessageDigest.getInstance(strings[1]);
			digester.update(sequenceNumber);
			digester.update(message);

			byte [] digest = digester.digest();

			if(digest.length!= ChecksumCalculator.CKSUM_SIZE_HMAC_MD5) {
				I18NException.throwGSSException(GSSException.FAILURE, 0, strings[18], new Integer[]{new Integer(digest.length),new Integer(ChecksumCalculator.CKSUM_SIZE_HMAC_MD5) });
			}

			byte [] encryptedDigest = encryptChecksum(digest, false);

			return encryptedDigest;
		} catch (GSSException e) {throw e; } 
		catch (Exception e) { I18NException.throwGSSException(GSSException.FAILURE, 0, strings[3], new String[]{strings[17],e.toString()}); return null; }
	}

	/**
	 * Shared by the DES_MAC and MD5 paths: the encryption output is reduced to its second 8-byte
	 * block.
	 */
	private byte [] encryptChecksum(byte [] digest, boolean cbc)throws GSSException {

		try{
			byte [] enc = encryptWithKey(digest, cbc);

			byte [] enc2 = extractSecondHalf(enc);

			debug.out(6, strings[9]);
			debug.out(6, enc2);

			return enc2;
		} catch (GSSException e) {throw e; } 
		catch (Exception e) { I18NException.throwGSSException(GSSException.FAILURE, 0, strings[3], new String[]{strings[8],e.toString()}); return null; }
	}

	private byte [] encryptWithKey(byte [] digest, boolean cbc)throws GSSException{
		return encryptCipher(digest, cbc, key.getBytes());
	}

	/**
	 * The cipher starts from an all-zero 8-byte IV, so equal key and input always give equal
	 * output, which verification depends on.
	 */
	private byte [] encryptCipher(byte [] digest, boolean cbc, byte [] keyBytes)throws GSSException{

		try {
			SecretKey keySpec = KeyUtil.makeDesKey(keyBytes);

			byte [] zeroBlock = new byte [] {0,0,0,0,0,0,0,0};
			IvParameterSpec ivspec = new IvParameterSpec(zeroBlock);
			Cipher c = Cipher.getInstance((cbc ? strings[14] : strings[15]));
			c.init(Cipher.ENCRYPT_MODE, keySpec, ivspec, new SecureRandom());

			byte [] encryptedBytes = c.doFinal(digest);
			return encryptedBytes;
		}  catch (GSSException e) {throw e; } 
		catch (Exception e) { I18NException.throwGSSException(GSSException.FAILURE, 0, strings[3], new String[]{strings[16],e.toString()}); return null; }
	}

	/**
	 * The reversed key encrypts the 16 static zero bytes; that ciphertext is hashed before the
	 * sequence number and message, and the digest is cut to 8 bytes.
	 */
	private byte [] computeHmacChecksum()throws GSSException{
		if(reversedKey == null) {
			byte[] keyBytes = key.getBytes();

			// Key bytes in reverse order
			reversedKey = new byte[keyBytes.length];
			// The copy happens in the loop header and the body is empty; for key bytes {1, 2, 3},
			// reversedKey becomes {3, 2, 1}.
			for (int i = 0, j = keyBytes.length - 1; j >= 0; reversedKey[i++] = keyBytes[j--]){;}
		}

		try {
			byte [] tmp = encryptCipher(zeroBlock, false, reversedKey);

			MessageDigest digester = MessageDigest.getInstance(strings[1]);
			digester.update(tmp);
			digester.update(sequenceNumber);
			digester.update(message);

			byte [] digest = digester.digest();

			// Only the first 8 bytes of the digest become the checksum.
			digest = truncateToEightBytes(digest);

			return digest;
		} catch (GSSException e) {throw e; } 
		catch (Exception e) { I18NException.throwGSSException(GSSException.FAILURE, 0, strings[3], new String[]{strings[2],e.toString()}); return null; }
	}

	private byte [] computeKrbChecksum()throws GSSException{

		try {
			byte [] in = new byte [sequenceNumber.length + message.length];
			System.arraycopy(sequenceNumber,0,in,0,sequenceNumber.length);
			System.arraycopy(message,0,in,sequenceNumber.length,message.length);

			// Hands the concatenated sequence number and message to the krb5 Checksum class with
			// type CKSUMTYPE_HMAC_SHA1_DES3 and usage argument 23.
			byte [] out = (new Checksum(Checksum.CKSUMTYPE_HMAC_SHA1_DES3, in, key, 23)).getBytes();

			// Any result that is not exactly 20 bytes is reported as FAILURE and not returned.
			if(out.length != 20) {
				I18NException.throwGSSException(GSSException.FAILURE, 0, strings[12], new Integer[]{new Integer(out.length), new Integer(20)});
			}
				
			return out;
		}  catch (GSSException e) {throw e; } 
		catch (Exception e) { I18NException.throwGSSException(GSSException.FAILURE, 0, strings[3], new String[]{strings[11],e.toString()}); return null; }
	}
}
