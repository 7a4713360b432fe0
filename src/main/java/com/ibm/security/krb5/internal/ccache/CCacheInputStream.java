/*
 * Reads a credentials cache one part at a time. readVersion must come first, because it stores the
 * version in lastShort and every later read branches on it. After the version come the version 4
 * header, the default principal, and entries until the caller stops. Each entry is rebuilt from
 * its principals, key, times, flags, addresses, authorization data and DER tickets.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.AuthorizationDataEntry;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.util.KerberosInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

/**
 * Reads a credentials cache file in MIT's format, version 0x0501 to 0x0504 (see
 * CCacheOutputStream). The version read first (the last short) decides the rest.
 */
public class CCacheInputStream extends KerberosInputStream {

    public CCacheInputStream(InputStream is) {
        super(is);
    }

    public int readVersion() throws IOException {
        return readLastShort();
    }

    /** The version 4 header: its KDC time offset (tag 1); other tags are skipped. */
    public DeltaTime readDeltaTime() throws IOException {
        DeltaTime delta = null;
        // Each header field is a 2-byte tag, a 2-byte length and its data, so 4 + length is taken
        // off per field. The 12-byte header that CCacheOutputStream writes holds one tag 1 field
        // of 8 bytes, which leaves 0.
        for (int left = readShort(); left > 0; ) {
            int tag = readShort();
            int length = readShort();
            if (tag == 1 && length == 8) {
                delta = new DeltaTime(readInteger(), readInteger());
            } else {
                skip(length);
            }
            left -= 4 + length;
        }
        return delta;
    }

    public PrincipalName readPrincipal() throws IOException, KrbException {
        int type = PrincipalName.KRB_NT_UNKNOWN;
        if (lastShort != 0x0501) {
            type = readInteger();
        }
        int count = readInteger();
        // Version 1 counts the realm as a component, so a count of 3 means a realm and two name
        // strings.
        if (lastShort == 0x0501) {
            count--;
        }
        String realm = readString();
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = readString();
        }
        return new PrincipalName(names, type, new Realm(realm));
    }

    /** The next entry; null for an entry to skip (a configuration entry, realm X-CACHECONF:). */
    public Credential readCredential() throws IOException, KrbException {
        PrincipalName cname = readPrincipal();
        PrincipalName sname = readPrincipal();
        int etype = readShort();
        // Version 3 stores the key type twice; the second copy is read and dropped.
        if (lastShort == 0x0503) {
            readShort();
        }
        EncryptionKey key = new EncryptionKey(etype, data());
        KerberosTime authtime = readTime();
        KerberosTime starttime = readTime();
        KerberosTime endtime = readTime();
        KerberosTime renewTill = readTime();
        boolean skey = read() != 0;
        int bits = readInteger();
        boolean[] flags = new boolean[32];
        for (int i = 0; i < 32; i++) {
            // Flag i comes from the i-th most significant bit, so 0x40000000 sets flags[1].
            flags[i] = (bits & (0x80000000 >>> i)) != 0;
        }
        HostAddress[] addrs = new HostAddress[readInteger()];
        for (int i = 0; i < addrs.length; i++) {
            addrs[i] = new HostAddress(readShort(), data());
        }
        AuthorizationDataEntry[] authData = new AuthorizationDataEntry[readInteger()];
        for (int i = 0; i < authData.length; i++) {
            authData[i] = new AuthorizationDataEntry(readShort(), data());
        }
        byte[] ticket = readByteArray();
        byte[] secondTicket = readByteArray();
        // The whole entry is read before this check, so the stream stays positioned on the next
        // entry even when this one is skipped.
        if (sname.getRealmString().equals("X-CACHECONF:")) {
            return null;
        }
        return new Credential(cname, sname, key, authtime, starttime, endtime, renewTill, skey,
                              new TicketFlags(flags), addrs.length == 0 ? null : new HostAddresses(addrs),
                              authData.length == 0 ? null : new AuthorizationData(authData), new Ticket(ticket),
                              secondTicket == null ? null : new Ticket(secondTicket));
    }

    private byte[] data() throws IOException {
        byte[] data = readByteArray();
        // A null read becomes an empty array, so keys and addresses always get non-null bytes.
        return data == null ? new byte[0] : data;
    }

    /** A time of 0 is no time. */
    private KerberosTime readTime() throws IOException {
        // Seconds are read as unsigned 32 bits, so 0xffffffff becomes 4294967295 seconds rather
        // than -1 before the conversion to milliseconds.
        long seconds = readInteger() & 0xffffffffL;
        return seconds == 0 ? null : new KerberosTime(seconds * 1000);
    }

    @Override
    protected int readInt32() throws IOException {
        int i = super.readInt32();
        // The base read is taken as big-endian. For versions below 0x0503 on a little-endian host
        // it is byte-reversed, which matches CCacheOutputStream.
        return lastShort < 0x0503 && ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? Integer.reverseBytes(i) : i;
    }

    @Override
    protected int readInt16() throws IOException {
        int i = super.readInt16();
        // After the reversal the mask keeps the result an unsigned 16-bit value: a raw 0x0080
        // becomes 0x8000, not a negative number.
        return lastShort < 0x0503 && ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN
            ? Short.reverseBytes((short) i) & 0xffff : i;
    }
}
