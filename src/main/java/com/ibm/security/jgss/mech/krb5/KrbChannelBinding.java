/*
 * Wraps a GSS-API channel binding with Kerberos host addresses and a private copy of the
 * application data, and turns it into a flat byte layout whose hash is compared with a value taken
 * from a peer. encodeBindings fills encodedBindings and computeDigest hashes that buffer into
 * digest, so computeDigest fails as unavailable if run first. matchesDigest runs both lazily in
 * that order. verifyBinding is the static entry point and accepts when no binding object is given.
 * zeroChecksum supplies a 16-byte all-zero value.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.HostAddress;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;

class KrbChannelBinding extends ChannelBinding
{
    /**
     * Cached serialized bindings, null until encodeBindings runs; computeDigest refuses to work
     * while it is null.
     */
    private byte[] encodedBindings = null;
    /**
     * Cached hash of encodedBindings. encodeBindings never clears it, so once set, matchesDigest
     * keeps comparing against it even after a later re-encode.
     */
    private byte[] digest = null;

    HostAddress initiatorAddress = null;
    HostAddress acceptorAddress = null;

    // Raw data, need a copy
    byte[] applicationData = null;

    /**
     * Four zero bytes written in place of any absent type, length or data-length word, so every
     * section still starts with fixed-size words.
     */
    static final byte[] zeroAddress = {0, 0, 0, 0};
    private static Debug debug = new Debug();
    private static final String[] strings;

    static {
        // Encoded string table: each character is XORed with a repeating five-value mask.
        String[] encoded = { "\001\021\002\017].\020L\011Yo\034K\002Q&\020E\037\017o\013Q\005[(^CLO*\014MLV'\033A\007F:\023", "\012\020A\003Q*\032\002\017].\020L\011Yo\034K\002Q&\020E\037\017", "$\014@YV;\006\014\017Wa\020M<P*\014a\004P,\025Q\031X", "$\014@YV;\006\014\017Wa\032K\013P<\012d\015\\#\033F", "$\014@YV;\006\014\017Wa\020M\030p!\035M\010P+", "$\014@YV;\006\014\017Wa\034C\010q&\031G\037A\003\033L\013A'", "\002:\027", "\014\026C\002[*\022\002\016\\!\032K\002R<^o(\000o\032K\013P<\012\030" };
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 5) {
                    case 0:
                        mask = 79;
                        break;
                    case 1:
                        mask = 126;
                        break;
                    case 2:
                        mask = 34;
                        break;
                    case 3:
                        mask = 108;
                        break;
                    default:
                        mask = 53;
                        break;
                }
                chars[k] = (char) (chars[k] ^ mask);
            }
            strings[n] = new String(chars).intern();
        }
    }

    /**
     * Hands the same values to ChannelBinding, then builds HostAddress forms of both addresses for
     * encoding and copies the application data, so later changes to the caller's array do not
     * change the encoding or equals.
     */
    KrbChannelBinding(ChannelBinding cb)
    {
        super(cb.getInitiatorAddress(),
              cb.getAcceptorAddress(),
              cb.getApplicationData());

        // compute the HostAddress object from the input address data
        initiatorAddress = new HostAddress(cb.getInitiatorAddress());
        acceptorAddress = new HostAddress(cb.getAcceptorAddress());

        byte[] data = cb.getApplicationData();
        // With no application data the field stays null and encodes as a zero length word.
        if (data != null) {
            applicationData = new byte[data.length];
            System.arraycopy(data, 0, applicationData, 0, data.length);
        }
    }

    /**
     * Each integer is written by intToBytes4 in little-endian order. Example: address type 2 with
     * a 4-byte address gives 02 00 00 00, 04 00 00 00, then the four address bytes. A missing
     * address object becomes eight zero bytes (type 0, length 0). The result is also stored in
     * encodedBindings for computeDigest.
     */
    byte[] encodeBindings()
    {
        // Format of this data as follows.
        // <initiatorAddrType, 4 bytes>
        // <initiatorAddrLength, 4 bytes>
        // <initiatorAddrData> Variable bytes...
        // <acceptorAddrType, 4 bytes>
        // <acceptorAddrLength, 4 bytes>
        // <acceptorAddrData> Variable bytes...
        // <applicationDataLength, 4 bytes>
        // <applicationDataValue> Variable bytes...

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        if (initiatorAddress != null) {
            byte[] addrType = KrbToken.intToBytes4(initiatorAddress.addrType);
            out.write(addrType, 0, addrType.length);
            // An address object without address bytes still writes its real type, followed by a
            // single zero length word and no data.
            if (initiatorAddress.address != null) {
                byte[] addrValue = KrbToken.intToBytes4(initiatorAddress.address.length);
                out.write(addrValue, 0, addrValue.length);
                out.write(initiatorAddress.address, 0, initiatorAddress.address.length);
            }
            else {
                out.write(zeroAddress, 0, zeroAddress.length);
            }
        }
        else {
            out.write(zeroAddress, 0, zeroAddress.length);
            out.write(zeroAddress, 0, zeroAddress.length);
        }

        if (acceptorAddress != null) {
            byte[] addrType = KrbToken.intToBytes4(acceptorAddress.addrType);
            out.write(addrType, 0, addrType.length);
            if (acceptorAddress.address != null) {
                byte[] addrValue = KrbToken.intToBytes4(acceptorAddress.address.length);
                out.write(addrValue, 0, addrValue.length);
                out.write(acceptorAddress.address, 0, acceptorAddress.address.length);
            }
            else {
                out.write(zeroAddress, 0, zeroAddress.length);
            }
        }
        else {
            out.write(zeroAddress, 0, zeroAddress.length);
            out.write(zeroAddress, 0, zeroAddress.length);
        }

        // Example: 3 bytes of data give 03 00 00 00 followed by those 3 bytes; null data gives
        // just the zero word.
        if (applicationData != null) {
            byte[] appDataLength = KrbToken.intToBytes4(applicationData.length);
            out.write(appDataLength, 0, appDataLength.length);
            out.write(applicationData, 0, applicationData.length);
        }
        else {
            out.write(zeroAddress, 0, zeroAddress.length);
        }

        encodedBindings = out.toByteArray();
        debug.out(6, strings[1]);
        debug.out(6, encodedBindings);

        return encodedBindings;
    }

    /**
     * Hashes the stored encoding with the algorithm named in the string table and caches the
     * result in digest. A 16-byte result is expected, the same size as zeroChecksum. Failures
     * other than GSSException, such as an unavailable algorithm, are reported as FAILURE with the
     * cause's text.
     */
    byte[] computeDigest() throws GSSException
    {
        if (encodedBindings == null) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                                            strings[4]);
        }

        try {
            MessageDigest md = MessageDigest.getInstance(strings[6]);
            md.update(encodedBindings);
            digest = md.digest();
            if (digest.length != 16) {
                digest = null;
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                                                strings[5],
                                                new Integer[] { new Integer(digest.length), new Integer(16) });
            }
            debug.out(6, strings[7]);
            debug.out(6, digest);
            return digest;
        }
        catch (GSSException ex) {
            // Rethrown as is, so the specific major codes raised above are not rewrapped as
            // FAILURE by the next handler.
            throw ex;
        }
        catch (Exception ex) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            strings[3],
                                            new String[] { ex.toString() });
        }
        return null;
    }

    static byte[] zeroChecksum()
    {
        // A checksum of 16 zero bytes.
        byte[] chksum = new byte[16];
        for (int i = 0; i < chksum.length; i++) {
            chksum[i] = 0;
        }
        debug.out(6, strings[0]);
        return chksum;
    }

    /**
     * A null expected value is a FAILURE rather than a mismatch. Otherwise the encoding and hash
     * are built only if not already cached, then compared byte for byte; Arrays.equals gives false
     * when lengths differ.
     */
    private boolean matchesDigest(byte[] expected) throws GSSException {

        if (expected == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            strings[2]);
        }

        if (encodedBindings == null) {
            encodeBindings();
        }

        if (digest == null) {
            computeDigest();
        }

        return java.util.Arrays.equals(digest, expected);
    }

    /**
     * A null binding yields true without looking at expected; otherwise the result and any
     * GSSException come from matchesDigest.
     */
    protected static boolean verifyBinding(KrbChannelBinding kcb, byte[] expected) throws GSSException
    {
        boolean matches = true;
        if (kcb != null) {
            matches = kcb.matchesDigest(expected);
        }
        return matches;
    }

    /**
     * Objects that are not KrbChannelBinding are left to ChannelBinding.equals. Otherwise
     * application data, initiator address and acceptor address must each match, where a null field
     * equals only another null. Any exception while comparing yields false.
     */
    public boolean equals(Object obj)
    {
        try {
            if ( (obj == null) || ! (obj instanceof KrbChannelBinding)) {
                return super.equals(obj);
            }

            boolean areEqual = true;
            KrbChannelBinding kcb = (KrbChannelBinding) obj;

            // Check applicationData first
            areEqual = java.util.Arrays.equals(applicationData, kcb.applicationData);
            if (!areEqual) {
                return false;
            }

            if ( (initiatorAddress == null && kcb.initiatorAddress == null) ||
                    (initiatorAddress != null && initiatorAddress.equals(kcb.initiatorAddress))
               ) {
                areEqual = true;
            }
            else {
                return false;
            }

            if ( (acceptorAddress == null && kcb.acceptorAddress == null) ||
                    (acceptorAddress != null && acceptorAddress.equals(kcb.acceptorAddress))
               ) {
                areEqual = true;
            }
            else {
                return false;
            }
            return areEqual;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Only the initiator address is returned; the acceptor address has no getter here.
     */
    HostAddress getAddress()
    {
        return initiatorAddress;
    }
}
