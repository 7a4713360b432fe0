/*
 * Computes and checks 12-byte keyed checksums over a prefix followed by an 8- or 16-byte payload.
 * The constructors only store inputs. compute picks the checksum type from the key's encryption
 * type and returns a new instance that also holds the result. getChecksum and verifyChecksum work
 * only on an instance returned by compute. All error and debug text comes from a static table
 * built once at class load.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.util.Arrays;

import org.ietf.jgss.GSSException;

class ChecksumContext
{
	private byte[]					prefix			= null;
	private byte[]					payload			= null;
	private int						errorType		= 0;
	private EncryptionKey 			key;
	private boolean					initiator 		= false;
	/**
	 * Stays null until compute builds an instance with a result; getChecksum and verifyChecksum
	 * throw UNAVAILABLE while it is null.
	 */
	private byte[]					checksum		= null;

	private Debug	debug = new Debug();

	/**
	 * Left at zero when the three-argument constructor is used, and passed as-is to the checksum
	 * calculation.
	 */
	private int				keyUsage;

	ChecksumContext(byte[] payload, byte[] prefix, EncryptionKey key )
		throws GSSException
	{
		// Only 8- or 16-byte payloads are accepted; any other length throws BAD_STATUS before any
		// field is assigned.
		if ((payload.length != 8) && (payload.length != 16))
		{
			I18NException.throwGSSException(GSSException.BAD_STATUS,
				0,
				messages[0],
				new Integer[] {new Integer(8), new Integer(payload.length)});
		}

		this.prefix = prefix;
		this.payload = payload;
		this.key = key;
	}

	ChecksumContext(byte[] payload, byte[] prefix, EncryptionKey key, int keyUsage )
		throws GSSException
	{
		if ((payload.length != 8) && (payload.length != 16))
		{
			I18NException.throwGSSException(GSSException.BAD_STATUS,
				0,
				messages[0],
				new Integer[] {new Integer(8), new Integer(payload.length)});
		}

		this.prefix = prefix;
		this.payload = payload;
		this.key = key;
		this.keyUsage = keyUsage;
	}

	ChecksumContext(byte[] payload, byte[] prefix, EncryptionKey key, boolean initiator, int keyUsage)
    throws GSSException
	{
		// Chaining to the three-argument constructor runs the payload length check first.
		this(payload, prefix, key);
		this.initiator = initiator;
		this.keyUsage = keyUsage;
	}

	private ChecksumContext(byte[] payload, byte[] prefix, EncryptionKey key, byte[] checksum, boolean initiator, int keyUsage)
    throws GSSException
	{
		this(payload, prefix, key);
		this.checksum = checksum;
		this.initiator = initiator;
		this.keyUsage = keyUsage;
	}


	/**
	 * Leaves this instance unchanged. For example, an AES128 key selects checksum type 15, and the
	 * 12-byte result goes into a fresh instance. A key type with no case throws BAD_QOP.
	 */
	ChecksumContext compute()
		throws GSSException
	{
		try
		{
			byte[]						checksum = null;
			int							keyType = key.getEType();
			switch (keyType)
			{
				case EncryptedData.KERB_ETYPE_AES_HMAC_SHA1_128 :
					checksum = computeChecksumType15();
					break;
				case EncryptedData.KERB_ETYPE_AES_HMAC_SHA1_256 :
					checksum = computeChecksumType16();
					break;
				default :
					I18NException.throwGSSException(GSSException.BAD_QOP,
							0,
							messages[6],
							new Integer[] { new Integer(keyType)});
			}
			debug.out(6, messages[5]);
			debug.out(6, checksum);
			// The private constructor chains through the length check again, so the returned
			// instance meets the same payload rule.
			return new ChecksumContext(payload, prefix, key, checksum, initiator, keyUsage);
		}
		catch (GSSException e)
		{
			// GSSExceptions are rethrown unchanged so their status is kept; any other exception is
			// wrapped as FAILURE below.
			throw e;
		}
		catch (Exception e)
		{
			I18NException.throwGSSException(GSSException.FAILURE,
					0,
					messages[7],
					new String[] { e.toString()});
		}
		// NOTREACHED
		return null;
	}

	byte[] computeAndGetChecksum()
    throws GSSException
  {
    // Recomputes on every call, because compute always builds a new instance.
    return compute().getChecksum();
	}
	boolean verifyChecksum(byte[] comparisonArray)
		throws GSSException
	{
		if (checksum == null)
		{
			I18NException.throwGSSException(GSSException.UNAVAILABLE,
			  	0,
			  	messages[4] );
		}
		// Arrays.equals returns false for a null argument or a different length, so a truncated or
		// longer array never matches.
		return Arrays.equals(comparisonArray, this.checksum);
	}
	byte[] getChecksum ()
    throws GSSException
   {
 	  if (checksum == null)
		{
			I18NException.throwGSSException(GSSException.UNAVAILABLE,
			  	0,
			  	messages[4] );
		}
		return checksum;
	}	
	/**
	 * Returns the same array when it is exactly 8 bytes, otherwise a new copy of bytes 0 to 7;
	 * anything shorter throws BAD_MIC.
	 */
	byte[] firstEightBytes(byte[] b)
		throws GSSException
	{
		if (b.length == 8)
			return b;
		else if (b.length > 8)
		{
			byte[] b8 = new byte[8];
			System.arraycopy(b, 0, b8, 0, 8);
			return b8;
	  	}
		else
		{
			I18NException.throwGSSException(GSSException.BAD_MIC,
				0,
				messages[8],
				new Integer[] {new Integer(b.length), new Integer(8)});
		}
		// NOTREACHED
		return null;
	}

	byte[] lastEightBytes(byte[] b)
		throws GSSException
	{
		// Copies bytes 8 to 15, so at least 16 bytes are needed; a 12-byte checksum here throws
		// BAD_MIC.
		if (b.length >= 16)
		{
			byte[] b8 = new byte[8];
			System.arraycopy(b, 8, b8, 0, 8);
			return b8;
	  	}
		else
		{
			I18NException.throwGSSException(GSSException.BAD_MIC,
				0,
				messages[8],
				new Integer[] {new Integer(b.length), new Integer(8)});
		}
		// NOTREACHED
		return null;
	}


	private byte[] computeChecksum(int resultSize, int checksumType)
	throws GSSException
	{
		try
		{
			// The prefix comes first. A 16-byte prefix and an 8-byte payload give 24 bytes. A null
			// prefix raises a NullPointerException, which the catch below reports as FAILURE.
			byte[] all = new byte[payload.length + prefix.length];
			System.arraycopy(prefix, 0, all, 0, prefix.length);
			System.arraycopy(payload, 0, all, prefix.length, payload.length);
			byte[] resultBytes = (new Checksum(checksumType, all, key, keyUsage)).getBytes();
			// The result length must equal resultSize exactly, or FAILURE is thrown.
			if (resultBytes.length != resultSize)
			{
				I18NException.throwGSSException(  GSSException.FAILURE,
			            0,
					messages[3],
					new Integer[] {new Integer(resultBytes.length), new Integer(12)} );
			}
			return resultBytes;
		}
		catch (GSSException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			I18NException.throwGSSException(GSSException.FAILURE,
				0,
				messages[1],
				new String[] { messages[2], e.toString()} );
		}
		// NOTREACHED
		return null;
	}

	private byte[] computeChecksumType15()
		throws GSSException
	{
		// HMAC-SHA1-96 yields 96 bits, which is the 12 bytes that computeChecksum enforces.
		return computeChecksum(12, Checksum.CKSUMTYPE_HMAC_SHA1_96_AES128);
	}

	private byte[] computeChecksumType16()
		throws GSSException
	{
		return computeChecksum(12, Checksum.CKSUMTYPE_HMAC_SHA1_96_AES256);
	}

	/**
	 * Encoded message strings, decoded at class load.
	 */
	private static final String[] messages;

	// removes the rotating XOR mask from every character
	private static String fromXorChars(char ac[])
	{
		// XORs each character in place with a key chosen by its index modulo 5, then interns the
		// string; the caller's array is overwritten.
		int		i = 0;
		do
		{
			int k;
			switch(i % 5)
			{
			case 0: // '\0'
				k = 84;
				break;

			case 1: // '\001'
				k = 1;
				break;

			case 2: // '\002'
				k = 123;
				break;

			case 3: // '\003'
				k = 102;
				break;

			default:
				k = 36;
				break;
			}
			ac[i]^= k;
			i++;
		} while(ac.length > i);

		String			s1 = (new String(ac)).intern();
		return s1;
	}

	static 
	{
		// Built once at class load; the message indices used throughout the class refer to
		// positions in this array.
		messages = (new String[] {
      fromXorChars(" n\020\003Jzb\035\036l1`\037\003V\007h\001\003".toCharArray()), fromXorChars(" n\020\003Jzr\017\003T\022`\022\012A0".toCharArray()), fromXorChars("?d\002\003@tb\023\003G?r\016\013\0047n\026\026Q `\017\017K:".toCharArray()), fromXorChars(" n\020\003Jzb\023\003G?r\016\013h1o\034\022L".toCharArray()), fromXorChars(" n\020\003Jzo\024%L1b\020\025Q9".toCharArray()), fromXorChars("\027n\026\026Q d\037Fv\022B[R\025f0[\005L1b\020\025Q9;".toCharArray()), fromXorChars(" n\020\003Jzc\032\002o1x/\037T1".toCharArray()), fromXorChars(" n\020\003Jzb\023\003G?r\016\013b5h\027\003@".toCharArray()), fromXorChars(" n\020\003Jzb\023\003G?r\016\013w<n\011\022".toCharArray())
		});
	}
}
