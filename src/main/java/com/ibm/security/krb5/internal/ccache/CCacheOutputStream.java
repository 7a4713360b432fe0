package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.internal.util.KerberosOutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the parts of a credentials cache file (MIT ccache format, big-endian).
 */
public class CCacheOutputStream extends KerberosOutputStream {

    public CCacheOutputStream(OutputStream os) {
        super(os);
    }

    public void write32(int num) throws IOException {
        writeInt32(num);
    }

    public void write16(int num) throws IOException {
        writeInt16(num);
    }
}
