/*
 * Holds one principal's replay entries, newest first, ordered by timestamp and then by
 * subTimestamp. addReplay puts each new entry at its place in that order, then drops every entry
 * older than the replay window in ReplayCache. When the list becomes empty it removes its own
 * principal from the owning table. The list therefore depends on the key and table it was given at
 * construction, and on ReplayCache.windowTime having been set.
 */
package com.ibm.security.krb5.internal.rcache;

import com.ibm.security.krb5.Krb5Debug;

import java.util.LinkedList;
import java.util.ListIterator;

public class ReplayList extends LinkedList
{
    private static final long serialVersionUID = -628111782303855366L;
    /**
     * Key under which this list sits in the table, used to remove itself when empty.
     */
    private String principal;
    private ReplayCache table;
    private static final String[] strings;
    
    static {
        // Decodes the obfuscated string table
        final String[] array = new String[3];
        for (int n = 0; n < array.length; ++n) {
            // Each character is XORed with a key chosen by its position modulo 5, as in the other
            // classes but with its own keys.
            final char[] charArray = new String[] {"k\017bGe@&{Xp\003J", "\003J", "|\004fY}\031"}[n].toCharArray();
            for (int i = 0; i < charArray.length; ++i) {
                final int key;
                switch (i % 5) {
                    case 0: {
                        key = 57;
                        break;
                    }
                    case 1: {
                        key = 106;
                        break;
                    }
                    case 2: {
                        key = 18;
                        break;
                    }
                    case 3: {
                        key = 43;
                        break;
                    }
                    default: {
                        key = 4;
                        break;
                    }
                }
                charArray[i] ^= (char)key;
            }
            array[n] = new String(charArray).intern();
        }
        strings = array;
    }
    
    public ReplayList(final String principal, final ReplayCache table) {
        this.principal = principal;
        this.table = table;
    }
    
    /**
     * Insertion keeps the list in descending order. An entry newer than the head goes first. An
     * entry equal to the head is not inserted at all. Otherwise the scan from index 1 inserts it
     * in front of the first older entry. The list is locked on its own monitor while this runs.
     */
    public synchronized void addReplay(final ReplayEntry replayEntry) {
        if (this.size() == 0) {
            this.addFirst(replayEntry);
        }
        else {
            final ReplayEntry first = (ReplayEntry) this.getFirst();
            if (first.timestamp < replayEntry.timestamp) {
                this.addFirst(replayEntry);
            }
            else if (first.timestamp == replayEntry.timestamp && first.subTimestamp < replayEntry.subTimestamp) {
                this.addFirst(replayEntry);
            }
            else if (!first.equals(replayEntry)) {
                final ListIterator listIterator = this.listIterator(1);
                while (listIterator.hasNext()) {
                    final ReplayEntry listed = (ReplayEntry) listIterator.next();
                    if (listed.timestamp < replayEntry.timestamp) {
                        // Inserting at the index of the older entry shifts that entry back one
                        // place, so the new one lands just before it; the break stops the iterator
                        // from being used after the list changes.
                        this.add(this.indexOf(listed), replayEntry);
                        break;
                    }
                    if (listed.timestamp == replayEntry.timestamp && listed.subTimestamp < replayEntry.subTimestamp) {
                        this.add(this.indexOf(listed), replayEntry);
                        break;
                    }
                }
                // Appends at the tail when no older entry was found, but not when an equal entry
                // is already present further down.
                if (!this.contains(replayEntry)) {
                    this.addLast(replayEntry);
                }
            }
        }
        final long windowTime = ReplayCache.windowTime;
        // For example, a window of 300 gives a cutoff 300000 ms before now, so the timestamps must
        // be in milliseconds for the comparison to hold.
        final long cutoff = System.currentTimeMillis() - windowTime * 1000L;
        final ListIterator listIterator = this.listIterator(0);
        int firstExpired = -1;
        while (listIterator.hasNext()) {
            final ReplayEntry listed = (ReplayEntry) listIterator.next();
            // Because the list is sorted newest first, the first entry older than the cutoff marks
            // the point after which every entry is also expired.
            if (listed.timestamp < cutoff) {
                firstExpired = this.indexOf(listed);
                break;
            }
        }
        if (firstExpired > -1) {
            // The entries are removed from the tail until the size equals the expired index. With
            // 5 entries and the first expired at index 2, the size drops from 5 to 2. The new
            // entry itself may be removed if it is already outside the window.
            do {
                this.removeLast();
            } while (this.size() > firstExpired);
        }
        // An empty list takes its own principal out of the table, so a later store starts a fresh
        // list.
        if (this.size() == 0) {
            this.table.remove(this.principal);
        }
        if (Krb5Debug.on(10)) {
            this.printEntries();
        }
    }
    
    /**
     * Logs each entry as its index followed by timestamp.subTimestamp, in the list's newest-first
     * order.
     */
    public void printEntries() {
        final Krb5Debug krb5Debug = new Krb5Debug(ReplayList.strings[0] + Thread.currentThread().getName() + ReplayList.strings[1]);
        final Object[] array = this.toArray();
        for (int i = 0; i < array.length; ++i) {
            krb5Debug.out(10, ReplayList.strings[2] + i + ReplayList.strings[1] + ((ReplayEntry)array[i]).timestamp + "." + ((ReplayEntry)array[i]).subTimestamp);
        }
    }
}
