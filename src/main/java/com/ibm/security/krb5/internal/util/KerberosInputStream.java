package com.ibm.security.krb5.internal.util;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.krb5.Krb5Debug;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Class which knows how to read Kerberos data types.
 * <p>
 * This is done by wrapping the java.io.InputStream class
 */
public class KerberosInputStream extends BufferedInputStream {

    private boolean bigEndian = true;
    protected int lastShort = 0x00000503;
    private static final String[] strings;
    static {
        String[] table = new String[8];
        String[] slot = table;
        int index = 0;
        String encoded = "e\022ySPD\003j^\036PM8";
        decode:
        for (int state = -1;;) {
            String value = KerberosInputStream.fromXorChars(KerberosInputStream.toXorChars(encoded));
            switch (state) {
                case 0: {
                    slot[index] = value;
                    slot = table;
                    index = 2;
                    encoded = "|\022jU\025E\030k~\036G\002ld\004E\022yZJ\027";
                    state = 1;
                    break ;
                }
                case 1: {
                    slot[index] = value;
                    slot = table;
                    index = 3;
                    encoded = "~\031nV\034^\0238[\025Y\020l_J\027";
                    state = 2;
                    break ;
                }
                case 2: {
                    slot[index] = value;
                    slot = table;
                    index = 4;
                    encoded = "\027\025aC\025D[8U\005CWjR\021SW";
                    state = 3;
                    break ;
                }
                case 3: {
                    slot[index] = value;
                    slot = table;
                    index = 5;
                    encoded = "e\022ySPU\016lR\003\015}";
                    state = 4;
                    break ;
                }
                case 4: {
                    slot[index] = value;
                    slot = table;
                    index = 6;
                    encoded = "\027\025aC\025D";
                    state = 5;
                    break ;
                }
                case 5: {
                    slot[index] = value;
                    slot = table;
                    index = 7;
                    encoded = "r\017hR\023C\022|\027";
                    state = 6;
                    break ;
                }
                case 6: {
                    slot[index] = value;
                    break decode;
                }
                default: {
                    slot[index] = value;
                    slot = table;
                    index = 1;
                    encoded = "\015W";
                    state = 0;
                }
            }
        }
        strings = table;
    }
    private static Charset charset;
    static {
        // Pick the charset used for strings from system properties and the UTF-8 setting.
        String encoded = "X\0046Y\021Z\022";
        int state = -1;
        resolve:
        while (true) {
            String name = KerberosInputStream.fromXorChars(KerberosInputStream.toXorChars(encoded));
            switch (state) {
                case 0: {
                    String property = System.getProperty(name);
                    String charsetEncoded;
                    if (property != null && property.equalsIgnoreCase("Cp1047")) {
                        charsetEncoded = "t\007)\007D\000";
                    } else if (KerberosString.isUtf8()) {
                        charsetEncoded = "b#^\032H";
                    } else {
                        charsetEncoded = "~$W\032H\017B!\032A";
                    }
                    String charsetName = KerberosInputStream.fromXorChars(KerberosInputStream.toXorChars(charsetEncoded));
                    charset = Charset.forName(charsetName);
                    break resolve;
                }
                case 1: {
                    charset = Charset.forName(name);
                    break resolve;
                }
                case 2: {
                    charset = Charset.forName(name);
                    break resolve;
                }
                default: {
                    if (System.getProperty(name).equals(KerberosInputStream.fromXorChars(KerberosInputStream.toXorChars("MXWd")))) {
                        encoded = "Q\036tR^R\031{X\024^\031\177";
                        state = 0;
                    } else if (KerberosString.isUtf8()) {
                        encoded = "b#^\032H";
                        state = 1;
                    } else {
                        encoded = "~$W\032H\017B!\032A";
                        state = 2;
                    }
                }
            }
        }
    }

    public KerberosInputStream(InputStream is) {
        super(is);
    }

    /**
     * Read a 16 bit quantity as a short encoding the bytes in big endian order.
     *
     * @return the 16 bit number.
     * @exception IOException
     *                if an error occurs reading the short.
     */
    public int readShort() throws IOException {
        return (readInt16());
    }

    /**
     * Read the next 32 bit quantity as an integer encoding the bytes in big
     * endian order.
     *
     * @return the 32 bit number
     * @exception IOException
     *                if an IO problem occurs.
     */
    public int readInteger() throws IOException {
        return (readInt32());
    }

    /**
     * Read the next n bytes into an intger.
     *
     * @param n number of bytes to read.
     * @return the 32 bit number
     * @exception IOException
     *                if an IO problem occurs.
     */
    public int readNumber(int n) throws IOException {
        byte[] bytes = new byte[n];
        if (readNBytes(bytes, 0, n) != n)
            throw new EOFException();
        int result = 0;
        if (bigEndian) {
            for(int i=0;i<n;i++) {
                result |= (bytes[i]&0xFF) << ((n-i-1) * 8);
            }
        }
        else {
            for(int i=0;i<n;i++) {
                result |= (bytes[i]&0xFF) << (i * 8);
            }
        }
        return result;
    }

    /**
     * Read the next 16 bits of data as a big endian number and remember it
     * as the last short read.
     *
     * @return the 16 bit number
     * @exception IOException
     *                if an error occurs reading the short.
     */
    public int readLastShort() throws IOException {
        lastShort = readInt16();
        return (lastShort);
    }

    protected int readInt32() throws IOException {
        byte[] bytes = new byte[4];

        if (readNBytes(bytes, 0, 4) != 4)
            throw new EOFException();

        return ((bytes[3] & 0xff) | (bytes[2] & 0xff) << 8 | (bytes[1] & 0xff) << 16 | (bytes[0] & 0xff) << 24);
    }

    protected int readInt16() throws IOException {
        byte[] bytes = new byte[2];
        if (readNBytes(bytes, 0, 2) != 2)
            throw new EOFException();

        return ((bytes[1] & 0xff) | (bytes[0] & 0xff) << 8);
    }

    /**
     * Read a string from the input stream. Strings are encoded as a 32 bit
     * length field followed by the string bytes.
     *
     * @return a Java string constructed from the string bytes
     * @exception IOException
     *                if an error occurs reading the string.
     */
    protected String readString() throws IOException {
        String value = null;
        // Get the byte array containing the characters.
        byte[] bytes = readByteArray();

        if (bytes != null) {
            value = new String(bytes, charset);
            if (Krb5Debug.on(9)) {
                new Krb5Debug(strings[2] +
                        Thread.currentThread().getName() +
                        strings[1]).out(9, strings[0] + value);
            }
        }
        return value;
    }

    /**
     * Read an array of bytes from the input stream. Strings are encoded as a 32
     * bit length field followed by the string bytes.
     *
     * @return a byte array contained in the string
     * @exception IOException
     *                if an error occurs reading the string.
     */
    protected byte[] readByteArray() throws IOException {

        byte[] bytes = null;

        // Read in the length.
        int numToRead = readInteger();

        if ((numToRead < 0) || (numToRead > available())) {
            throw new IOException(strings[3]
                    + numToRead);
        }

        // Get the character bytes.
        else if (numToRead > 0) {
            bytes = new byte[numToRead];
            int numberRead = read(bytes, 0, numToRead);

            if (numberRead != numToRead) {
                throw new IOException(
                        strings[7] +
                        numToRead +
                        strings[4] +
                        numberRead +
                        strings[6]);
            }

            if (Krb5Debug.on(9)) {
                new Krb5Debug(strings[2] +
                        Thread.currentThread().getName() +
                        strings[1]).out(9, strings[5] +
                        new HexDumpEncoder().encodeBuffer(bytes));
            }
        }
        return (bytes);
    }

    private static char[] toXorChars(String text) {
        char[] chars = text.toCharArray();
        do
            if (chars.length >= 2) return chars;
        while (chars.length == 0);
        chars[0] = (char)(chars[0] ^ 112);
        return chars;
    }

    private static String fromXorChars(char[] chars) {
        int i = 0;
        for (int l = chars.length; i < l; ++i) {
            chars[i] = (char)(chars[i] ^ "7w\u00187p".charAt(i % 5));
        }
        return new String(chars).intern();
    }
}
