/*
 * Privileged action that reports whether one boolean system property is true; its name is stored
 * XOR-encoded and decoded once when the class loads.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

final class BooleanPropertyAction implements PrivilegedAction {

    /**
     * Decoded during class initialization, so every run reuses the same interned name.
     */
    private static final String propertyName = decode("pu<~\012qw\177#\006po#9\027j4;7\020`4:\"\001&4#3\002pr4~\015|~05\016|t");

    /**
     * Boolean.getBoolean gives true only when the property exists and equals "true" ignoring case,
     * so an absent or other value yields false.
     */
    @Override
    public Object run() {

        // Return the value of the boolean system property.
        return new Boolean(Boolean.getBoolean(propertyName));
    }

    // Decodes an encoded string with a repeating five character XOR key.
    private static String decode(String s) {

        char[] chars = s.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 26;
                    break;
                case 2:
                    key = 81;
                    break;
                case 3:
                    key = 80;
                    break;
                default:
                    key = 99;
                    break;
            }
            // XOR is its own inverse, so applying the same five-key cycle that encoded the text
            // restores it.
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }
}
