package com.ibm.security.krb5.internal.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Class which knows how to write Kerberos data types. This is done
 * by wrapping the java.io.OutputStream class
 */
public class KerberosOutputStream extends BufferedOutputStream {

    protected int mode = 0x00000503;
    private static Charset charset;

    static {
        // Pick the charset used for strings from system properties and the UTF-8 setting.
        String encoded = "\033\026,\020\010\031\000";
        int state = -1;
        resolve:
        while (true) {
            String name = KerberosOutputStream.fromXorChars(KerberosOutputStream.toXorChars(encoded));
            switch (state) {
                case 0: {
                    String property = System.getProperty(name);
                    String charsetEncoded;
                    if (property != null && property.equalsIgnoreCase("Cp1047")) {
                        charsetEncoded = "7\0253N]C";
                    } else if (KerberosString.isUtf8()) {
                        charsetEncoded = "!1DSQ";
                    } else {
                        charsetEncoded = "=6MSQLP;SX";
                    }
                    String charsetName = KerberosOutputStream.fromXorChars(KerberosOutputStream.toXorChars(charsetEncoded));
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
                    if (System.getProperty(name).equals(KerberosOutputStream.fromXorChars(KerberosOutputStream.toXorChars("\016JM-")))) {
                        encoded = "\022\014n\033G\021\013a\021\015\035\013e";
                        state = 0;
                    } else if (KerberosString.isUtf8()) {
                        encoded = "!1DSQ";
                        state = 1;
                    } else {
                        encoded = "=6MSQLP;SX";
                        state = 2;
                    }
                }
            }
        }
    }

    public KerberosOutputStream(OutputStream os) {
        super(os);
    }

    public KerberosOutputStream(OutputStream os, int format) {
        super(os);
        mode = format;
    }

    /**
     * Write a 32 bit integer onto the output stream.
     *
     * @param i
     *            the int to write.
     * @exception IOException
     *                if an error occurs writing to the stream.
     */
    public void writeInt(int i) throws IOException {
        writeInt32(i);
    }

    /**
     * Write a short onto the output stream.
     *
     * @param s
     *            the short to write.
     * @exception IOException
     *                if an error occurs writing to the stream.
     */
    public void writeShort(int s) throws IOException {
        writeInt16(s);
    }

    /**
     * Write a byte onto the output stream.
     *
     * @param b
     *            the byte to write.
     * @exception IOException
     *                if an error occurs writing to the stream.
     */
    public void writeByte(int b) throws IOException {
        write(b & 0xff);
    }

    protected void writeInt32(int i) throws IOException {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) ((i >>> 24) & 0xff);
        bytes[1] = (byte) ((i >>> 16) & 0xff);
        bytes[2] = (byte) ((i >>> 8) & 0xff);
        bytes[3] = (byte) (i & 0xff);

        write(bytes, 0, 4);
    }

    protected void writeInt16(int i) throws IOException {

        byte[] bytes = new byte[2];
        bytes[0] = (byte) (((i & 0xff00) >>> 8) & 0xff);
        bytes[1] = (byte) (i & 0xff);

        write(bytes, 0, 2);
    }

    /**
     * Write a string onto the output stream.
     *
     * @param str
     *            the string to write.
     * @exception IOException
     *                if an error occurs writing to the stream.
     */
    protected void writeString(String str) throws IOException {

        if (str == null)
            return;

        // Get the byte array of the string
        byte[] buf = str.getBytes(charset);

        // Get the length.
        int len = buf.length;

        // Write the 32 bit length of the string.
        writeInt(len);

        // Write the string bytes.
        if (len > 0) {
            write(buf);
        }
    }

    private static char[] toXorChars(String text) {
        char[] chars = text.toCharArray();
        do
            if (chars.length >= 2) return chars;
        while (chars.length == 0);
        chars[0] = (char)(chars[0] ^ 105);
        return chars;
    }

    private static String fromXorChars(char[] chars) {
        int i = 0;
        for (int l = chars.length; i < l; ++i) {
            chars[i] = (char)(chars[i] ^ "te\u0002~i".charAt(i % 5));
        }
        return new String(chars).intern();
    }
}
