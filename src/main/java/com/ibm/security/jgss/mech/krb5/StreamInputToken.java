package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * A token whose contents are read from an input stream.
 */

class StreamInputToken extends KrbMessageToken
{
	// the stream the token bytes are read from
	private InputStream	inputStream;

	/**
	 * Constructs a StreamInputToken object.
	 * @param	kind an integer corresponding to the token type
	 * @param	cfxFlags the Flags octet of the token
	 * @param	inStream the stream the token contents are read from
	 * @param	prop MessageProperties object for interpreting the token
	 * @param	sequenceNumber sequence number
	 * @param	isClientMode indicates if the sender was acting as the role of the client
	 * @param	encKey the EncryptionKey used to protect the message
	*/
	protected StreamInputToken(int kind, byte cfxFlags[], InputStream inStream,  MessageProp prop, int sequenceNumber, boolean isClientMode, EncryptionKey encKey)
		throws GSSException
	{
		super(kind, cfxFlags, prop, sequenceNumber, isClientMode, encKey);
		if (inStream != null)
			inputStream= inStream;
		else
			I18NException.throwGSSException(GSSException.FAILURE,
				0,
				messages[2]);
	}
	@Override
	KrbToken readToken()
	throws GSSException
	{
		if (tokenType != 2)
		{
			I18NException.throwGSSException(GSSException.FAILURE,
				0,
				messages[1],
				new Integer[] { new Integer(tokenType) });
		}
		// read the contents of the InputStream as a byte array
		byte		buf[] = null;
		try
		{
			buf = inputStream.readAllBytes();
		}
		catch (IOException e)
		{
			I18NException.throwGSSException(GSSException.FAILURE,
				0,
				messages[0]);
		}
		return parseToken(buf);
	}

	private static final String	messages[];

	// removes the rotating XOR mask from every character
	private static String fromXorChars(char ac[])
	{
		int			i;
		int			j;
		int			k;
		i= ac.length;
		j= 0;
		do
		{
			switch(j % 5)
			{
			default:
				k= 26;
				break;

			case 3: // '\003'
				k= 47;
				break;

			case 2: // '\002'
				k= 92;
				break;

			case 1: // '\001'
				k= 91;
				break;

			case 0: // '\0'
				k= 5;
				break;
			}
			ac[j]^= k;
			j++;
		} while(j < i);
		return (new String(ac)).intern();
	}
	static 
	{
		messages= (new String[] {
			fromXorChars("q47Jt+)9N~C:5C\177a".toCharArray()), fromXorChars("q47Jt+9=KN|+9".toCharArray()), fromXorChars("q47Jt+5)CvL5\017[h`:1".toCharArray())
		});
	}
}
