/*
 * Base for Kerberos mechanism tokens. Subclasses supply encode and nextToken, while the static
 * helpers here frame a token with a GSS-API header carrying the Kerberos mechanism OID, strip and
 * check that header on input, and convert ints to and from little- and big-endian bytes. They also
 * build JCE secret keys from raw key bytes. Errors are raised through I18NException as
 * GSSException or IllegalArgumentException, with message keys taken from a string table decoded
 * once when the class loads.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The abstract class representing a Kerberos mechanism token.
 */
abstract class KrbToken
{
    /**
     * Two bytes with every bit set.
     */
    final static byte[] allOnes = { (byte) 255, (byte) 255 };

    final static byte zeroByte = (byte) 0x00;
    final static byte minusOneByte = (byte) 0xff; // -1

    final static int flagsZero = 0x0000;
    final static int flagsTwo = 0x0002;
    final static int flagsFour = 0x0004;
    final static int flagsSix = 0x0006;
    protected static byte[] typeOne = { (byte) 0x01 };
    protected static byte[] typeTwo = { (byte) 0x02 };
    protected static byte[] typeFour = { (byte) 0x04 };

    final static int sizeOne = 1;
    final static int sizeTwo = 2;
    final static int sizeThree = 3;
    final static int sizeEight = 8;

    final static int sizeEightAlt = 8;
    final static int sizeEightAlt2 = 8;
    final static int sizeSixteen = 16;

    /**
     * Key held per token instance for subclasses; null until they set it.
     */
    protected EncryptionKey encryptionKey = null;
    protected final static int RC4_MIC_USAGE = 15;
    protected final static int constantU = 0 ;
    protected final static int RC4_WRAP_USAGE = 13;
    protected final static int constantW = 0;
    protected final static int constantX = 0;
    protected final static int KG_USAGE_ACCEPTOR_SEAL = 22 ;
    protected final static int KG_USAGE_ACCEPTOR_SIGN = 23;
    protected final static int KG_USAGE_INITIATOR_SEAL = 24;
    protected final static int KG_USAGE_INITIATOR_SIGN = 25;

    protected static Debug debug = new Debug();
    private static final String[] strings;

    static {
        // Encoded string table: each character is XORed with a repeating five-value mask.
        String[] encoded = { "\010\015\030U\004R\011\026I,\035\013\037U\016", "8' ", "=' ", "\010\015\030U\004R\014\006\\\006=\020\001Q\023", "\010\015\030U\004R\021\033_\030\010#\001B\013\005", "\010\015\030U\004R\025\001_\004\033/\026S\002", "\010\015\030U\004R\000\022T\"\031\003\027U\030" };
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 5) {
                    case 0:
                        mask = 124;
                        break;
                    case 1:
                        mask = 98;
                        break;
                    case 2:
                        mask = 115;
                        break;
                    case 3:
                        mask = 48;
                        break;
                    default:
                        mask = 106;
                        break;
                }
                chars[k] = (char) (chars[k] ^ mask);
            }
            strings[n] = new String(chars).intern();
        }
    }

    /**
     * Encodes a Kerberos token in preparation to send.
     */
    abstract byte[] encode() throws GSSException;

    /**
     * Generates the next Kerberos token given a peer token.
     */
    abstract KrbToken nextToken() throws GSSException;

    /**
     * Helper method to wrap a token for the GSS-API interface, prepending
     * the header with the Kerberos mechanism OID.
     */
    byte[] wrapToken(byte[] krbToken) throws GSSException {
        // TokenHeader wraps the given mechanism bytes with the Kerberos OID, and the ASN.1
        // encoding of header plus token is returned.
        return new TokenHeader(GSSManagerImpl.MECH_TYPE_KRB5, krbToken).asn1Encode();
    }

    /**
     * Returns the internal mech-token from the generic GSS-API token format.
     */
    static byte[] extractToken(byte[] mechToken, int offset, int len) throws GSSException
    {
        // Only the len bytes from offset are copied, so the header is parsed from exactly that
        // region. A range past the array end throws inside the try and is reported as FAILURE.
        try {
            byte[] tokenVal = new byte[len];
            System.arraycopy(mechToken, offset, tokenVal, 0, len);
            TokenHeader ktoken = new TokenHeader(tokenVal, true);
            Oid mech = ktoken.getMechanism();
            // A token for another mechanism is DEFECTIVE_TOKEN, with the found and expected OIDs
            // in the message.
            if (!mech.equals(GSSManagerImpl.MECH_TYPE_KRB5)) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                                                strings[5],
                                                new String[] {mech.toString(), GSSManagerImpl.MECH_TYPE_KRB5.toString()});
            }
            return ktoken.getMechToken();
        }
        catch (GSSException ex) {
            // Rethrown unchanged so DEFECTIVE_TOKEN is not replaced by the generic FAILURE below.
            throw ex;
        }
        catch (Exception ex) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            strings[6],
                                            new String[] { ex.toString() });
        }
        return null;
    }

    /**
     * Read the next token from an input stream and convert from generic GSS-API token format
     * to the internalized mech-token.
     */
    static byte[] readToken(InputStream in) throws GSSException
    {
        try {
            // The header is parsed straight from the stream; read errors and malformed headers end
            // up as FAILURE through the generic handler.
            TokenHeader ktoken = new TokenHeader(in, true);
            Oid mech = ktoken.getMechanism();
            if (!mech.equals(GSSManagerImpl.MECH_TYPE_KRB5)) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                                                strings[5],
                                                new String[] {mech.toString(), GSSManagerImpl.MECH_TYPE_KRB5.toString()});
            }
            return ktoken.getMechToken();
        }
        catch (GSSException ex) {
            throw ex;
        }
        catch (Exception ex) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            strings[6],
                                            new String[] { ex.toString() });
        }
        return null;
    }


    /**
     * Convert an int to a byte array of up to 4 bytes in little-endian format.
     */
    static byte[] intToBytes(int num ,int len) {
        // Lengths above 4 or below 0 are treated as 4, and 0 returns null. The low byte comes
        // first and higher bytes beyond len are dropped: 0x01020304 with len 2 gives {04, 03}. The
        // unsigned shift makes -1 with len 4 give FF FF FF FF.
        if (len > 4 || len < 0) {
            len = 4;
        }

        if (len == 0) {
            return null;
        }

        byte[] data = new byte[len];

        int i = 0;
        for (i = 0; i < len; i++) {

            data[i] = (byte) (num & 0xff);
            num = num >>> 8;
        }
        return data;
    }

    // Four-byte form of intToBytes.
    static byte[] intToBytes4(int num) {
        return intToBytes(num, 4);
    }

    // Writes an int in little-endian byte order at the given offset.
    static void writeIntAt(int value, byte[] dest, int offset)
    {
        // Writes exactly four bytes, dest[offset] to dest[offset+3], low byte first; the caller
        // must leave that much room or an ArrayIndexOutOfBoundsException follows. Example:
        // 0x01020304 becomes 04 03 02 01.
        for (int i = 0; i < 4; i++) {
            dest[i + offset] = (byte) (value & 0xff);
            value = value >>> 8 ;
        }

        return;
    }

    // Reads a 4-byte int in little-endian byte order.
    static int readIntLE(byte[] bytes)
    {
        int value = 0;

        // Starts at bytes[3] and shifts left each step, so bytes[0] ends up as the low byte: {04,
        // 03, 02, 01} gives 0x01020304. The array needs at least four bytes.
        for (int i = 4 ; --i >= 0 ;) {
            value <<= 8 ;
            value |= ((int) bytes[i] & 0xFF);
        }

        return value;

    }

    /**
     * Read a byte array into an int using little-endian order,
     * up to a max of 4 bytes.
     */
    static int readIntLength(byte[] containing, int length) {
        int value = 0;

        final int maxBytes = 4;
        // Only the first length bytes are read, at most four, and a negative length gives 0.
        // Example: {0x34, 0x12} with length 2 gives 0x1234; four bytes with the top bit of the
        // last byte set give a negative int.
        if (length > maxBytes) {
            length = maxBytes;
        }
        else if (length < 0) {
            return 0;
        }

        for (int i = length ; --i >= 0 ;) {
            value <<= 8;
            value |= ((int) containing[i] & 0xFF);
        }

        return value;
    }

    /**
     * Returns the JCE equivalent of a DES encryption key.
     */
    static SecretKey makeDesKey(byte keyBytes[]) throws GSSException
    {
        SecretKey subKey = null;
        try {
            // DESKeySpec needs at least eight key bytes; a shorter array or a missing factory is
            // reported as a FAILURE GSSException.
            SecretKeyFactory factory = SecretKeyFactory.getInstance(strings[1]);
            KeySpec keySpec = new DESKeySpec(keyBytes);
            subKey = factory.generateSecret(keySpec);
        }
        catch (Exception ex) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            strings[0],
                                            new String[] { ex.toString() });
        }
        return subKey;
    }

    /**
     * Returns the JCE equivalent of a AES encryption key.
     */
    static SecretKey makeAesKey(byte keyBytes[]) throws GSSException
    {
        SecretKey subKey = null;
        try {
            // SecretKeySpec keeps the bytes with the algorithm name from the table; a null or
            // empty array makes it throw, which is turned into FAILURE.
            subKey = new SecretKeySpec(keyBytes, strings[2]);
        }
        catch (Exception ex) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            strings[0],
                                            new String[] { ex.toString() });
        }
        return subKey;
    }

    // Write integer as big-endian.
    static void writeIntBE(int value, byte[] dest)
    {
        // A null or shorter-than-four array is an IllegalArgumentException. Only the first four
        // bytes are written, most significant first: 0x01020304 becomes 01 02 03 04.
        if (dest == null) {
            I18NException.throwIllegalArgumentException(strings[3]);
        }

        if (dest.length < 4) {
            I18NException.throwIllegalArgumentException(strings[4], new Integer[] { new Integer(4) });
        }

        dest[0] = (byte) ((value >>> 24) & 0xFF);
        dest[1] = (byte) ((value >>> 16) & 0xFF);
        dest[2] = (byte) ((value >>>  8) & 0xFF);
        dest[3] = (byte) ((value >>>  0) & 0xFF);

        return;
    }

    // Read integer as big-endian.
    static int readIntBE(byte[] source)
    {
        // Same argument checks as writeIntBE. Each byte is masked with 0xFF before shifting so
        // sign extension cannot spread into other bytes: {FF, 00, 00, 01} gives 0xFF000001.
        if (source == null) {
            I18NException.throwIllegalArgumentException(strings[3]);
        }

        if (source.length < 4) {
            I18NException.throwIllegalArgumentException(strings[4], new Integer[] { new Integer(4) });
        }

        return ((source[0] & 0xFF) << 24) |
               ((source[1] & 0xFF) << 16) |
               ((source[2] & 0xFF) <<  8) |
               ((source[3] & 0xFF) <<  0);
    }
}
