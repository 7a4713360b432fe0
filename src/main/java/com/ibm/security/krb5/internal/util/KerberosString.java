package com.ibm.security.krb5.internal.util;

import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.security.AccessController;

import sun.security.action.GetBooleanAction;

/**
 * Class encapsulating a Kerberos string (which are mapped to GeneralStrings).
 */
public final class KerberosString {

    private final String value;
    private static final String[] strings;
    static {
        String[] table = new String[4];
        String[] slot = table;
        int index = 0;
        String encoded = "<EW\013bM#!\013k";
        decode:
        for (int state = -1;;) {
            int prevState = state;
            char[] chars = encoded.toCharArray();
            int i = 0;
            do {
                chars[i] = (char)(chars[i] ^ "u\u0016\u0018&Z".charAt(i % 5));
                i++;
            } while (i < chars.length);
            String value = new String(chars).intern();
            switch (prevState) {
                case 0: {
                    slot[index] = value;
                    slot = table;
                    index = 2;
                    encoded = " B^\013b";
                    state = 1;
                    break ;
                }
                case 1: {
                    slot[index] = value;
                    slot = table;
                    index = 3;
                    encoded = "\026yu\0103\027{6U?\026cjO.\0148sT8@8SC(\027sjI)&bjO4\0228mU? B^\036";
                    state = 2;
                    break ;
                }
                case 2: {
                    slot[index] = value;
                    break decode;
                }
                default: {
                    slot[index] = value;
                    slot = table;
                    index = 1;
                    encoded = ";yl\006;UQ}H?\007wtu.\007\177vAvUbyAz";
                    state = 0;
                }
            }
        }
        strings = table;
    }
    // Read from a boolean system property.
    public static final boolean useUtf8 = AccessController.doPrivileged(new GetBooleanAction(strings[3]));

    public static boolean isUtf8() {
        return useUtf8;
    }

    /**
     * Constructor. Create from a string object.
     *
     * @param s
     *            String used to construct object.
     */
    public KerberosString(String s) {
        value = s;
    }

    /**
     * Constructor. Create from DER value of the object.
     *
     * @param encoding
     *            a DER-encoded value.
     * @exception IOException
     *                if an error occurs.
     */
    public KerberosString(DerValue encoding) throws IOException {
        if (encoding.getTag() != DerValue.tag_GeneralString)
            throw new IOException(strings[1]
                    + encoding.getTag());
        value = new String(encoding.getDataBytes(), useUtf8 ? strings[2]
                : strings[0]);
    }

    /**
     * Return the KerberosString object as a String.
     *
     * @return the string.
     */
    @Override
    public String toString() {
        return value;
    }

    /**
     * Returns this KerberosString object as a DER value tagged as a
     * GeneralString.
     *
     * @return Derival of the KerberosString.
     * @exception IOException
     *                if an error occurs during the encoding.
     */
    public DerValue toDerValue() throws IOException {
        return new DerValue(DerValue.tag_GeneralString,
                value.getBytes(useUtf8 ? strings[2]
                        : strings[0]));
    }
}
