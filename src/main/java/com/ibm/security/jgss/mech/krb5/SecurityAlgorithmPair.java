package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;

import org.ietf.jgss.GSSException;

class SecurityAlgorithmPair
{
	public static final int SGN_ALG_MD25 = 1;
	public static final int SGN_ALG_DES_MAC_MD5 = 2;
	public static final int SGN_ALG_DES_MAC = 3;
	public static final int SGN_ALG_HMAC_MD5 = 4;
	public static final int SGN_ALG_HMAC_SHA1_DES3_KD = 5;

	public static final int SEAL_ALG_DES = 6;
	public static final int SEAL_ALG_RC4 = 7;
	public static final int SEAL_ALG_DES3_KD = 8;
	public static final int SEAL_ALG_NONE = 9;

	public static final int DEFAULT_ENCRYPTION_CODE =  SGN_ALG_HMAC_SHA1_DES3_KD; // 5
	public static final int DEFAULT_CHECKSUM_CODE =  SEAL_ALG_DES3_KD;     // 8


	private int				encryptionType;
	private int				checksumType;

	// for debugger
	private static final Debug	debug = new Debug();

	static final int DEFAULT_ENCRYPTION_CODE_ALIAS =  SGN_ALG_DES_MAC_MD5; // 2
	static final int DEFAULT_CHECKSUM_CODE_ALIAS =  2;




	/**
	 * Constructs a <code>SecurityAlgorithmPair</code> object containing
	 * the integer values of the encryption type and checksum type.
	 * @param eType the encryption type
	 * @param cType the checksum type
	 * @exception GSSException
	 * 	if either one of the two parameters is invalid
	 */
	public SecurityAlgorithmPair(int eType, int cType)
	throws GSSException
	{
		// initialize the internal data
		if (!isValidEncryptionType(eType))
		{
			I18NException.throwGSSException(GSSException.BAD_QOP,
				0,
				messages[14],
				new Integer[] {new Integer(eType)});
		}
		if (!isValidChecksumType(cType))
		{
			I18NException.throwGSSException(GSSException.BAD_QOP,
				0,
				messages[9],
				new Integer[] {new Integer(cType)});
		}
		encryptionType = eType;
		checksumType = cType;

		debug.out(11,
					messages[13] + typeNames[encryptionType] + messages[15] + typeNames[checksumType]);
	}

	/**
	 * Gets the Encryption Type.
	 * @return	the Encryption Type
	 */
	public int getEncryptionType()
	{
		return encryptionType;
	}

	/**
	 * Gets the Checksum Type.
	 * @return	the Checksum Type
	 */
	public int getChecksumType()
	{
		return checksumType;
	}

	/**
	 * Prints out the encryption type and checksum type in string format.
	 * @return	a String representation of the object
	 */
	@Override
	public String toString()
	{
		PropertyResource	info = PropertyResource.getGeneralInstance();
		String				eType, cType;
		eType = typeNames[encryptionType];
		cType = typeNames[checksumType];

		return info.getFormattedString(messages[12], new String[]{eType, cType});
	}




	/* --------- the "statics" --------- */


	/**
	 * Gets a String description of an encryption/checksum type.
	 * @param type encryption/checksum type
	 * @return	a String description of the encryption/checksum type
	 */
	public static String describeType(int type)
	{
		if (!isValidChecksumType(type) && !isValidEncryptionType(type))
		{
			return PropertyResource.getGeneralInstance().getString(messages[1]);
		}
		else
		{
			return typeNames[type];
		}
	}


	/**
	 * Gets the Default Encryption Type.
	 * @return	the Default Encryption Type
	 */
	public int getDefaultEncryptionType()
	{
		return DEFAULT_ENCRYPTION_CODE;
	}

	/**
	 * Gets the Default Checksum Type.
	 * @return	the Default Checksum Type
	 */
	public int getDefaultChecksumType()
	{
		return DEFAULT_CHECKSUM_CODE;
	}

	/**
	 * Checks if an Encryption Type is valid.
	 * @return      true if the Encryption Type is valid
	 */
	public static boolean isValidEncryptionType(int type)
	{
		if ((type == SGN_ALG_HMAC_SHA1_DES3_KD)
			|| (type == SGN_ALG_DES_MAC_MD5)
			|| (type == SGN_ALG_HMAC_MD5))
			return true;
		return false;
	}

	/**
	 * Checks if an Checksum Type is valid.
	 * @return      true if the Checksum Type is valid
	 */
	public static boolean isValidChecksumType(int type)
	{
		if ((type == SEAL_ALG_DES3_KD)
			|| (type == SEAL_ALG_DES)
			|| (type == SEAL_ALG_RC4)
			|| (type == SEAL_ALG_NONE))
			return true;
		return false;
	}

	/**
	 * Gets the description of encryption type.
	 * @param	type represents the Encryption type
	 * @return	the description of the encryption type
	 */
	public static String encryptionTypeName(int type)
	{
		if (isValidEncryptionType(type))
			return typeNames[type];
		else
			return messages[7] + type;
	}

	/**
	 * Gets the description of the Encryption type to which the object belongs to.
	 * @return	the description of the encryption type
	 */
	public String encryptionTypeName()
	{
		return encryptionTypeName(encryptionType);
	}

	/**
	 * Gets the description of the checksum type.
	 * @param	type represents the Checksum type
	 * @return	the description of the Checksum type
	 */
	public static String checksumTypeName(int type)
	{
		if (isValidChecksumType(type))
			return typeNames[type];
		else
			return messages[0] + type;
	}

	/**
	 * Gets the description of the checksum type to the object belongs to.
	 * @return	the description of the checksum type
	 */
	public String checksumTypeName()
	{
		return checksumTypeName(checksumType);
	}

	// encryption type octetpair
	/**
	 * Gets the encryption type octet pair for the object.
	 * @return the octet pair for this object's encryption type
	 * @exception GSSException
	 * 	if the encryption type is invalid
	 */
	byte[] encodeEncryptionType()
	throws GSSException
	{
		byte []	buf = new byte[2];

		// convert the encryptionType value to an equivalent octetpair
		// the second octet is always zero
		buf[1] = 0;
		switch (encryptionType)
		{
			case SGN_ALG_MD25 :
				buf[0] = 1;
				break;
			case SGN_ALG_DES_MAC_MD5 :
				buf[0] = 0;
				break;
			case SGN_ALG_DES_MAC :
				buf[0] = 2;
				break;
			case SGN_ALG_HMAC_MD5 :
				buf[0] = 17;
				break;
			case SGN_ALG_HMAC_SHA1_DES3_KD :
				buf[0] = 4;
				break;
			default :
			I18NException.throwGSSException(GSSException.BAD_QOP,
				0,
				messages[14],
				new Integer[] {new Integer(encryptionType)});
		}

		debug.out(11,
					messages[10] + encryptionType + messages[8]);
		debug.out(11,
					buf);
		return buf;
	}

	/**
	 * Gets the encryption type from the given octet pair.
	 * @param buf the octet pair to be used for generating the encryption type
	 * @return the encryption type generated from the given octet pair
	 * @exception GSSException
	 * 	if the octet pair is invalid
	 */
	static int decodeEncryptionType(byte buf[])
	throws GSSException
	{
		int	eType = -1;

		// sanity check
		if (buf == null)
		{
			I18NException.throwGSSException(GSSException.BAD_QOP,
				0,
				messages[6]);
		}
		if (buf.length < 2)
		{
			I18NException.throwGSSException(GSSException.BAD_QOP,
				0,
				messages[5],
				new Integer[] {new Integer(buf.length), new Integer(2)});
		}
		if (buf[1] != 0)
		{
			I18NException.throwGSSException(GSSException.BAD_QOP,
				0,
				messages[11],
				new String[] {Byte.toString(buf[0]) + Byte.toString(buf[1])});
		}
		// translate the octetpair to an equivalent integer value
		switch (buf[0])
		{
			case 0 :
				eType = SecurityAlgorithmPair.SGN_ALG_DES_MAC_MD5;
				break;
			case 1 :
				eType = SecurityAlgorithmPair.SGN_ALG_MD25;
				break;
			case 2 :
				eType = SecurityAlgorithmPair.SGN_ALG_DES_MAC;
				break;
			case 4 :
				eType = SecurityAlgorithmPair.SGN_ALG_HMAC_SHA1_DES3_KD;
				break;
			case 17 :
				eType = SecurityAlgorithmPair.SGN_ALG_HMAC_MD5;
				break;
			default :
				I18NException.throwGSSException(GSSException.BAD_QOP,
					0,
					messages[11],
					new String[] {Byte.toString(buf[0]) + Byte.toString(buf[1])});
		}

		debug.out(11,
					messages[10] + eType + messages[2]);
		debug.out(11,
					buf);
		return eType;
	}


	// checksum type octetpair
	/**
	 * Gets the checksum type octet pair for the object.
	 * @return the octet pair for this object's checksum type
	 * @exception GSSException
	 * 	if the checksum type is invalid
	 */
	byte[] encodeChecksumType()
	throws GSSException
	{
		byte []	buf = new byte[2];

		// convert the checksumType value to an equivalent octetpair
		if (checksumType == SEAL_ALG_DES3_KD)
		{
			buf[0] = 2;
			buf[1] = 0;
		}
		else
		if (checksumType == SEAL_ALG_DES)
		{
			buf[0] = 0;
			buf[1] = 0;
		}
		else
		if (checksumType == SEAL_ALG_RC4)
		{
			buf[0] = 16;
			buf[1] = 0;
		}
		else
		if (checksumType == SEAL_ALG_NONE)
		{
			buf[0] = (byte)255;
			buf[1] = (byte)255;
		}
		else
		{
			I18NException.throwGSSException(GSSException.BAD_QOP,
				0,
				messages[9],
				new Integer[] {new Integer(checksumType)});
		}
		debug.out(11,
					messages[4] + checksumType + messages[8]);
		debug.out(11, buf);
		return buf;
	}


	/**
	 * Gets the checksum type from the given octet pair.
	 * @param buf the octet pair to be used for generating the checksum type
	 * @return the checksum type generated from the given octet pair
	 * @exception GSSException
	 * 	if the octet pair is invalid
	 */
	static int decodeChecksumType(byte[] buf)
	throws GSSException
	{
		int	cType = -1;

		// sanity check
		if (buf == null)
		{
			I18NException.throwGSSException(GSSException.BAD_QOP,
				0,
				messages[6]);
		}
		if (buf.length < 2)
		{
			I18NException.throwGSSException(GSSException.BAD_QOP,
				0,
				messages[5],
				new Integer[] {new Integer(buf.length), new Integer(2)});
		}
		if ((buf[0] == 2) && (buf[1] == 0))
			cType = SecurityAlgorithmPair.SEAL_ALG_DES3_KD;
		else
		if ((buf[0] == 0) && (buf[1] == 0))
			cType = SecurityAlgorithmPair.SEAL_ALG_DES;
		else
		if ((buf[0] == 16) && (buf[1] == 0))
			cType = SecurityAlgorithmPair.SEAL_ALG_RC4;
		else
		if ((buf[0] == (byte)255) && (buf[1] == (byte)255))
			cType = SecurityAlgorithmPair.SEAL_ALG_NONE;
		else
			I18NException.throwGSSException(GSSException.BAD_QOP,
				0,
				messages[3],
				new String[] {Byte.toString(buf[0]) + Byte.toString(buf[1])});

		debug.out(11,
				messages[4] + cType + messages[2]);
		debug.out(11, buf);
		return cType;
	}

	private static final String[]	messages;
    private static final String[]  typeNames;

	// a one-character string gets its first character masked first
	private static char[]	toXorChars(String str)
	{
		char	ch[] = str.toCharArray();
		if (ch.length >= 2)
			return ch;
		ch[0]^= 123;
		return ch;
	}

	// removes the rotating XOR mask from every character
	private static String	fromXorChars(char[] ch)
	{
		int		i, j, mask;
		i = ch.length;
		j = 0;
		while(i > j)
		{
			switch(j % 5)
			{
				default :
					mask = 123;
					break;
				case 3: // '\003'
					mask = 24;
					break;
				case 2: // '\002'
					mask = 2;
					break;
				case 1: // '\001'
					mask = 72;
					break;
				case 0: // '\0'
					mask = 40;
					break;
			}
			ch[j]^= mask;
			j++;
		}
		return (new String(ch)).intern();
	}
	static 
	{
		messages	= (new String[] {
      fromXorChars(toXorChars("]&iv\024_&\"k\036I$kv\034\010)n\177\024Z!vp\026\010")),
      fromXorChars(toXorChars("K<z6\016F#lw\014F")),
      fromXorChars(toXorChars("\010,g{\024L-f8\035Z'o\"")),
      fromXorChars(toXorChars("\\'i}\025\006*c|(M)nW\030\\-vk")),
      fromXorChars(toXorChars("{-ct\022F/\"y\027O'pq\017@%\"")),
      fromXorChars(toXorChars("\\'i}\025\006;jw\011\\\030cq\011")),
      fromXorChars(toXorChars("\\'i}\025\006&wt\027x)kj")),
      fromXorChars(toXorChars("]&iv\024_&\"k\022O&kv\034\010)n\177\024Z!vp\026\010")),
      fromXorChars(toXorChars("\010-l{\024L-f8\032[r")),
      fromXorChars(toXorChars("\\'i}\025\006*c|(M)nY\027O")),
      fromXorChars(toXorChars("{!ev\022F/\"y\027O'pq\017@%\"")),
      fromXorChars(toXorChars("\\'i}\025\006*c|(O&M{\017M<q")),
      fromXorChars(toXorChars("\\'i}\025\006)n\177\024Z!vp\026[")),
      fromXorChars(toXorChars("{-am\011A<{Y\027O'pq\017@%Ry\022Zr\"")),
      fromXorChars(toXorChars("\\'i}\025\006*c|(O&Ct\034")),
      fromXorChars(toXorChars("\010g\""))
		});
		typeNames	= (new String[] {
			messages[1],
			fromXorChars(toXorChars("e\01406N")),
			fromXorChars(toXorChars("l\015Q86i\013\"U?\035")),
			fromXorChars(toXorChars("l\015Q86i\013")),
			fromXorChars(toXorChars("`\005C[[e\0147")),
			fromXorChars(toXorChars("`\005C[[{\000C)[l\015Q+Vc\014")),
			fromXorChars(toXorChars("l\015Q")),
			fromXorChars(toXorChars("z\0136")),
			fromXorChars(toXorChars("l\015Q+Vc\014")),
			fromXorChars(toXorChars("F'l}"))
		});
	}
}
