/*
 * Serializes a credentials cache in the same field order CCacheInputStream reads: writeHeader
 * once, then writeCredential for each entry, all using the version fixed at construction (mode).
 * Integers pass through writeInt32 and writeInt16, which apply the byte order of the old versions,
 * while the version itself is written byte by byte.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.util.KerberosOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

/**
 * Writes the parts of a credentials cache file in MIT's format, version 0x0501 to 0x0504
 * (the mode): versions 1 and 2 in the machine's byte order, 3 and 4 big-endian; only
 * version 4 has a header (a zero KDC time offset).
 */
public class CCacheOutputStream extends KerberosOutputStream {

    public CCacheOutputStream(OutputStream os, int version) {
        super(os, version);
    }

    public void write32(int num) throws IOException {
        writeInt32(num);
    }

    public void write16(int num) throws IOException {
        writeInt16(num);
    }

    /** The file format version, then the version 4 header, then the default principal. */
    public void writeHeader(PrincipalName p) throws IOException {
        // The two version bytes are written directly, high byte first, so the version reads the
        // same on any host.
        write(mode >> 8);
        write(mode);
        if (mode == 0x0504) {
            writeShort(12);  // header length
            writeShort(1);   // tag 1: KDC time offset, 8 bytes of seconds and microseconds
            writeShort(8);
            writeInt(0);
            writeInt(0);
        }
        writePrincipal(p);
    }

    public void writeCredential(Credential c) throws IOException, Asn1Exception {
        writePrincipal(c.cname);
        writePrincipal(c.serviceName);
        writeShort(c.key.getEType());
        // Version 3 repeats the key type, matching the extra short that CCacheInputStream
        // discards.
        if (mode == 0x0503) {
            writeShort(c.key.getEType());
        }
        writeData(c.key.getBytes());
        writeTime(c.authtime);
        writeTime(c.starttime);
        writeTime(c.endtime);
        writeTime(c.renewTill);
        writeByte(c.isEncInSKey ? 1 : 0);
        int flags = 0;
        boolean[] bits = c.flags == null ? new boolean[0] : c.flags.toBooleanArray();
        // Only the first 32 flags fit. Flag i sets bit 31 - i, so flags[0] gives 0x80000000.
        for (int i = 0; i < bits.length && i < 32; i++) {
            if (bits[i]) {
                flags |= 0x80000000 >>> i;
            }
        }
        writeInt(flags);
        HostAddress[] addrs = c.caddr == null ? new HostAddress[0] : c.caddr.getAddresses();
        writeInt(addrs.length);
        for (HostAddress a : addrs) {
            writeShort(a.addrType);
            writeData(a.address);
        }
        if (c.authorizationData == null) {
            writeInt(0);
        } else {
            // The authorization data is written by AuthorizationData itself into this stream.
            c.authorizationData.writeAuth(this);
        }
        writeData(c.ticket.asn1Encode());
        // A missing second ticket is written as a zero length with no bytes.
        writeData(c.secondTicket == null ? null : c.secondTicket.asn1Encode());
    }

    /** A counted octet string: a 32-bit length, then the bytes (none for null). */
    private void writeData(byte[] data) throws IOException {
        writeInt(data == null ? 0 : data.length);
        if (data != null) {
            write(data);
        }
    }

    private void writeTime(KerberosTime t) throws IOException {
        // Times are stored as whole seconds, so milliseconds are dropped. A null time becomes 0,
        // which the reader maps back to null.
        writeInt(t == null ? 0 : (int) (t.getTime() / 1000));
    }

    /** Version 1: no name type, and the realm counts as a component. */
    private void writePrincipal(PrincipalName p) throws IOException {
        String[] names = p.getNameStrings();
        if (mode == 0x0501) {
            // Version 1 stores no name type and counts the realm, so two name strings are written
            // as a count of 3.
            writeInt(names.length + 1);
        } else {
            writeInt(p.getNameType());
            writeInt(names.length);
        }
        writeString(p.getRealmString());
        for (String n : names) {
            writeString(n);
        }
    }

    @Override
    protected void writeInt32(int i) throws IOException {
        // Mirrors CCacheInputStream.readInt32: for versions below 0x0503 on a little-endian host,
        // the value is byte-reversed before the base write.
        super.writeInt32(mode < 0x0503 && ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? Integer.reverseBytes(i) : i);
    }

    @Override
    protected void writeInt16(int i) throws IOException {
        super.writeInt16(mode < 0x0503 && ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN
                         ? Short.reverseBytes((short) i) : i);
    }
}
