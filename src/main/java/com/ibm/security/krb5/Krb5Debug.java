/*
 * Category-based debug output for the Kerberos code: one static set of enabled levels, filled once
 * at class load from a debug option string obtained through a privileged action, decides which
 * messages every instance prints to standard output. The static initializer builds the stored text
 * tables with xorChars then decodeString, then allocates the flags, parses the option string and
 * builds the summary text. That order matters because parsing and summary building read those
 * tables. Instances differ only in their prefix and hex encoder. set and unset change the shared
 * flags and rebuild the summary that toString returns, and a failure while printing empties the
 * flags.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

/*
 * Debugging class.
 */

public class Krb5Debug {

    // Debug levels / flags
    public final static int ALL = 1;

    public final static int OFF = 2;

    public final static int CCACHE = 3;

    public final static int AS = 4;

    public final static int CONFIG = 5;

    public final static int EXCEPTION = 6;

    public final static int CRYPTO = 7;

    public final static int KTAB = 8;

    public final static int KDC = 9;

    public final static int RCACHE = 10;

    public final static int TGS = 11;

    public final static int TOOL = 12;

    public final static int UTIL = 13;

    /**
     * Level values double as bit indexes in flags and as indexes into prefixes, so a new level
     * must stay at or below LAST or it falls outside both; index 0 is named by no constant.
     */
    public final static int LAST = UTIL; /*
                                          * LAST must = the HIGHEST DEBUG LEVEL
                                          */

    // Number of flag slots
    private final static int flagCount = LAST + 1;

    // Enabled debug flags
    private static BitSet flags;

    // Debug option string obtained by a privileged action; null means no debug
    private static String config;

    // Text printed when help is requested
    private static String helpText;

    // String that says what debug flags are on
    private static String summary;

    // Message prefix for each debug level
    private final static String[] prefixes;

    /**
     * Text used by parsing, the summary and the fallback messages, looked up by fixed index; each
     * entry is built once in the static block below.
     */
    private static final String[] strings;

    static {
        // strings must be filled before helpText, parseConfig and buildSummary run, because all of
        // them index into it.
        String[] tmp = new String[38];
        tmp[0] = decodeString(xorChars("\\iPI\177ryG\033\0017~@\016Te;E\016Rcr\\\033\033rcQ\031Kcr]\022\0017"));
        tmp[1] = decodeString(xorChars("c|A\\"));
        tmp[2] = decodeString(xorChars("|\177Q\\"));
        tmp[3] = decodeString(xorChars("vh\022"));
        tmp[4] = decodeString(xorChars("vw^!"));
        tmp[5] = decodeString(xorChars("\\iPI\177ryG\033\033qwS\033H-;i"));
        tmp[6] = decodeString(xorChars("txS\037Sr;"));
        tmp[7] = decodeString(xorChars("rcQ\031Kcr]\022\033"));
        tmp[8] = decodeString(xorChars("bo[\020\033"));
        tmp[9] = decodeString(xorChars("|oS\036\033"));
        tmp[10] = decodeString(xorChars("tiK\014Ox;"));
        tmp[11] = decodeString(xorChars("x}T!"));
        tmp[12] = decodeString(xorChars("ct]\020\033"));
        tmp[13] = decodeString(xorChars("exS\037Sr;"));
        tmp[14] = decodeString(xorChars("tt\\\032Rp;"));
        tmp[15] = decodeString(xorChars("rc"));
        tmp[16] = decodeString(xorChars("x}T"));
        tmp[17] = decodeString(xorChars("bo[\020"));
        tmp[18] = decodeString(xorChars("t}U"));
        tmp[19] = decodeString(xorChars("vh"));
        tmp[20] = decodeString(xorChars("vw^"));
        tmp[21] = decodeString(xorChars("\023"));
        tmp[22] = decodeString(xorChars(";;"));
        tmp[23] = decodeString(xorChars("exS\037Sr"));
        tmp[24] = decodeString(xorChars("txS\037Sr"));
        tmp[25] = decodeString(xorChars("\177~^\014"));
        tmp[26] = decodeString(xorChars("tiK\014Ox"));
        tmp[27] = decodeString(xorChars("ct]\020H"));
        tmp[28] = decodeString(xorChars("rcQ\031Kcr]\022"));
        tmp[29] = decodeString(xorChars("|\177Q"));
        tmp[30] = decodeString(xorChars("|oS\036"));
        tmp[31] = decodeString(xorChars("c|A"));
        tmp[32] = decodeString(xorChars(":$"));
        tmp[33] = decodeString(xorChars("tt\\\032Rp"));
        tmp[34] = decodeString(xorChars("ct]\020"));
        tmp[35] = decodeString(xorChars("\\iPI\177ryG\033\0017~@\016Te;B\016Ryo[\022\\7hF\035X|;F\016Zt~\010\\"));
        tmp[36] = decodeString(xorChars("\\iPI\177ryG\033\0017~@\016Te;E\016Rcr\\\033\033z~A\017Zp~\010\\"));
        tmp[37] = decodeString(xorChars("73\\\023\033szF\035\022"));
        strings = tmp;
        // Allocating flag space, and setting up the level prefixes
        flags = new BitSet(flagCount);
        // flagCount is 14, so one prefix exists for each index 0 to 13, and out looks a prefix up
        // directly by level.
        tmp = new String[flagCount];
        tmp[0] = decodeString(xorChars("LP`>\016J;"));
        tmp[1] = decodeString(xorChars("LP`>\0167Z~0f7"));
        tmp[2] = decodeString(xorChars("LP`>\0167Tt:f7"));
        tmp[3] = decodeString(xorChars("LP`>\0167Xq=x_^o\\"));
        tmp[4] = decodeString(xorChars("LP`>\0167Za!\033"));
        tmp[5] = decodeString(xorChars("LP`>\0167X}2}^\\o\\"));
        tmp[6] = decodeString(xorChars("LP`>\0167^j?~GO{3uJ;"));
        tmp[7] = decodeString(xorChars("LP`>\0167X`%kCTo\\"));
        tmp[8] = decodeString(xorChars("LP`>\0167Pf=yJ;"));
        tmp[9] = decodeString(xorChars("LP`>\0167Pv?f7"));
        tmp[10] = decodeString(xorChars("LP`>\0167Iq=x_^o\\"));
        tmp[11] = decodeString(xorChars("LP`>\0167Ou/f7"));
        tmp[12] = decodeString(xorChars("LP`>\0167O}3wJ;"));
        tmp[13] = decodeString(xorChars("LP`>\0167Nf5wJ;"));
        prefixes = tmp;
        // Reading and parsing the debug options
        helpText = decodeString(xorChars("\\iPI\177ryG\033\033xkF\025Tyh\022THrkS\016Zc~\022\013Rcs\022\037TzvS\017\022-;S\020W;;]\032];;Z\031Wg7\022\027_t7\022\035H;;F\033H;;Q\037ZtsWP\033|oS\036\0277x@\005Kct\036\\XxuT\025\\;;W\004XrkF\025Ty7\022\016XvxZ\031\0277nF\025W;;F\023T{"));
        // If the privileged lookup or parsing throws, the catch below prints a message, enables
        // only KDC and clears config; any flags set before the throw stay set.
        try {
            config = AccessController.doPrivileged(new GetDebugOptionAction());
            parseConfig();
            buildSummary();
        } catch (Exception RE) {
            System.err.println(decodeString(xorChars("\\iPI\177ryG\033\0017xS\022Uxo\022\016^v\177\022\030^unU\\Tgo[\023U-;"))
                    + RE.toString());
            flags.set(KDC);
            config = null;
        }
    }

    /**
     * Each instance owns its own encoder, so hex dumps from different instances don't share
     * encoder state.
     */
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();

    /**
     * Never null after construction: both constructors route through the one-argument form, which
     * stores an empty string for null.
     */
    private String prefix;

    // Instance with no custom prefix
    public Krb5Debug() {
        // Delegates so that the null check lives in one place.
        this(null);
    }

    // May be instantiated with a custom prefix
    public Krb5Debug(String customPrefix) {

        if (customPrefix != null) {
            prefix = customPrefix;
        } else {
            prefix = "";
        }
    }

    /**
     * The line printed is the level prefix, the custom prefix, then the thread name unless the
     * custom prefix already contains it. For example, with prefix "worker-1 ctx" on thread
     * "worker-1" the name is left out, while an empty prefix never contains a name such as "main",
     * so it is added.
     */
    public void out(int level, String msg) {
        String threadName = Thread.currentThread().getName();
        String finalMsg = null;
        // Returning early keeps these two values from being looked up in prefixes.
        if (level == ALL || level == OFF) {
            return; /*
                     * ALL and OFF are not message categories.
                     */
        }
        try {
            // on(level) is also true for every level while ALL is set.
            if (on(level)) {
                if (prefix != null) {
                    finalMsg = prefixes[level] + prefix + " "
                            + (prefix.indexOf(threadName) >= 0 ? "" : threadName)
                            + " " + msg;
                } else {
                    finalMsg = prefixes[level] + " "
                            + (prefix.indexOf(threadName) >= 0 ? "" : threadName)
                            + " " + msg;
                }

                // Flushing right after each line keeps debug output in step with other writes to
                // standard output.
                System.out.println(finalMsg);
                System.out.flush();
            }
        } catch (Exception e) {
            // A failure while printing clears every flag, so later calls for all levels print
            // nothing until set is called again.
            System.out.println(strings[36] + e.toString());
            flags = new BitSet(flagCount);
            buildSummary();
        }
    }

    /*
     * Write debug using hex dump encoding
     */
    public void out(int level, byte[] data) {
        // Kept empty unless data is present, since encoding only happens on the non-null branch.
        String hexData = "";
        String threadName = Thread.currentThread().getName();
        String finalMsg = null;
        if (level == ALL || level == OFF) {
            return; /*
                     * ALL and OFF are not message categories.
                     */
        }
        try {
            if (on(level)) {
                // null means there is no data to dump
                if (data == null) {
                    // With null data no thread name is added; a fixed stored text follows the
                    // prefixes instead.
                    if (prefix != null) {
                        finalMsg = prefixes[level] + prefix + strings[37];
                    } else {
                        finalMsg = prefixes[level] + strings[37];
                    }
                } else { // There are bytes to print
                    // The hex dump text produced by this instance's encoder replaces the message
                    // body used by the String overload.
                    hexData = hexEncoder.encodeBuffer(data);
                    if (prefix != null) {
                        finalMsg = prefixes[level]
                                + prefix
                                + " "
                                + (prefix.indexOf(threadName) >= 0 ? ""
                                        : threadName) + " " + hexData;
                    } else {
                        finalMsg = prefixes[level]
                                + " "
                                + (prefix.indexOf(threadName) >= 0 ? ""
                                        : threadName) + " " + hexData;
                    }
                }
                System.out.println(finalMsg);
                System.out.flush();
            }
        } catch (Throwable e) {
            // Unlike the String overload, this catches any Throwable and prints nothing, but it
            // still empties the flags.
            flags = new BitSet(flagCount);
            buildSummary();
        }
    }

    /**
     * The file argument is not used; the bytes go through the hex dump overload with the same
     * level checks.
     */
    void logBytes(int level, byte[] msg, String file) {
        out(level, msg);
    }

    /*
     * Any debug flag(s) set?
     */
    public static boolean on() {
        // OFF is not among the levels checked, so a set holding only OFF, as parseConfig leaves
        // when there is no option string, counts as nothing enabled.
        return flags.get(ALL) || flags.get(KDC) || flags.get(CCACHE)
                || flags.get(CONFIG) || flags.get(EXCEPTION)
                || flags.get(CRYPTO) || flags.get(AS) || flags.get(TGS)
                || flags.get(KTAB) || flags.get(RCACHE) || flags.get(UTIL)
                || flags.get(TOOL);
    }

    /*
     * Is a specific debug flag set?
     */
    public static boolean on(int level) {
        // Any level index is passed straight to BitSet.get, which reports false for bits never
        // set.
        return flags.get(level) || flags.get(ALL);
    }

    /*
     * Sets a specific debug flag, or clears all of them for OFF
     */
    public synchronized void set(int level) {
        // OFF is handled as a command: the flags are replaced by an empty set rather than gaining
        // an OFF bit.
        if (level == OFF) {
            flags = new BitSet(flagCount);
            buildSummary();
            return;
        }
        // Values outside ALL..LAST are ignored, but the summary is still rebuilt below.
        if (isValidFlag(level)) {
            flags.set(level);
        }
        buildSummary();
    }

    /*
     * A convenience method to check for valid level
     */
    private boolean isValidFlag(int level) {
        // The accepted range is 1 to 13, which includes ALL and OFF.
        return (level >= ALL && level <= LAST);
    }

    /*
     * Clears a specific or all debug flags
     */
    public void unset(int level) {
        // Clearing OFF does nothing, since OFF is never stored by set.
        if (level == OFF) {
            return;
        }
        // Clearing ALL empties the whole set, not just the ALL bit, so every specific level is
        // switched off as well.
        if (level == ALL) {
            flags = new BitSet(flagCount);
        } else if (isValidFlag(level)) {
            flags.clear(level);
        }
        buildSummary();
        return;
    }

    /*
     * Returns the summary of debug flags set
     */
    @Override
    public String toString() {
        // Returns the text last built by buildSummary, so it reflects the flags as of the latest
        // set, unset or failure reset.
        return summary;
    }

    /*
     * Builds a concatenated debug switch summary
     */
    private synchronized static void buildSummary() {
        // Every summary starts with the same stored heading, followed by one of three endings.
        String result = strings[5];

        // ALL takes precedence, so no specific levels are listed while it is set.
        if (flags.get(ALL)) {
            summary = result + strings[4];
        } else {
            if (!on()) {
                summary = result + strings[11];
            } else {
                // Pieces are appended in a fixed order (KDC, CONFIG, EXCEPTION, CCACHE, AS, TGS,
                // CRYPTO, KTAB, RCACHE, UTIL, TOOL), whatever order the levels were enabled in.
                StringBuffer summaryBuffer = new StringBuffer(result);
                if (flags.get(KDC)) {
                    summaryBuffer.append(strings[2]);
                }
                if (flags.get(CONFIG)) {
                    summaryBuffer.append(strings[14]);
                }
                if (flags.get(EXCEPTION)) {
                    summaryBuffer.append(strings[7]);
                }
                if (flags.get(CCACHE)) {
                    summaryBuffer.append(strings[6]);
                }
                if (flags.get(AS)) {
                    summaryBuffer.append(strings[3]);
                }
                if (flags.get(TGS)) {
                    summaryBuffer.append(strings[1]);
                }
                if (flags.get(CRYPTO)) {
                    summaryBuffer.append(strings[10]);
                }
                if (flags.get(KTAB)) {
                    summaryBuffer.append(strings[9]);
                }
                if (flags.get(RCACHE)) {
                    summaryBuffer.append(strings[13]);
                }
                if (flags.get(UTIL)) {
                    summaryBuffer.append(strings[8]);
                }
                if (flags.get(TOOL)) {
                    summaryBuffer.append(strings[12]);
                }

                // on() was true, so at least one piece was appended after the heading; last
                // indexes the final character of the built text.
                int last = summaryBuffer.length() - 1;

                // A trailing space left by the last piece becomes the closing bracket; otherwise a
                // bracket is appended, so the text ends with exactly one bracket either way.
                if (summaryBuffer.charAt(last) == ' ') {
                    summaryBuffer.setCharAt(last, ']');
                } else {
                    summaryBuffer.append("]");
                }
                summary = summaryBuffer.toString();
            }
        }
    }

    /*
     * Writes a message created out of exception details
     */
    public void out(int level, Exception e) {
        // Unlike the other out overloads, this one prints no prefix or thread name, only the
        // exception's own text.
        if (e == null) {
            return; // nothing to print
        }

        try {
            // Passing EXCEPTION as the level prints even when no flag is set, including after a
            // failure has emptied the flags.
            if (level == EXCEPTION || on(level)) {
                System.out.println(e.toString());
                System.out.flush();
            }
        } catch (Exception RE) {
            System.out.println(strings[0] + RE.toString());
            flags = new BitSet(flagCount);
            buildSummary();
        }
    }

    /*
     * Writes the level prefix followed by the exception's stack trace
     */
    public void exception(int level, Exception e) {
        if (e == null) {
            return; // nothing to print
        }
        try {
            if (level == EXCEPTION || on(level)) {
                // The prefix line goes to standard output while printStackTrace writes the trace
                // to standard error, so the two may interleave differently with other output.
                String finalMessage = prefix != null ? prefixes[level] + prefix
                        : prefixes[level];
                System.out.println(finalMessage);
                // The flush below affects only standard output, not the stack trace's stream.
                e.printStackTrace();
                System.out.flush();
            }

        } catch (Exception RE) {
            System.out.println(strings[35] + RE.toString());
            // As in the other overloads, a failure while printing turns off all levels.
            flags = new BitSet(flagCount);
            buildSummary();
        }
    }

    /*
     * Parses the debug option string and sets the matching flags
     */
    private static void parseConfig() {
        // A null option string leaves only the OFF bit set, which on() ignores, so no debug output
        // is produced.
        if (config == null) {
            flags.set(OFF);
            return; // no debug
        }

        String tmp = null;

        // The option string is split on the stored delimiter characters, and each token is
        // compared case-insensitively with the stored words below.
        StringTokenizer tokens = new StringTokenizer(config,strings[22]);

        while (tokens.hasMoreTokens()) {
            tmp = tokens.nextToken();

            // This token replaces the set with an empty one and stops parsing, so any later tokens
            // are ignored; the empty-set check at the end then still enables KDC.
            if (tmp.equalsIgnoreCase(strings[16])) {
                flags = new BitSet(flagCount);
                break;
            } else if (tmp.equalsIgnoreCase(strings[20])) {
                flags.set(ALL);
                break;

            } else if (tmp.equalsIgnoreCase(strings[29])) {
                flags.set(KDC);
                continue;
            } else if (tmp.equalsIgnoreCase(strings[24])) {
                flags.set(CCACHE);
                continue;
            } else if (tmp.equalsIgnoreCase(strings[19])) {
                flags.set(AS);
                continue;
            } else if (tmp.equalsIgnoreCase(strings[31])) {
                flags.set(TGS);
                continue;
            } else if (tmp.equalsIgnoreCase(strings[26])) {
                flags.set(CRYPTO);
                continue;
            } else if (tmp.equalsIgnoreCase(strings[33])
                    || tmp.equalsIgnoreCase(strings[18])) {
                // CONFIG, EXCEPTION and TOOL each accept two spellings; tokens that match nothing
                // are skipped without notice.
                flags.set(CONFIG);

            } else if (tmp.equalsIgnoreCase(strings[30])) {
                flags.set(KTAB);
                continue;
            } else if (tmp.equalsIgnoreCase(strings[28])
                    || tmp.equalsIgnoreCase(strings[15])) {
                flags.set(EXCEPTION);

            } else if (tmp.equalsIgnoreCase(strings[23])) {
                flags.set(RCACHE);
                continue;
            } else if (tmp.equalsIgnoreCase(strings[17])) {
                flags.set(UTIL);

            } else if (tmp.equalsIgnoreCase(strings[34])
                    || tmp.equalsIgnoreCase(strings[27])) {
                flags.set(TOOL);

            } else if (tmp.equalsIgnoreCase(strings[25])
                    || tmp.equalsIgnoreCase(strings[21])
                    || tmp.equalsIgnoreCase("-help")
                    || tmp.equalsIgnoreCase(strings[32])) {
                // Help requested: print it and stop the program
                System.out.println(helpText);
                System.out.flush();
                System.exit(0);
            }
        }

        // An option string that enables nothing, such as one made only of unrecognized words,
        // falls back to KDC alone.
        if (flags.isEmpty()) {
            flags.set(KDC);
        }
    }

    /*
     * First decoding step for the stored strings: a one-character string
     * has its character XORed with a fixed value, longer ones stay as they are.
     */
    private static char[] xorChars(String s) {
        // toCharArray gives a fresh array, so changing it below leaves the stored literal
        // untouched.
        char[] chars = s.toCharArray();
        // Only a single-character input gets this extra XOR with 0x3B before decodeString's pass;
        // longer inputs reach decodeString unchanged.
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0x3B);
        }
        return chars;
    }

    /*
     * Second decoding step for the stored strings: XORs each character
     * with a five-value key and returns the interned result.
     */
    private static String decodeString(char[] obfuscatedChars) {
        // Characters are changed in place, and the key cycles with the index modulo 5; for example
        // index 6 gives 6 % 5 = 1 and uses 0x1B, and index 5 starts the cycle again with 0x17.
        for (int i = 0; i < obfuscatedChars.length; i++) {
            switch (i % 5) {
            case 0:
                obfuscatedChars[i] = (char) (obfuscatedChars[i] ^ 0x17);
                break;
            case 1:
                obfuscatedChars[i] = (char) (obfuscatedChars[i] ^ 0x1B);
                break;
            case 2:
                obfuscatedChars[i] = (char) (obfuscatedChars[i] ^ 0x32);
                break;
            case 3:
                obfuscatedChars[i] = (char) (obfuscatedChars[i] ^ 0x7C);
                break;
            default:
                obfuscatedChars[i] = (char) (obfuscatedChars[i] ^ 0x3B);
                break;
            }

        }
        // intern means equal results share one String instance across the class and the rest of
        // the program.
        return new String(obfuscatedChars).intern();
    }

};
