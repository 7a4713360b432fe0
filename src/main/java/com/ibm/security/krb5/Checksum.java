/*
 * Holds a Kerberos checksum as a numeric type plus raw bytes and looks up a ChecksumEngine by that
 * type to compute, verify or compare checksums, with or without a key. It also encodes and decodes
 * the checksum as a DER SEQUENCE with context-tagged fields [0] type and [1] data. Static helpers
 * classify type numbers and convert them to and from names. The static block must build the string
 * table and sort the supported-type list before it resolves the two configured defaults, because
 * loadDefaultType and the name lookups read both.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.crypto.ChecksumEngine;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

public class Checksum {
	private int checksumType;
	/**
	 * Set once by a constructor and never copied, so the caller's array and this object share the
	 * same bytes.
	 */
	private byte[] checksumData;
	public static final int CKSUMTYPE_NULL = 0;
	public static final int CKSUMTYPE_CRC32 = 1;
	public static final int CKSUMTYPE_RSA_MD4 = 2;
	public static final int CKSUMTYPE_RSA_MD4_DES = 3;
	public static final int CKSUMTYPE_DES_MAC = 4;
	public static final int CKSUMTYPE_DES_MAC_K = 5;
	public static final int CKSUMTYPE_RSA_MD4_DES_K = 6;
	public static final int CKSUMTYPE_RSA_MD5 = 7;
	public static final int CKSUMTYPE_RSA_MD5_DES = 8;
	public static final int CKSUMTYPE_HMAC_SHA1_DES3 = 12;
	public static final int CKSUMTYPE_HMAC_SHA1_96_AES128 = 15;
	public static final int CKSUMTYPE_HMAC_SHA1_96_AES256 = 16;
	public static final int CKSUMTYPE_HMAC_MD5 = -138;
	/**
	 * Non-final and filled once at class load by loadDefaultType; the package-private one-argument
	 * constructor reads it.
	 */
	public static int CKSUMTYPE_DEFAULT;
	public static int SAFECKSUMTYPE_DEFAULT;
	/**
	 * Must stay sorted ascending because isSupportedType binary-searches it, so -138 (HMAC_MD5)
	 * comes first.
	 */
	private static final int[] supportedTypes;
	private static final int KIND_DEFAULT = 1;
	private static final int KIND_SAFE = 2;
	private static final String[] strings;

	 /**
	  * Resolves a configured default checksum type by name and falls back when there is no usable
	  * value. With KIND_SAFE it reads the safe-default setting, otherwise the plain default. The
	  * value is parsed with stringToChecksumType, and a parse failure is caught here rather than
	  * thrown.
	  */
	 private static int loadDefaultType(int kind)
	    {
	        String prop = strings[19];
	        int defType = -1;
	        if (kind == KIND_SAFE) {
	            prop = strings[21];
	        }
	        try {
	            // A missing entry gives null, which skips the parse and leaves defType at -1 so
	            // the fallback below applies.
	            String temp = Config.getInstance().getDefault(prop, strings[16]);
	            if (temp != null) {
	                if (Krb5Debug.on(9))
	                    new Krb5Debug(strings[18] + Thread.currentThread().getName() + strings[20]).out(
	                        9, strings[17] + prop + " = " + temp);
	                defType = Checksum.stringToChecksumType(temp);
	            } else if (Krb5Debug.on(9))
	                new Krb5Debug(strings[18] + Thread.currentThread().getName() + strings[20]).out(
	                    9, strings[13] + prop + strings[14]);
	        } catch (Exception exc) {
	            // An unknown or null name thrown from stringToChecksumType ends up here and is
	            // treated like a missing entry.
	            defType = -1;
	            if (Krb5Debug.on(9))
	                new Krb5Debug(strings[18] + Thread.currentThread().getName() + strings[20]).out(
	                    9, strings[15] + prop + strings[20] + exc);
	        }
	        // -1 means no value was resolved, but HMAC_MD5 is legitimately -138, so it is
	        // exempted. Example: a configured HMAC_MD5 name gives -138 and is kept, while a
	        // missing entry with KIND_SAFE becomes 8 (RSA_MD5_DES).
	        if (defType < 0 && defType != CKSUMTYPE_HMAC_MD5) {
	            defType = (kind != KIND_SAFE ? CKSUMTYPE_RSA_MD5 : CKSUMTYPE_RSA_MD5_DES);
	        }
	        if (Krb5Debug.on(9))
	            new Krb5Debug(strings[18] + Thread.currentThread().getName() + strings[20]).out(
	                9, strings[17] + prop + " = " + defType);
	        return defType;
	    }
	/**
	 * Stores the given type and bytes as they are, with no check that the type is supported or the
	 * length fits it.
	 */
	public Checksum(byte[] data, int type) {
		this.checksumType = type;
		this.checksumData = data;
	}

	/**
	 * Computes an unkeyed checksum over all of ta. An unsupported type fails with KdcErrException
	 * code 50, unlike the keyed forms, which throw KrbApErrException.
	 */
	public Checksum(int type, byte[] ta) throws KdcErrException,
			KrbCryptoException {
		this.checksumType = type;
		ChecksumEngine engine = ChecksumEngine
				.getInstance(this.checksumType);
		if (engine.isSupported()) {
			this.checksumData = engine.calculateChecksum(ta, ta.length);
		} else {
			throw new KdcErrException(50);
		}
	}

	public Checksum(int type, byte[] ta, EncryptionKey key)
			throws KdcErrException, KrbApErrException, KrbCryptoException {
		this.checksumType = type;
		ChecksumEngine engine = ChecksumEngine
				.getInstance(this.checksumType);
		if (engine.isSupported()) {
			this.checksumData = engine.calculateKeyedChecksum(ta, ta.length, key.getBytes());
		} else {
			throw new KrbApErrException(50);
		}
	}

	/**
	 * Recomputes a keyed checksum over all of ta with the stored type and compares it with the
	 * stored bytes inside the engine.
	 */
	public boolean verifyKeyedChecksum(byte[] ta, EncryptionKey key)
			throws KdcErrException, KrbApErrException, KrbCryptoException {
		ChecksumEngine engine = ChecksumEngine
				.getInstance(this.checksumType);
		if (engine.isSupported()) {
			return engine.verifyKeyedChecksum(ta, ta.length, key.getBytes(), this.checksumData);
		}
		throw new KrbApErrException(50);
	}

	/**
	 * Uses CKSUMTYPE_DEFAULT as it stands when called, so it follows any later reassignment of
	 * that static.
	 */
	Checksum(byte[] ta) throws KdcErrException, KrbCryptoException {
		this(CKSUMTYPE_DEFAULT, ta);
	}

	/**
	 * Only the four HMAC-based types accept flags. Any other type is rejected before an engine is
	 * looked up, so isSupported is not consulted here.
	 */
	public Checksum(int type, byte[] ta, EncryptionKey key, int flags)
			throws KdcErrException, KrbApErrException, KrbCryptoException {
		if (type == CKSUMTYPE_HMAC_MD5 || type == CKSUMTYPE_HMAC_SHA1_DES3
				|| type == CKSUMTYPE_HMAC_SHA1_96_AES128
				|| type == CKSUMTYPE_HMAC_SHA1_96_AES256) {
			this.checksumType = type;
			this.checksumData = ChecksumEngine.getInstance(type)
					.calculateKeyedChecksumWithFlags(ta, ta.length, key.getBytes(), flags);
		} else {
			throw new KrbApErrException(50);
		}
	}

	public boolean verifyKeyedChecksum(byte[] ta, EncryptionKey key, int flags)
			throws KdcErrException, KrbApErrException, KrbCryptoException {
		if (this.checksumType == CKSUMTYPE_HMAC_MD5
				|| this.checksumType == CKSUMTYPE_HMAC_SHA1_DES3
				|| this.checksumType == CKSUMTYPE_HMAC_SHA1_96_AES128
				|| this.checksumType == CKSUMTYPE_HMAC_SHA1_96_AES256) {
			return ChecksumEngine.getInstance(
					this.checksumType).verifyKeyedChecksumWithFlags(ta, ta.length, key.getBytes(), flags,
					this.checksumData);
		}
		// Types outside the flag-aware set ignore flags and use the plain keyed verification,
		// which can still throw for unsupported types.
		return verifyKeyedChecksum(ta, key);
	}

	/**
	 * Checksums of different types are never equal, even if their bytes match. Comparing the bytes
	 * is left to the engine for the shared type.
	 */
	public boolean isEqual(Checksum that) throws KdcErrException {
		if (this.checksumType != that.checksumType) {
			return false;
		}
		return ChecksumEngine.getInstance(this.checksumType)
				.isChecksumEqual(this.checksumData, that.checksumData);
	}

	/**
	 * Expects SEQUENCE { [0] INTEGER type, [1] OCTET STRING data } in that order, with nothing
	 * after it. Only the low five bits of each field tag, the tag number, are checked.
	 */
	public Checksum(DerValue encoding) throws Asn1Exception, IOException {
		if (encoding.getTag() != DerValue.tag_Sequence) {
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		}
		DerValue der = encoding.getData().getDerValue();
		if ((der.getTag() & 0x1F) != 0) {
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		}
		// The INTEGER is signed, so -138 decodes back to HMAC_MD5.
		this.checksumType = der.getData().getBigInteger().intValue();
		// Each getDerValue call consumes the next field from the same SEQUENCE body, so this reads
		// field [1].
		der = encoding.getData().getDerValue();

		if ((der.getTag() & 0x1F) != 1) {
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		}
		this.checksumData = der.getData().getOctetString();

		// Trailing fields after [1] are rejected rather than ignored.
		if (encoding.getData().available() > 0) {
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		}
	}

	/**
	 * Writes the fields in the order the DER constructor reads them, each wrapped in a constructed
	 * context tag, then wraps both in a SEQUENCE.
	 */
	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream bytes = new DerOutputStream();

		DerOutputStream temp = new DerOutputStream();
		temp.putInteger(BigInteger.valueOf(this.checksumType));
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), temp);

		temp = new DerOutputStream();
		temp.putOctetString(this.checksumData);
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), temp);

		temp = new DerOutputStream();
		temp.write(DerValue.tag_Sequence, bytes);
		return temp.toByteArray();
	}

	/**
	 * Reads a checksum held inside an explicit context tag. When optional is set and the next tag
	 * number differs, it returns null without consuming input, so the caller can go on to the next
	 * field.
	 */
	public static Checksum parse(DerInputStream data, byte explicitTag,
			boolean optional) throws Asn1Exception, IOException {
		if (optional
				&& ((byte) data.peekByte() & 0x1F) != explicitTag) {
			return null;
		}

		DerValue der = data.getDerValue();
		if (explicitTag != (der.getTag() & 0x1F)) {
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		}

		DerValue subDer = der.getData().getDerValue();
		return new Checksum(subDer);
	}

	/**
	 * Returns the stored array itself, so changes made by the caller alter this checksum.
	 */
	public final byte[] getBytes() {
		return this.checksumData;
	}

	public final int getType() {
		return this.checksumType;
	}

	public static boolean isSupportedType(int type) {
		return Arrays.binarySearch(supportedTypes, type) >= 0;
	}

	public static boolean isValidType(int type) {
		return isSupportedType(type);
	}

	public boolean isCollisionProofType() {
		return isCollisionProofType(this.checksumType);
	}

	public static boolean isCollisionProofType(int cksumType) {
		return cksumType == CKSUMTYPE_DES_MAC
				|| cksumType == CKSUMTYPE_DES_MAC_K
				|| cksumType == CKSUMTYPE_RSA_MD5
				|| cksumType == CKSUMTYPE_RSA_MD5_DES
				|| cksumType == CKSUMTYPE_HMAC_SHA1_DES3
				|| cksumType == CKSUMTYPE_HMAC_SHA1_96_AES128
				|| cksumType == CKSUMTYPE_HMAC_SHA1_96_AES256
				|| cksumType == CKSUMTYPE_HMAC_MD5;
	}

	/**
	 * Returns the internal sorted array; reordering it would break isSupportedType.
	 */
	public static int[] getSupportedTypes() {
		return supportedTypes;
	}

	public boolean isSafeType() {
		return isSafeType(this.checksumType);
	}

	/**
	 * Same set as isCollisionProofType except RSA_MD5 (7), which is collision-proof but unkeyed,
	 * so it is not counted as safe. CRC32 is in neither set.
	 */
	public static boolean isSafeType(int cksumType) {
		return cksumType == CKSUMTYPE_DES_MAC || cksumType == CKSUMTYPE_DES_MAC_K
				|| cksumType == CKSUMTYPE_RSA_MD5_DES
				|| cksumType == CKSUMTYPE_HMAC_SHA1_DES3
				|| cksumType == CKSUMTYPE_HMAC_SHA1_96_AES128
				|| cksumType == CKSUMTYPE_HMAC_SHA1_96_AES256
				|| cksumType == CKSUMTYPE_HMAC_MD5;
	}

	/**
	 * Matches names case-insensitively against the string table. A null or unknown name is
	 * reported through I18NException, the unknown-name message carrying the given name.
	 */
	public static int stringToChecksumType(String chksumName)
			throws Exception {
		int chksTypeResult = -999;
		if (chksumName == null) {
			I18NException.throwException(strings[1]);
		}

		if (chksumName.equalsIgnoreCase(strings[10])) {
			chksTypeResult = CKSUMTYPE_HMAC_SHA1_DES3;
		} else if (chksumName.equalsIgnoreCase(strings[2])) {
			chksTypeResult = CKSUMTYPE_RSA_MD5_DES;
		} else if (chksumName.equalsIgnoreCase(strings[5])) {
			chksTypeResult = CKSUMTYPE_RSA_MD5;
		} else if (chksumName.equalsIgnoreCase(strings[7])) {
			chksTypeResult = CKSUMTYPE_HMAC_MD5;
		} else if (chksumName.equalsIgnoreCase(strings[3])) {
			chksTypeResult = CKSUMTYPE_DES_MAC;
		} else if (chksumName.equalsIgnoreCase(strings[6])) {
			chksTypeResult = CKSUMTYPE_DES_MAC_K;
		} else if (chksumName.equalsIgnoreCase(strings[8])) {
			chksTypeResult = CKSUMTYPE_HMAC_SHA1_96_AES128;
		} else if (chksumName.equalsIgnoreCase(strings[9])) {
			chksTypeResult = CKSUMTYPE_HMAC_SHA1_96_AES256;
		} else if (chksumName.equalsIgnoreCase(strings[4])) {
			chksTypeResult = CKSUMTYPE_CRC32;
		} else {
			I18NException.throwException(strings[0], new String[] { chksumName });
		}
		return chksTypeResult;
	}

	/**
	 * Inverse of stringToChecksumType for the same nine types. CRC32 uses entry 12, whose literal
	 * equals entry 4, so its name round-trips. Other numbers give a formatted message containing
	 * the number instead of throwing.
	 */
	public static String checksumTypeToString(int chksumType) {
		switch (chksumType) {
		case CKSUMTYPE_HMAC_SHA1_DES3:
			return strings[10];
		case CKSUMTYPE_RSA_MD5_DES:
			return strings[2];
		case CKSUMTYPE_RSA_MD5:
			return strings[5];
		case CKSUMTYPE_HMAC_MD5:
			return strings[7];
		case CKSUMTYPE_DES_MAC:
			return strings[3];
		case CKSUMTYPE_DES_MAC_K:
			return strings[6];
		case CKSUMTYPE_HMAC_SHA1_96_AES128:
			return strings[8];
		case CKSUMTYPE_HMAC_SHA1_96_AES256:
			return strings[9];
		case CKSUMTYPE_CRC32:
			return strings[12];
		}
		return PropertyResource.getExceptionInstance().getFormattedString(
				strings[11], new Integer[] { new Integer(chksumType) });
	}

	static {
        // Strings are unmasked first because loadDefaultType, called at the end of this block,
        // already needs them.
        String[] s = new String[22];
        // every entry is unmasked by XOR with a repeating five-value key
        for (int index = 0; index < s.length; index++) {
            // The literal array is rebuilt on each pass and only element index is taken from it.
            char[] chars = new String[] { "'f\034\03437{\024Q6%c\034Q-*}\014\017(+|\015\032<", "'f\034\03437{\024Q6%c\034Q61b\025", "6}\030R5 ;T\033=7", " k\012R5%m", "'|\032Lj", "6}\030R5 ;", " k\012R5%mT\024", ",c\030\034u)jLR*':", ",c\030\034u7f\030Nu}8T\036=7?KG", ",c\030\034u7f\030Nu}8T\036=7<LI", ",c\030\034u7f\030Nu k\012Lu/j", "'f\034\03437{\024Q,=~\034Q-*e\027\020/*", "'|\032Lj", "\012aY\0119({\034_1*.\022\015:q \032\0206\".\037\020*d", "\177.\014\0141*iY\0130!.\033\0121(zT\0266dj\034\03191b\015", "\007o\027\02170.\013\0329 .", "(g\033\033=\"o\014\023,7", "\007f\034\03437{\024_,=~\034_", "\007f\034\03437{\024Ex", "%~&\015=5Q\032\027='e\012\0125\033z\000\017=", "~.", "7o\037\032\007'f\034\03437{\024 ,=~\034" }[index].toCharArray();
            int length = chars.length;
            int pos = 0;
            // The do-while handles the first char before testing the length; every literal here
            // has at least one char.
            do {
                // The key value is chosen by pos % 5. Example: pos 7 gives remainder 2, so that
                // char is XORed with 121.
                chars[pos] = (char) (chars[pos] ^ (pos % 5 != 0 ? pos % 5 != 1 ? pos % 5 != 2 ? pos % 5 != 3 ? 88 : 127 : 121 : 14 : 68));
                pos++;
            } while (pos < length);
            s[index] = new String(chars).intern();
        }
        strings = s;
        supportedTypes = new int[]{CKSUMTYPE_CRC32, CKSUMTYPE_DES_MAC, CKSUMTYPE_DES_MAC_K, CKSUMTYPE_RSA_MD5, CKSUMTYPE_RSA_MD5_DES,
                CKSUMTYPE_HMAC_SHA1_DES3, CKSUMTYPE_HMAC_SHA1_96_AES128, CKSUMTYPE_HMAC_SHA1_96_AES256, CKSUMTYPE_HMAC_MD5};
        // Sorting here makes the binary search in isSupportedType valid however the list above is
        // ordered.
        Arrays.sort(supportedTypes);
        // Runs after strings and supportedTypes are ready, so the configuration lookup and name
        // parsing inside loadDefaultType can use them.
        CKSUMTYPE_DEFAULT = loadDefaultType(KIND_DEFAULT);
        SAFECKSUMTYPE_DEFAULT = loadDefaultType(KIND_SAFE);
    }
}
