package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * This class can be used to unwrap an input token from the input stream.
 */
class InputStreamToken extends ByteWrapToken {

    // Token has to be unwrapped directly from this stream.
    private InputStream input;

    /**
     * Constructs an InputStreamToken object.
     *
     * @param stream input stream from where token is read.
     * @param prop message properties.
     */
    protected InputStreamToken(int type,
                               InputStream stream,
                               MessageProp prop,
                               int seqNum,
                               boolean initiator,
                               EncryptionKey key,
                               SecurityAlgorithmPair algPair)
                        throws GSSException {

        super(type, prop, seqNum, initiator, key, algPair);

        if (stream != null)
            this.input = stream;
        else
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                strings[0]);
    }

    /**
     * Gives the unwrapped token by parsing the input stream.
     *
     * @return unwrapped token.
     */
    @Override
    KrbToken unwrap() throws GSSException {

        if (state != 2)
            I18NException.throwGSSException(GSSException.FAILURE,
                0, strings[1], new Integer [] {new Integer(state)});

        return unwrapToken(readFrom(input));
    }

    // Decodes an encoded string with a repeating five character XOR key.
    private static String decode(String s) {

        char[] chars = s.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 116;
                    break;
                case 1:
                    key = 19;
                    break;
                case 2:
                    key = 89;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 121;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    // Message strings
    private static final String [] strings = new String [] {

        decode("\000|2\006\027Z},\017\025=}\012\027\013\021r4"),
        decode("\000|2\006\027Zq8\007*\000r-\006"),
    };
}
