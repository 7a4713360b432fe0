/*
 * Turns encryption-type names from krb5.conf into type numbers and gives type names for numbers.
 * getConfigured reads one [libdefaults] key and keeps, in order of first appearance, each name
 * that maps to a supported type. EType.getDefaults relies on its null result to tell that the key
 * is absent.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.Config;

import java.util.Arrays;
import java.util.StringTokenizer;

/** Names of encryption types, and the lists of them that krb5.conf gives. */
public final class EncryptionTypes {

    public static String getName(int etype) {
        return EncryptedData.encTypeToString(etype);
    }

    /**
     * The supported encryption types named (MIT names, separated by blanks or
     * commas) by a [libdefaults] key of krb5.conf; null when the key is absent.
     */
    public static int[] getConfigured(String krb5confKey) {
        String value = null;
        try {
            // A KrbException while reading the configuration leaves value null, so callers fall
            // back to their defaults.
            value = Config.getInstance().getDefault(krb5confKey, "libdefaults");
        } catch (KrbException e) {
            // no usable krb5.conf: nothing is configured
        }
        if (value == null) {
            return null;
        }
        // Blanks, commas and tabs all separate names, and runs of separators produce no empty
        // names.
        StringTokenizer names = new StringTokenizer(value, " ,\t");
        // The array is sized for the worst case and trimmed at the end.
        int[] etypes = new int[names.countTokens()];
        int n = 0;
        while (names.hasMoreTokens()) {
            String name = names.nextToken();
            int etype = Config.getType(name);
            // Unknown and unsupported names are dropped, and are only logged when configuration
            // debugging is on.
            if (!EType.isSupported(etype)) {
                if (Krb5Debug.on(Krb5Debug.CONFIG)) {
                    new Krb5Debug("EncryptionTypes:").out(Krb5Debug.CONFIG,
                            krb5confKey + ": unsupported encryption type " + name + " ignored");
                }
            } else if (Arrays.stream(etypes, 0, n).noneMatch(t -> t == etype)) {
                etypes[n++] = etype;
            }
        }
        // Can be empty when no name was usable, which is different from null.
        return Arrays.copyOf(etypes, n);
    }
}
