/*
 * Keeps a per-principal record of received replay entries in one shared table, so that a repeat
 * can be spotted. The table maps a principal string to a ReplayList; store creates the list on
 * first use or adds to it, and lookup asks that list whether it holds an equal entry. The list
 * keeps a reference back to this table and removes its own key once pruning leaves it empty. The
 * replay window, in seconds, is read once from configuration when the class loads. Both public
 * methods lock the table, and ReplayList.addReplay also locks its list.
 */
package com.ibm.security.krb5.internal.rcache;

import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.Config;

import java.util.Hashtable;

public class ReplayCache extends Hashtable
{
    private static final long serialVersionUID = -1887778839339440655L;
    /**
     * Replay window in seconds, set only by the static initializer and always positive afterwards;
     * ReplayList multiplies it by 1000 to get a cutoff in milliseconds.
     */
    static long windowTime;
    private static final String[] strings;
    
    static {
        // Decodes the obfuscated string table
        final String[] array = new String[5];
        for (int n = 0; n < array.length; ++n) {
            // Each of the five table entries goes through xorChars and then xorToString, the same
            // two steps later used for the configuration keys.
            array[n] = xorToString(xorChars(new String[] {"gu", "\0341kK4}0aZ\"$u{Ap8-f]$4;h\016\"8%cO)}9f]$", "\0170\177B1$\026nM88o/", "}6}K1)0k", "\0230x\016\"8%cO)}9f]$}3`\\p"}[n]));
        }
        strings = array;
        long window = 0L;
        try {
            final Config instance = Config.getInstance();
            window = instance.getDefaultIntValue(xorToString(xorChars(">9`M;.>jY")), xorToString(xorChars("1<mJ5;4zB$.")));
            // Integer.MIN_VALUE is taken to mean the setting is absent, so the 300-second default
            // applies.
            if (window == Integer.MIN_VALUE) {
                window = 300L;
            }
        }
        catch (Exception ex) {
            // falls back to the default window below
        }
        // Zero, negative values and any exception while reading the configuration all end here
        // with 300 seconds.
        ReplayCache.windowTime = ((window > 0L) ? window : 300L);
    }
    
    /**
     * A missing list is built, given its first entry and only then put into the table; otherwise
     * the entry is added to the existing list, which also prunes old entries.
     */
    public synchronized void store(final String principal, final ReplayEntry replayEntry) {
        final ReplayList replayList = (ReplayList) super.get(principal);
        if (replayList == null) {
            if (Krb5Debug.on(10)) {
                new Krb5Debug(ReplayCache.strings[2] + Thread.currentThread().getName() + ReplayCache.strings[0]).out(10, ReplayCache.strings[4] + principal + ReplayCache.strings[3]);
            }
            final ReplayList list = new ReplayList(principal, this);
            list.addReplay(replayEntry);
            super.put(principal, list);
        }
        else {
            replayList.addReplay(replayEntry);
            if (Krb5Debug.on(10)) {
                new Krb5Debug(ReplayCache.strings[2] + Thread.currentThread().getName() + ReplayCache.strings[0]).out(10, ReplayCache.strings[1]);
            }
        }
    }
    
    /**
     * Returns the very entry that was passed in when the principal's list already holds an equal
     * one, and null when the principal is unknown or no match exists.
     */
    public synchronized Object lookup(final ReplayEntry replayEntry, final String principal) {
        final ReplayList list = (ReplayList) super.get(principal);
        if (list != null && list.contains(replayEntry)) {
            return replayEntry;
        }
        return null;
    }
    
    /**
     * Only a single-character string is changed here, XORed with 0x50; empty and longer strings
     * come back unchanged.
     */
    private static char[] xorChars(final String s) {
        final char[] charArray = s.toCharArray();
        if (charArray.length < 2 && charArray.length != 0) {
            charArray[0] ^= 0x50;
        }
        return charArray;
    }
    
    /**
     * Each character is XORed with a key picked by its position modulo 5, so the keys repeat every
     * five characters; the result is interned.
     */
    private static String xorToString(final char[] array) {
        for (int n = 0; n < array.length; ++n) {
            final int key;
            switch (n % 5) {
                case 0: {
                    key = 93;
                    break;
                }
                case 1: {
                    key = 85;
                    break;
                }
                case 2: {
                    key = 15;
                    break;
                }
                case 3: {
                    key = 46;
                    break;
                }
                default: {
                    key = 80;
                    break;
                }
            }
            array[n] ^= (char)key;
        }
        return new String(array).intern();
    }
}
