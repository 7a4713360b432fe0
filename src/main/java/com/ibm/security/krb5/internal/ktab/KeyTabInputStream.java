/*
 * Parses keytab records. readEntry skips holes, reads one size-prefixed record into memory and
 * decodes it from a second stream over that byte array, so no field can read past its own record.
 * The realm, the name components and the key are each 16-bit counted fields, checked against the
 * bytes left in the record.
 */
package com.ibm.security.krb5.internal.ktab;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.util.KerberosInputStream;
import com.ibm.security.krb5.internal.util.KerberosString;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads the entries of a keytab file of version 0x0502 (big-endian; strings and
 * keys are counted by 16 bits).
 */
class KeyTabInputStream extends KerberosInputStream {

    KeyTabInputStream(InputStream is) {
        super(is);
    }

    /** The charset of names and realms in keytab files. */
    static Charset charset() {
        // KeyTabOutputStream makes the same choice, so a file reads back in the charset it was
        // written with only while this setting stays unchanged.
        return KerberosString.isUtf8() ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
    }

    /**
     * The next entry, null at the end. Each entry is a 32-bit size and that many
     * bytes; a negative size marks a hole of -size bytes, a zero size the end.
     */
    KeyTabEntry readEntry() throws IOException, RealmException {
        int size;
        do {
            // Peeking one byte lets the end of the data at a record boundary return null instead
            // of reaching readInteger.
            mark(1);
            if (read() < 0) {
                return null;
            }
            reset();
            size = readInteger();
            if (size < 0) {
                // The value is cast to long before it is negated, so Integer.MIN_VALUE does not
                // stay negative. For example, a size of -40 skips 40 bytes and loops round to read
                // the next size.
                skipNBytes(-(long) size);
            }
        } while (size < 0);
        // A zero size ends the reading even when more bytes follow.
        if (size == 0) {
            return null;
        }
        byte[] record = readNBytes(size);
        // readNBytes returns fewer bytes only at the end of the stream, so a short array means the
        // data stops inside this record.
        if (record.length < size) {
            I18NException.throwIOException("ktab.entry.short", new Object[] { size, record.length });
        }
        // Decoding from this copy bounds every later read by size, and available() now counts only
        // the bytes left in this record.
        KeyTabInputStream in = new KeyTabInputStream(new ByteArrayInputStream(record));
        String[] names = new String[in.readShort()];
        // The component count comes first, then the realm, and only then the name components.
        Realm realm = new Realm(new String(in.readCounted(), charset()));
        for (int i = 0; i < names.length; i++) {
            names[i] = new String(in.readCounted(), charset());
        }
        int nameType = in.readInteger();
        // The time is stored as unsigned seconds. Masking into a long keeps times past 2^31
        // seconds positive, and multiplying by 1000 gives milliseconds.
        KerberosTime timeStamp = new KerberosTime((in.readInteger() & 0xffffffffL) * 1000);
        // read() returns the byte as a value from 0 to 255, so the 8-bit version is never negative
        // here.
        int kvno = in.read();
        int keyType = in.readShort();
        byte[] key = in.readCounted();
        // a 32-bit key version number, where present and not 0, replaces the 8-bit one
        if (in.available() >= 4) {
            // For example, an 8-bit kvno of 4 followed by 260 gives 260, a version the single byte
            // cannot hold.
            int kvno32 = in.readInteger();
            if (kvno32 != 0) {
                kvno = kvno32;
            }
        }
        // The same kvno goes into both the entry and its key, so the two always agree.
        return new KeyTabEntry(new PrincipalName(names, nameType, realm), timeStamp, kvno,
                               new EncryptionKey(key, keyType, kvno));
    }

    /** A 16-bit length and that many bytes. */
    private byte[] readCounted() throws IOException {
        int length = readShort();
        // available() here is what is left of the record array, so a length beyond it is rejected
        // before anything is read.
        if (length > available()) {
            I18NException.throwIOException("ktab.entry.length", new Object[] { length });
        }
        return readNBytes(length);
    }
}
