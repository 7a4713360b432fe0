/*
 * Works in two directions: the first constructor frames an outgoing inner token, and the stream
 * constructors parse an incoming header and can also read the inner token. Encoding writes the
 * tag, a DER length covering the OID and the inner token, then the OID and the token. Any
 * malformed input, including a stream IOException, becomes a GSSException with DEFECTIVE_TOKEN
 * through defective.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The RFC 2743 section 3.1 token framing: 0x60, DER length, the mechanism OID (DER),
 * then the inner (mechanism) token.
 */
public class TokenHeader {

    private Oid mech;
    private byte[] oidDer;
    /**
     * Holds the number of bytes after the OID: the token's length when building, and the header
     * length minus the OID length when parsing.
     */
    private int mechTokenLen;
    /**
     * Null after parsing unless readMechToken was set.
     */
    private byte[] mechToken;

    /** The header for mechToken under mech. */
    public TokenHeader(Oid mech, byte[] mechToken) throws GSSException {
        this.mech = mech;
        this.oidDer = mech.getDER();
        this.mechToken = mechToken;
        this.mechTokenLen = mechToken.length;
    }

    /** Reads a header from in, leaving the stream at the inner token. */
    public TokenHeader(InputStream in) throws GSSException {
        this(in, false);
    }

    public TokenHeader(byte[] token, boolean readMechToken) throws GSSException {
        this(new ByteArrayInputStream(token), readMechToken);
    }

    /** Reads a header from in and, if readMechToken, the inner token too. */
    public TokenHeader(InputStream in, boolean readMechToken) throws GSSException {
        try {
            int tag = in.read();
            // End of stream, which reads as -1, fails here like any tag other than 0x60.
            if (tag != 0x60)
                defective("tag " + tag);
            int len = readLength(in);
            try {
                mech = new Oid(in);
            } catch (GSSException e) {
                defective(e.getMessage());
            }
            oidDer = mech.getDER();
            // The header length covers the OID and the inner token, so a length of 26 with an
            // 11-byte OID DER leaves 15 bytes of inner token.
            mechTokenLen = len - oidDer.length;
            // A length shorter than the OID itself is defective.
            if (mechTokenLen < 0)
                defective("length " + len);
            if (readMechToken) {
                // readNBytes stops early at end of stream, so a short result means the token was
                // cut off.
                mechToken = in.readNBytes(mechTokenLen);
                if (mechToken.length != mechTokenLen)
                    throw new EOFException();
            }
        } catch (IOException e) {
            // Turns stream errors, including the EOFExceptions thrown above, into DEFECTIVE_TOKEN.
            defective(e.toString());
        }
    }

    public Oid getMechanism() {
        return mech;
    }

    /** The length of the inner token. */
    public int getMechTokenLen() {
        return mechTokenLen;
    }

    public byte[] getMechToken() {
        return mechToken;
    }

    /** The whole framed token. */
    public byte[] asn1Encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int len = oidDer.length + mechTokenLen;
        out.write(0x60);
        // n counts the length bytes after the first; for len 300, lengthOfLength gives 3, so n is
        // 2 and the bytes written are 0x82, 0x01, 0x2c.
        int n = lengthOfLength(len) - 1;
        // Short form: a length below 0x80 fits in the one byte.
        if (n == 0) {
            out.write(len);
        } else {
            out.write(0x80 | n);
            // write(int) keeps only the low 8 bits, so each shift emits one byte, most significant
            // first.
            for (int i = n - 1; i >= 0; i--)
                out.write(len >>> (8 * i));
        }
        out.write(oidDer, 0, oidDer.length);
        out.write(mechToken, 0, mechTokenLen);
        return out.toByteArray();
    }

    public void asn1Encode(OutputStream os) throws GSSException {
        try {
            os.write(asn1Encode());
            os.flush();
        } catch (IOException e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "token.writeFailed",
                    new Object[] { e.toString() });
        }
    }

    /** The length of the whole framed token. */
    public int getEncodedLength() {
        int len = oidDer.length + mechTokenLen;
        // Adds 1 for the tag, the length field and the content; content of 20 bytes gives 1 + 1 +
        // 20 = 22.
        return 1 + lengthOfLength(len) + len;
    }

    /**
     * Gives the size of the length field: 1 below 0x80, otherwise 1 plus one byte per significant
     * byte of len, so 0x80 gives 2 and 300 gives 3.
     */
    private static int lengthOfLength(int len) {
        int n = 1;
        if (len >= 0x80)
            for (int v = len; v != 0; v >>>= 8)
                n++;
        return n;
    }

    private static int readLength(InputStream in) throws IOException, GSSException {
        int b = in.read();
        if (b < 0)
            throw new EOFException();
        if (b < 0x80)
            return b;
        int n = b & 0x7f;
        // Rejects the indefinite form 0x80 and more than 3 length bytes, keeping the value within
        // 24 bits so the int cannot overflow.
        if (n == 0 || n > 3)
            defective("length " + b);
        int len = 0;
        for (int i = 0; i < n; i++) {
            int c = in.read();
            if (c < 0)
                throw new EOFException();
            // Big-endian: the bytes 0x01 0x2c give 300.
            len = (len << 8) | c;
        }
        return len;
    }

    private static void defective(String detail) throws GSSException {
        I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "token.badHeader",
                new Object[] { detail });
    }
}
