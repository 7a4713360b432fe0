package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KerberosTime;

import java.io.IOException;
import java.security.AccessController;
import java.util.Arrays;
import java.util.HashMap;

import org.ietf.jgss.GSSException;

/**
 * This class defines a replay cache.
 *
 * <p> A replay cache is used to detect duplicate authenticators in a given
 * time window. A request seen previously implies a replay attack.
 *
 * <p> A replay cache is uniquely identified by its name.
 *
 * <p> The time window is divided into slots of size 5 seconds, plus two
 * additional slots to handle requests at the edges of the window.
 *
 * <p> Instances of this class are not synchronized.
 */
class ReplayCache {

    // Name of the cache. It is a name that uniquely identifies a cache.
    private  String cacheName = null;

    // Main cache. Holds all the replay caches. The key is cache name of type
    // String and the value is a ReplayCache.
    private static final HashMap cacheMap = new HashMap();

    // Debug facility
    private static Debug debug = new Debug();

    // Default time window for which a request is valid, in seconds
    private static int lifespanSeconds;

    // Current slot. Contains the slot number where baseTime lies.
    private int currentSlot;

    // Registered base time of this replay cache. This is the starting time of
    // first slot (i.e slot number 0).
    private long baseTime;

    // Current time as known to this cache.
    private long currentTime;

    // Number of slots in this replay cache.
    private int slotCount;

    // When garbage collecting the replay cache. The slots older than this
    // number of millisecond will be cleared.
    private int clearThreshold;

    // The duration of each slot in milliseconds
    private int slotDuration;

    // Stores authenticators seen during this time
    private HashMap [] slots;

    // Thread that cleans up registered caches
    private static CleanupThread cleaner;

    static {

        Config config = null;

        try {

            config = Config.getInstance();

            lifespanSeconds = config.getDefaultIntValue(
                    decode(toChars(")Ef\002R9Bl\026")), decode(toChars("&@k\005\\,H|\015M9")));

        } catch (KrbException ke) {

            lifespanSeconds = 300;

        }

        if (lifespanSeconds == Integer.MIN_VALUE) {

             // create with default value.
            lifespanSeconds = 300;
        }

        // Check if daemon threads must be avoided
        boolean noDaemon = false;
        try {
            Boolean tmp = (Boolean) AccessController.doPrivileged(
                new BooleanPropertyAction());

            noDaemon = tmp.booleanValue();
        } catch (Exception e) {
        }

        // create a cleanup thread
        cleaner = new CleanupThread(lifespanSeconds * 2);

        if (!noDaemon) {
            cleaner.setPriority(Thread.currentThread().getPriority() - 1);
            cleaner.setDaemon(true);
            cleaner.start();
        } else {
            cleaner.daemonDisabled = true;
        }
    }

    /**
     * Constructs a new replay cache with the specified name.
     *
     * @param cacheName name of the cache.
     */
    private ReplayCache(String cacheName) {

        this.cacheName = cacheName;

        // Start at slot 0
        currentSlot = 0;

        // Clear the slots if the offset greater than this value from baseTime.
        clearThreshold = 10000;

        // Every five seconds constitute a slot.
        slotDuration = 5000;

        // Exact number of slots, used to round the slot count up.
        double slotsExact = (lifespanSeconds * 2000.0)/slotDuration + 2;

        // Two buffer slots.
        slotCount = (lifespanSeconds * 2000)/slotDuration + 2;

        if (slotsExact > slotCount) {

            slotCount++;
        }

        // Initialize all slots.
        slots = new HashMap[slotCount];

        cacheMap.put(cacheName, this);

        debug.out(4, strings[0] + slotCount);

    }

    /**
     * Creates a new replay cache with a given name or simply returns an
     * already existing replay cache with the name.
     *
     * @param cacheName name of the cache.
     */
    static ReplayCache getOrCreate(String cacheName) throws GSSException {

        if (cacheName == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    strings[17]);

        ReplayCache theCache = (ReplayCache) cacheMap.get(cacheName);

        if (theCache == null) {

            theCache = new ReplayCache(cacheName);
        }

        return theCache;
    }

    /**
     * Sets the current local time as known by this cache.
     *
     * @param currentTime current time.
     */
    void setCurrentTime(KerberosTime currentTime) {

        this.currentTime = currentTime.getTime();
    }

    /**
     * Checks if a request for a context with this authenticator has been seen
     * previously or not.
     *
     * @param authenticator an authenticator.
     * @return boolean true if request is seen previously false otherwise.
     */
    boolean checkReplay(Authenticator authenticator) throws GSSException {

        if (authenticator == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    strings[11]);

        debug.out(4, strings[13] + authenticator.getTime().getTime() + strings[16] + currentTime);

        if (cleaner.daemonDisabled == false) {

            registerCleaner();
        }

        if (baseTime == 0) {

            baseTime = (currentTime - (lifespanSeconds * 1000));
            debug.out(4, strings[12] + baseTime);
            currentSlot = 0;

            int offset = slotOffset(authenticator.getTime().getTime());

            debug.out(4, strings[6] + authenticator.getTime().getTime() + strings[7] + offset + "");

            slots[offset] = new HashMap();
            slots[offset].put(new AuthenticatorKey(this, authenticator), authenticator);

            return false;

        } else {

            long dbaseTime = (currentTime - (lifespanSeconds * 1000));
            dbaseTime -= baseTime;

            debug.out(4, strings[15] + dbaseTime + strings[10] + dbaseTime/slotDuration);

            if (dbaseTime >= clearThreshold) {

                purgeSlots((int)(dbaseTime/slotDuration));
            }

            debug.out(4, strings[14] + authenticator.getTime().getTime());

            long toffset = (authenticator.getTime().getTime() - baseTime);
            int offset = (slotOffset(authenticator.getTime().getTime())+currentSlot) % slotCount;

            AuthenticatorKey authenticatorKey = new AuthenticatorKey(this, authenticator);

            debug.out(4, strings[5] + offset + strings[8] + toffset);

            if (slots[offset] != null) {

                if (slots[offset].containsKey(authenticatorKey)) {

                    debug.out(4, strings[9] + authenticatorKey);

                    // check if two authenticators are same
                    Authenticator auth = (Authenticator)slots[offset].get(authenticatorKey);
                    byte [] b1 = null, b2 = null;

                    try {

                        b1 = auth.asn1Encode();
                        b2 = authenticator.asn1Encode();

                    } catch (Asn1Exception ae) {
                    } catch (IOException ioe) {
                    }

                    if (Arrays.equals(b1, b2)) {

                        debug.out(4, strings[9] + authenticatorKey);
                        return true;

                    } else {

                        return false;
                   }

                } else {

                    slots[offset].put(authenticatorKey, authenticator);

                    return false;

                }

            } else {

                slots[offset] = new HashMap();
                slots[offset].put(authenticatorKey, authenticator);

                return false;
            }
        }
    }

    // Returns the name of the cache.
    String getCacheName() {

        return this.cacheName;
    }

    // Returns the number of slots between the base time and the given time,
    // which must lie within the time window covered by this cache.
    private int slotOffset(long time) throws GSSException {

        long toffset = time - baseTime;

        if (toffset < 0 || toffset / slotDuration >= slotCount) {

            throw new GSSException(GSSException.FAILURE);
        }

        return (int) (toffset / slotDuration);
    }

    // Registers this replay cache with cleanup thread.
    private void registerCleaner() {

        cleaner.register(this.cacheName, currentTime);
    }

    // Internal api to clear the given number of slots, starting at the
    // current slot, and move the base time forward accordingly.
    private void purgeSlots(int passedSlots) {

        // Compute the number of slots to clear
        int purgeSlots = (passedSlots >= slotCount) ? slotCount : passedSlots;

        // Remove all relevant slots
        for (int i = 0; i < purgeSlots; i++) {

            // Map the offset to a slot
            int purgeIndex = (currentSlot+i) % slotCount;
            // Remove authenticators
            if (slots[purgeIndex] != null) {

                debug.out(4, strings[3] + purgeIndex + "");
                slots[purgeIndex].clear();
                slots[purgeIndex] = null;
            }
        }

        if (passedSlots >= slotCount) {

            baseTime = (currentTime - (lifespanSeconds * 1000));
            currentSlot = 0;
            debug.out(4, strings[2] + baseTime);

        } else {

            baseTime += (slotDuration * purgeSlots);
            currentSlot = (currentSlot + purgeSlots) % slotCount;

            debug.out(4, strings[4] + currentSlot + strings[1] + baseTime);
        }
   }

    // Functions for access from other classes.

    static Debug getDebug() {

        return debug;
    }

    static HashMap getCaches() {

        return cacheMap;
    }

    static HashMap [] getSlots(ReplayCache rc) {

        return rc.slots;
    }

    // Strings are stored encoded; a single character is first XORed with 0x39.
    private static char[] toChars(String s) {

        char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length >= 2) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x39;
        return chars;
    }

    // Decodes an encoded string with a repeating five character XOR key.
    private static String decode(char[] chars) {

        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 74;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 57;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    private static final String [] strings = new String [] {

        decode(toChars("\030Ly\015X3\011j\000Z\"L)\002K/H}\004]f\011z\015V>Z3A")),
        decode(toChars("f\011k\000J/\011}\010T/\011")),
        decode(toChars("\013EeAJ&F}\022\031:\\{\006\\.\005)\017\\=\011k\000J/\011}\010T/\011")),
        decode(toChars("\032\\{\006P$N)\022U%])")),
        decode(toChars("\011\\{\023\\$])\022U%])")),
        decode(toChars("\031Ef\025\031")),
        decode(toChars("\013\\}\011\\$]`\002X>F{AM#DlA")),
        decode(toChars("jZ}\016K/M)\010WjZe\016Mj")),
        decode(toChars("f\011f\007_9L}A_8FdA[+ZlAM#DlA")),
        decode(toChars("\030Ly\015X3\011m\004M/J}\004]p\011")),
        decode(toChars("f\011z\015V>Z)\025VjY|\023^/\011")),
        decode(toChars("![kTZ>Q'\023Z+Ja\004\027$\\e\015x?]a\004W>@j\000M%[")),
        decode(toChars("\030Ly\015X3\011j\000Z\"L)\003X9L)\025P'L)")),
        decode(toChars("\011Al\002R#GnAX?]a\004W>@j\000M%[)\025P'L)")),
        decode(toChars("\006Ff\012P$N)\024IjH|\025Q/G}\010Z+]f\023\031>@d\004\031")),
        decode(toChars("\010Hz\004\031>@d\004\031'F\177\004]jKpA")),
        decode(toChars("f\011j\024K8Lg\025\031>@d\004\031")),
        decode(toChars("![kTZ>Q'\023Z+Ja\004\027$\\e\015w+Dl")),
    };

}
