/*
 * Runs a background loop. register() records when a named replay cache was last used; every
 * interval, run() wakes and cleanup() drops each entry idle for at least one interval and nulls
 * all slots of the matching ReplayCache. register() and cleanup() share lastUse under this
 * thread's monitor, and each cache is cleared under its own lock.
 */
package com.ibm.security.jgss.mech.krb5;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Empties the replay caches that have not been used for one interval: every
 * authenticator they hold is then outside the clock skew and can no longer be
 * replayed with success.
 */
class CleanupThread extends Thread {

    // Set when no cleanup thread runs; the caches then do not register.
    boolean daemonDisabled = false;

    private final long intervalMillis;

    // cache name -> time of its last use (ms)
    private final Map<String, Long> lastUse = new HashMap<>();

    CleanupThread(int intervalSeconds) {
        super("Krb5 replay cache cleanup");
        // Multiplying by 1000L keeps the product a long; an int product would overflow above
        // 2147483 seconds.
        this.intervalMillis = intervalSeconds * 1000L;
    }

    synchronized void register(String cacheName, long currentTime) {
        lastUse.put(cacheName, currentTime);
    }

    @Override
    public void run() {
        while (true) {
            try {
                Thread.sleep(intervalMillis);
            } catch (InterruptedException e) {
                // An interrupt is the only way the loop ends.
                return;
            }
            cleanup(System.currentTimeMillis());
        }
    }

    private synchronized void cleanup(long now) {
        for (Iterator<Map.Entry<String, Long>> i = lastUse.entrySet().iterator(); i.hasNext();) {
            Map.Entry<String, Long> e = i.next();
            // Example: with an interval of 300000 ms and last use at 1000000, the entry is kept at
            // now 1250000 and removed and cleared at 1300000.
            if (now - e.getValue() < intervalMillis) {
                continue;
            }
            // The entry is removed even when no cache of that name exists; a later register() call
            // adds it again.
            i.remove();
            ReplayCache rc = (ReplayCache) ReplayCache.getCaches().get(e.getKey());
            if (rc != null) {
                // Locking the cache keeps the clear from interleaving with other code synchronized
                // on the same cache.
                synchronized (rc) {
                    Arrays.fill(ReplayCache.getSlots(rc), null);
                }
                ReplayCache.getDebug().out(4, "Replay cache cleared: " + e.getKey());
            }
        }
    }
}
