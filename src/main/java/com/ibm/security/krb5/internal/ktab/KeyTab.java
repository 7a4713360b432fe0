/*
 * Holds the entries of one keytab in memory: getInstance loads them from the file, and save writes
 * them all back. load checks the leading version 0x0502 and then reads entries through
 * KeyTabInputStream until the end. save writes the version and then every entry through
 * KeyTabOutputStream, replacing the file. Lookups, addEntry and deleteEntries change only the
 * in-memory Vector, so nothing reaches the file until save is called. The default file name comes
 * from krb5.conf, or else from the user's home directory.
 */
package com.ibm.security.krb5.internal.ktab;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.EType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.Vector;

/**
 * A key table: the keys of service principals, kept in a file of the MIT keytab
 * format, version 0x0502. The default keytab is [libdefaults] default_keytab_name
 * of krb5.conf, else ${user.home}/krb5.keytab.
 */
public class KeyTab {

    /**
     * Every file must start with this value: load rejects any other, and save writes it first.
     */
    static final int KRB5_KT_VNO = 0x0502;

    /**
     * These are the key types addEntry makes when desOnly is set, in this order.
     */
    private static final int[] DES_ETYPES = {
        EncryptedData.ETYPE_DES_CBC_MD5, EncryptedData.ETYPE_DES_CBC_CRC };

    private String tabName;
    /**
     * Entries are kept in file order, and getEntry returns the first match, so this order decides
     * which entry wins.
     */
    private Vector<KeyTabEntry> entries = new Vector<>();

    KeyTab(String name) {
        tabName = name;
    }

    /** The default keytab; null when its file does not exist. */
    public static KeyTab getInstance() throws IOException {
        // Unlike the String form, a missing default file gives null rather than an empty keytab.
        File file = new File(defaultTabName());
        return file.exists() ? getInstance(file) : null;
    }

    /** The keytab of that name; empty when the file does not exist yet (save() writes it). */
    public static KeyTab getInstance(String name) throws IOException, RealmException {
        // The name loses its FILE: prefix first, so tabName is the very path that save writes to.
        KeyTab tab = new KeyTab(normalize(name));
        File file = new File(tab.tabName);
        // A missing file is not an error: the keytab simply starts empty.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                tab.load(in);
            }
        }
        return tab;
    }

    public static KeyTab getInstance(File file) throws IOException {
        try {
            return getInstance(file.getPath());
        } catch (RealmException e) {
            throw new IOException(file + ": " + e.getMessage(), e);
        }
    }

    /** An empty keytab that save() writes to the default keytab file. */
    public static KeyTab create() {
        return new KeyTab(defaultTabName());
    }

    /** A keytab name as a file name: without its FILE: prefix (a file: URL keeps its path). */
    public static String normalize(String name) {
        // The match ignores case and needs all five characters, so a null or shorter name comes
        // back unchanged. For example, FILE:/etc/krb5.keytab gives /etc/krb5.keytab.
        if (name != null && name.regionMatches(true, 0, "FILE:", 0, 5)) {
            return name.substring(5);
        }
        return name;
    }

    private static String defaultTabName() {
        String name = null;
        try {
            name = Config.getInstance().getDefault("default_keytab_name", "libdefaults");
        } catch (KrbException e) {
            // no usable krb5.conf: the default of the user's home
        }
        // This is reached both when krb5.conf has no such entry and when reading it failed.
        if (name == null) {
            // For example, a user.home of /home/u gives /home/u/krb5.keytab on a system whose
            // separator is /.
            return System.getProperty("user.home") + File.separator + "krb5.keytab";
        }
        return normalize(name);
    }

    void load(InputStream is) throws IOException, RealmException {
        KeyTabInputStream in = new KeyTabInputStream(is);
        int version = in.readShort();
        // The first two bytes must equal 0x0502; any other value stops the load before a single
        // entry is read.
        if (version != KRB5_KT_VNO) {
            // A StreamKeyTab has no name, so the message names the stream instead.
            I18NException.throwIOException("ktab.version.unsupported",
                                           new Object[] { Integer.toHexString(version), tabName == null ? is : tabName });
        }
        // readEntry returns null both at the end of the data and at a record of size zero, so
        // entries after a zero size are never loaded.
        for (KeyTabEntry entry = in.readEntry(); entry != null; entry = in.readEntry()) {
            entries.add(entry);
        }
        if (Krb5Debug.on(Krb5Debug.KTAB)) {
            new Krb5Debug("KeyTab: ").out(Krb5Debug.KTAB, entries.size() + " entries read from "
                                          + (tabName == null ? is.toString() : tabName));
        }
    }

    public String tabName() {
        return tabName;
    }

    public KeyTabEntry[] getEntries() {
        // The array is new, so changing it leaves the table alone, but the entry objects in it are
        // shared.
        return entries.toArray(new KeyTabEntry[entries.size()]);
    }

    /** The first entry of the service; of any service when service is null. Null if none. */
    public KeyTabEntry getEntry(PrincipalName service) {
        for (KeyTabEntry entry : entries) {
            // Which entries count is decided by PrincipalName.match, not equals; with a null
            // service, the first entry in the file is returned.
            if (service == null || entry.service.match(service)) {
                return entry;
            }
        }
        return null;
    }

    /** The keys of the service, newest version first. */
    public EncryptionKey[] getAllKeys(PrincipalName service) {
        Vector<KeyTabEntry> found = new Vector<>();
        for (KeyTabEntry entry : entries) {
            if (entry.service.match(service)) {
                found.add(entry);
            }
        }
        // The sort is stable, so entries of the same version keep their file order. For example,
        // versions 3, 5, 3 come out as 5, 3, 3.
        found.sort(Comparator.comparingInt((KeyTabEntry e) -> e.keyVersion).reversed());
        EncryptionKey[] keys = new EncryptionKey[found.size()];
        // An unknown service gives an empty array, never null.
        for (int i = 0; i < keys.length; i++) {
            keys[i] = found.get(i).key;
        }
        return keys;
    }

    /**
     * Adds the keys made from the password for the encryption types of
     * [libdefaults] default_tkt_enctypes (the DES types if desOnly), salted with the
     * service's name. kvno -1: one more than the service's highest version.
     */
    public void addEntry(PrincipalName service, String password, int kvno, boolean desOnly)
            throws KrbException {
        // For example, entries of versions 2 and 4 for the service give kvno 5, and a service with
        // no entries gets 1.
        if (kvno == -1) {
            kvno = 0;
            for (KeyTabEntry entry : entries) {
                if (entry.service.match(service)) {
                    kvno = Math.max(kvno, entry.keyVersion);
                }
            }
            kvno++;
        }
        KerberosTime now = new KerberosTime(true);
        // One key is made per encryption type, and all of them share the same version and time
        // stamp.
        for (int etype : desOnly ? DES_ETYPES : EType.getDefaults("default_tkt_enctypes")) {
            byte[] key = EType.stringToKey(password.toCharArray(), service.getSalt(), null, etype);
            // This goes through the one-entry addEntry, so running again with the same version
            // replaces the old keys instead of adding copies.
            addEntry(new KeyTabEntry(service, now, kvno, new EncryptionKey(key, etype, kvno)));
        }
    }

    /** Adds the entry, in place of one of the same service, key type and version. */
    public void addEntry(KeyTabEntry entry) {
        // Replacement tests equals, while lookups and deletes use match, so the two may disagree
        // on which entries belong to the same service.
        entries.removeIf(e -> e.service.equals(entry.service) && e.getKeyType() == entry.getKeyType()
                              && e.keyVersion == entry.keyVersion);
        // The new entry goes to the end, so getEntry can still return an older entry of the same
        // service first.
        entries.add(entry);
    }

    /**
     * Deletes the service's entries of key type etype (-1: any) and version kvno
     * (-1: all versions, -2: all but the newest).
     */
    public void deleteEntries(PrincipalName service, int etype, int kvno) {
        // The newest version is found only among entries that would be deleted, meaning the same
        // service and key type, so -2 keeps the newest version of that type.
        int newest = 0;
        for (KeyTabEntry entry : entries) {
            if (entry.service.match(service) && (etype == -1 || entry.getKeyType() == etype)) {
                newest = Math.max(newest, entry.keyVersion);
            }
        }
        final int keep = newest;
        // For example, versions 1, 2 and 3 with kvno -2 lose 1 and 2, while kvno 2 removes only
        // version 2. If nothing matches, newest stays 0 and nothing is removed.
        entries.removeIf(e -> e.service.match(service) && (etype == -1 || e.getKeyType() == etype)
                              && (kvno == -1 || (kvno == -2 ? e.keyVersion < keep : e.keyVersion == kvno)));
    }

    /** Writes the keytab to its file. */
    public void save() throws IOException {
        // FileOutputStream truncates the file, so the whole table is rewritten. With a null name,
        // as a StreamKeyTab has, the FileOutputStream constructor throws NullPointerException.
        try (KeyTabOutputStream out = new KeyTabOutputStream(new FileOutputStream(tabName))) {
            // The version goes first, matching the check in load.
            out.writeShort(KRB5_KT_VNO);
            for (KeyTabEntry entry : entries) {
                out.writeEntry(entry);
            }
        }
        if (Krb5Debug.on(Krb5Debug.KTAB)) {
            new Krb5Debug("KeyTab: ").out(Krb5Debug.KTAB, entries.size() + " entries written to " + tabName);
        }
    }
}
