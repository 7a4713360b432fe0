/*
 * Serializes each entry into a byte buffer first, because the 32-bit size that comes before the
 * entry must be known before its bytes are written. The layout mirrors KeyTabInputStream.readEntry
 * field by field, so an entry written here reads back in the same order.
 */
package com.ibm.security.krb5.internal.ktab;

import com.ibm.security.krb5.internal.util.KerberosOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes keytab entries in the layout KeyTabInputStream reads. */
class KeyTabOutputStream extends KerberosOutputStream {

    KeyTabOutputStream(OutputStream os) {
        super(os);
    }

    /** The entry's size, then principal, timestamp, 8-bit kvno, key and 32-bit kvno. */
    void writeEntry(KeyTabEntry entry) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        KeyTabOutputStream out = new KeyTabOutputStream(bytes);
        String[] names = entry.service.getNameStrings();
        out.writeShort(names.length);
        out.writeCounted(entry.service.getRealmString().getBytes(KeyTabInputStream.charset()));
        for (String name : names) {
            out.writeCounted(name.getBytes(KeyTabInputStream.charset()));
        }
        out.writeInt(entry.service.getNameType());
        // Milliseconds become whole seconds, cut to 32 bits, and the reader treats those bits as
        // unsigned.
        out.writeInt((int) (entry.timeStamp.getTime() / 1000));
        // The full version also follows as the trailing 32-bit field, which the reader prefers
        // whenever it is not 0.
        out.writeByte(entry.keyVersion);
        out.writeShort(entry.getKeyType());
        out.writeCounted(entry.key.getBytes());
        out.writeInt(entry.keyVersion);
        // Flushing the inner stream puts every byte in the buffer before its size is taken.
        out.flush();
        // The outer stream gets the size first and the buffered record after it.
        writeInt(bytes.size());
        bytes.writeTo(this);
    }

    private void writeCounted(byte[] data) throws IOException {
        writeShort(data.length);
        write(data);
    }
}
