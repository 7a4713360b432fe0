/*
 * Builds and parses the fixed header of Kerberos GSS tokens, and holds the per-context values its
 * subclasses share: message properties, sequence number, direction, key and algorithm pair.
 * parseFromBytes and parseFromStream first pass the message's QOP to selectParamsFromProp and then
 * selectParams to get an algorithm pair. They then switch on that pair's checksum type to call one
 * of two subclass constructors for each input form. Subclasses write the 8-byte header with
 * buildHeader or writeTo, and split a received token into its fields with parseToken. Diagnostic
 * text is read from the messages table, which is filled once when the class loads.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

abstract class Krb5TokenBase extends KrbToken
{	
    /**
     * Assigned in the last static initializer and used for trace output at levels 6 and 10.
     */
    private static Debug debug;

    /* context specific parameters */
    protected int seqNum = 0;
    /**
     * Signing and sealing pair chosen by selectParams; buildHeader encodes it into header bytes
     * 2-5.
     */
    protected SecurityAlgorithmPair tokenParams = null;
    protected MessageProp messageProp = null;
    protected boolean initiator = true;
    protected EncryptionKey encryptionKey2 = null;
    protected byte checksum[] = null;
    /**
     * The full constructor accepts only 1, 2 or 3 here.
     */
    protected int tokenKind;

    /**
     * buildHeader writes these bytes first, and parseToken compares them byte for byte, rejecting
     * any token whose first two bytes differ.
     */
    protected final static byte[] tokenId;
    static {
    // 2-byte token ID at the start of the header
    tokenId = new byte[2];
    tokenId[0] = (byte)0x02;
    tokenId[1] = (byte)0x01;
	}

    /**
     * Fills header bytes 6-7; parseToken skips this many bytes without checking their content.
     */
    protected final static byte[] filler;
    static {
    filler = new byte[2];
    filler[0] = (byte)0xff;
    filler[1] = (byte)0xff;
	}

    /**
     * Written to header bytes 4-5 in place of the encoded checksum type when the message property
     * does not request privacy.
     */
    protected final static byte[] noPrivacyPad;
    static {
    noPrivacyPad = new byte[2];
    noPrivacyPad[0] = (byte)0xff;
    noPrivacyPad[1] = (byte)0xff;
	}

    // =========================================================================
    // protected Krb5TokenBase()
    protected Krb5TokenBase()
    {	
    }

    // =========================================================================
    protected Krb5TokenBase(int tokenKind, MessageProp msgProp, int seqNum,
	            boolean initiator, EncryptionKey encryptionKey2,
	            SecurityAlgorithmPair tokenParams)
    throws GSSException
    {
	    // check the token type
	    if (tokenKind != 1 &&
	    tokenKind != 2 &&
	    tokenKind != 3) {
	    // Token kinds other than 1, 2 and 3 are reported as a failure carrying the bad value.
	    I18NException.throwGSSException
	    (GSSException.FAILURE, 0,
	    messages[5],
	    new Integer[] { new Integer(tokenKind)});
    } else {
    this.tokenKind = tokenKind;
    }

    // The checks run in order (kind, message properties, algorithm pair, key), so the first
    // missing value decides which error is reported.
    if (msgProp == null) I18NException.throwGSSException
    (GSSException.BAD_QOP, 0,
    messages[3]);

    if (tokenParams == null) I18NException.throwGSSException
    (GSSException.BAD_QOP, 0,
    messages[4]);

    if (encryptionKey2 == null) I18NException.throwGSSException
    (GSSException.FAILURE, 0,
    messages[2]);

    // Fields are assigned only once every check above has passed.
    this.messageProp = msgProp;
    this.tokenParams = tokenParams;
    this.seqNum = seqNum;
    this.initiator = initiator;
    this.encryptionKey2 = encryptionKey2;
	}

    // =========================================================================
    // static parseFromBytes() method to build a token from a byte array;
    // calls appropriate ctor

    static Krb5TokenBase parseFromBytes(int tokenKind, byte[] inToken, int offset,
                   int len, MessageProp msgProp, int seqNum, boolean initiator,
                   EncryptionKey encryptionKey2)
    throws GSSException
    {
        // The pair comes from the QOP in msgProp, or from the key's encryption type when the QOP
        // is 0; its checksum type then picks the subclass that parses the array slice.
        SecurityAlgorithmPair tokenParams =
        selectParamsFromProp (msgProp, encryptionKey2);


        switch (tokenParams.getChecksumType()) {
        case SecurityAlgorithmPair.SEAL_ALG_DES:
        case SecurityAlgorithmPair.SEAL_ALG_DES3_KD:
        case SecurityAlgorithmPair.SEAL_ALG_NONE:
            return new ByteWrapToken (tokenKind, inToken, offset,
            len, msgProp,
            seqNum, initiator, encryptionKey2,
            tokenParams);

		
        // RC4 tokens have their own subclass; the DES, DES3-KD and no-sealing cases above share
        // one.
        case SecurityAlgorithmPair.SEAL_ALG_RC4:
            return new Rc4WrapToken (tokenKind, inToken, offset,
            len, msgProp,
            seqNum, initiator, encryptionKey2,
            tokenParams);
        default:
            I18NException.throwGSSException
            (GSSException.BAD_QOP, 0,
            messages[0],
            new Integer[] { new Integer(tokenParams.getChecksumType())});
            // Satisfies the compiler, which cannot tell that the call above ends the method by
            // throwing.
            return null;
        }
    }

    // =========================================================================
    // static parseFromStream() method to build a token from an input stream;
    // calls appropriate ctor

    static Krb5TokenBase parseFromStream(int tokenKind, InputStream inStream,
                   MessageProp msgProp, int seqNum,
                   boolean initiator, EncryptionKey encryptionKey2)
    throws GSSException
    {
        // Same selection as parseFromBytes, but the chosen subclasses read the token from the
        // stream instead of an array slice.
        SecurityAlgorithmPair tokenParams =
        selectParamsFromProp (msgProp, encryptionKey2);

        switch (tokenParams.getChecksumType()) {
        case SecurityAlgorithmPair.SEAL_ALG_DES:
        case SecurityAlgorithmPair.SEAL_ALG_DES3_KD:
        case SecurityAlgorithmPair.SEAL_ALG_NONE:
            return new InputStreamToken (tokenKind, inStream,
            msgProp, seqNum, initiator,
            encryptionKey2, tokenParams);
        case SecurityAlgorithmPair.SEAL_ALG_RC4:
            return new StreamRc4WrapToken (tokenKind, inStream,
            msgProp, seqNum, initiator,
            encryptionKey2, tokenParams);
        default:
            I18NException.throwGSSException
            (GSSException.BAD_QOP, 0,
            messages[0],
            new Integer[] { new Integer(tokenParams.getChecksumType())});
            return null;
        }
    }		

    // =========================================================================
    // static selectParams() method to determine tokenParams

    /* tokenType 0 selects the parameters from the key's encryption type;
     * 6, 7, 8 and 9 are explicit token types.
     */

    static SecurityAlgorithmPair selectParams(int tokenType, EncryptionKey key)
    throws GSSException
    {
        SecurityAlgorithmPair tokenParams = null;

        // QOP 0 means the pair follows the key. For example, a DES3-CBC-SHA1 key gives
        // HMAC-SHA1-DES3-KD signing with DES3-KD sealing, RC4-HMAC types give HMAC-MD5 with RC4,
        // and any other type falls back to DES-MAC-MD5 with DES.
        if (tokenType == 0) {
            // Only this branch checks the key for null.
            if (key == null) I18NException.throwGSSException
            (GSSException.FAILURE, 0,
            messages[2]);

            int encType = key.getEType();

            if (encType == EncryptedData.ETYPE_DES3_CBC_SHA1)
                tokenParams = new SecurityAlgorithmPair(
                SecurityAlgorithmPair.SGN_ALG_HMAC_SHA1_DES3_KD,
                SecurityAlgorithmPair.SEAL_ALG_DES3_KD
                );
            else if (EncryptedData.isRc4HMacEncType(encType))
                tokenParams = new SecurityAlgorithmPair(
                SecurityAlgorithmPair.SGN_ALG_HMAC_MD5,
                SecurityAlgorithmPair.SEAL_ALG_RC4
                );
            else
            tokenParams = new SecurityAlgorithmPair(
            SecurityAlgorithmPair.SGN_ALG_DES_MAC_MD5,
            SecurityAlgorithmPair.SEAL_ALG_DES
            );
            
            debug.out(6, messages[8] + tokenParams + messages[7] + encType);
        } else {
            // A non-zero QOP is taken as the sealing algorithm itself, and the signing algorithm
            // is derived from it; for SEAL_ALG_NONE it is derived from the key's type, as in the
            // default branch.
            int sgnAlg = 0;
            if (tokenType == SecurityAlgorithmPair.SEAL_ALG_DES3_KD) {
                sgnAlg = SecurityAlgorithmPair.SGN_ALG_HMAC_SHA1_DES3_KD;
            } else if (tokenType == SecurityAlgorithmPair.SEAL_ALG_DES) {
                sgnAlg = SecurityAlgorithmPair.SGN_ALG_DES_MAC_MD5;
            } else if (tokenType == SecurityAlgorithmPair.SEAL_ALG_RC4) {
                sgnAlg = SecurityAlgorithmPair.SGN_ALG_HMAC_MD5;
            } else if (tokenType == SecurityAlgorithmPair.SEAL_ALG_NONE){
                int encType = key.getEType();
                if (encType == EncryptedData.ETYPE_DES3_CBC_SHA1)
                    sgnAlg = SecurityAlgorithmPair.SGN_ALG_HMAC_SHA1_DES3_KD;
                else if (EncryptedData.isRc4HMacEncType(encType))
                    sgnAlg = SecurityAlgorithmPair.SGN_ALG_HMAC_MD5;
                else
                sgnAlg = SecurityAlgorithmPair.SGN_ALG_DES_MAC_MD5;
            } else {
            // Any QOP outside the four known sealing values is reported as a bad QOP.
            I18NException.throwGSSException
            (GSSException.BAD_QOP, 0,
            messages[0],
            new Integer[] { new Integer(tokenType) });
            }
            // The QOP value becomes the pair's sealing field unchanged.
            tokenParams = new SecurityAlgorithmPair (sgnAlg, tokenType);
            debug.out(6, messages[6] + tokenParams);
        }

        return tokenParams;
	}

    // =========================================================================
    // private static selectParamsFromProp()
    private static SecurityAlgorithmPair selectParamsFromProp
    (MessageProp msgProp, EncryptionKey encryptionKey2)
    throws GSSException
    {
	    if (msgProp == null) I18NException.throwGSSException
	    (GSSException.BAD_QOP, 0,
	    messages[3]);

	    // A missing MessageProp is rejected first, so selectParams always receives a QOP read from
	    // it.
	    return selectParams (msgProp.getQOP(), encryptionKey2);
	}

    // =========================================================================
    // protected buildHeader()

    protected byte[] buildHeader()
    throws GSSException
    {
	    // 2 (ID) + 2 (encryption type) + 2 (checksum type or pad) + 2 (filler) = 8; the check
	    // catches a change to tokenId or filler that would break this layout.
	    byte[] result = new byte[tokenId.length + 2 + 2 + filler.length];

	    if (result.length != 8)
	        I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1],
	                new Integer[] { new Integer(result.length), new Integer(8) });

	    // Write position inside result, moved forward after each field.
	    int n = 0;

	    // token ID
	    System.arraycopy(tokenId, 0, result, n, tokenId.length);
	    n += tokenId.length;

	    // tokenParams
	    byte[] tmpBytes = tokenParams.encodeEncryptionType();
	    // Copies as many bytes as the encoding returns; the layout leaves two bytes for it.
	    System.arraycopy(tmpBytes, 0, result, n, tmpBytes.length);
	    n += tmpBytes.length;

	    // The encoded checksum type appears only for privacy; otherwise the two 0xff pad bytes are
	    // written.
	    if (messageProp.getPrivacy()) {
	        tmpBytes = tokenParams.encodeChecksumType();
	    } else {
	        tmpBytes = noPrivacyPad;
	    }
	    System.arraycopy(tmpBytes, 0, result, n, tmpBytes.length);
	    n += tmpBytes.length;

	    // filler
	    System.arraycopy(filler, 0, result, n, filler.length);

	    // Result layout: bytes 0-1 token ID, 2-3 encryption type, 4-5 checksum type or pad, 6-7
	    // filler.
	    return result;
	}

    // =========================================================================
    // protected writeTo()

    protected void writeTo(ByteArrayOutputStream oStream)
    throws GSSException
    {
	    if (oStream == null)
	        I18NException.throwIllegalArgumentException(messages[17]);

	    // The header is rebuilt on every call from the current tokenParams and messageProp, so
	    // both must be set before this runs.
	    byte[] hdrBytes = buildHeader();
	    oStream.write(hdrBytes, 0, hdrBytes.length);
	}

    // =========================================================================
    // protected parseToken()

    protected TokenParts parseToken(byte[] wrapToken)
    throws Exception
    {
	    TokenParts tokenParts = null;

	    if (wrapToken == null)
	        I18NException.throwGSSException
	        (GSSException.DEFECTIVE_TOKEN, 0,
	        messages[9]);

	    // parse the token per spec
	    int n = 0;

	    // extract header bytes; the fields below are read from the same bytes
	    byte[] headerBytes = new byte[8];
	    // The raw first 8 bytes are kept whole for TokenParts, alongside the fields decoded from
	    // them below.
	    System.arraycopy(wrapToken, n, headerBytes, 0, headerBytes.length);

	    // extract and check token ID
	    byte[] tokenIdBytes = new byte[tokenId.length];
	    // n is still 0, so the token ID is read from the same leading bytes copied into
	    // headerBytes.
	    System.arraycopy(wrapToken, n, tokenIdBytes, 0, tokenIdBytes.length);
	    debug.out(10, messages[14]);
	    debug.out(10, tokenIdBytes);
	    if (!Arrays.equals(tokenIdBytes, tokenId)) {
	        I18NException.throwGSSException
	        (GSSException.DEFECTIVE_TOKEN, 0,
	        messages[16],
	        new String[] {Byte.toString(tokenIdBytes[0]) + Byte.toString(tokenIdBytes[1])});
	    }
	    n += tokenIdBytes.length;

	    // extract and check encryption type
	    byte[] encTypeBytes = new byte[2];
	    System.arraycopy(wrapToken, n, encTypeBytes, 0, encTypeBytes.length);
	    // Bytes 2-3 are decoded into the encryption type.
	    int encType = SecurityAlgorithmPair.decodeEncryptionType(encTypeBytes);
	    debug.out(10, messages[13] + encType);
	    n += encTypeBytes.length;

	    // extract and check sealing algorithm
	    byte[] sealAlgBytes = new byte[2];
	    System.arraycopy(wrapToken, n, sealAlgBytes, 0, sealAlgBytes.length);
	    // Bytes 4-5 are decoded into the sealing algorithm.
	    int sealAlg = SecurityAlgorithmPair.decodeChecksumType(sealAlgBytes);
	    debug.out(10, messages[11] + sealAlg);
	    n += sealAlgBytes.length;

	    // skip filler
	    n += filler.length;

	    // extract encrypted sequence
	    byte[] encSeqBytes = new byte[8];
	    // After the 2-byte filler, bytes 8-15 hold the encrypted sequence number.
	    System.arraycopy(wrapToken, n, encSeqBytes, 0, encSeqBytes.length);
	    debug.out(10, messages[12]);
	    debug.out(10, encSeqBytes);
	    n += encSeqBytes.length;

	    // extract encrypted checksum
	    int checksumLen = 8;
	    // The checksum is 8 bytes by default and 20 for DES3-KD sealing. With no sealing it is
	    // also 20 when the decoded encryption type equals the HMAC-SHA1-DES3-KD signing constant.
	    if (sealAlg == SecurityAlgorithmPair.SEAL_ALG_DES3_KD) {
	        checksumLen = 20;
	    } else if (sealAlg == SecurityAlgorithmPair.SEAL_ALG_NONE) {
	        if (encType == SecurityAlgorithmPair.SGN_ALG_HMAC_SHA1_DES3_KD) {
	            // without sealing the length follows the token's SGN_ALG
	            checksumLen = 20;
	        }
	    } 
	    
	    // Example: for DES the checksum occupies bytes 16-23 and the message starts at 24; for
	    // DES3-KD it occupies bytes 16-35 and the message starts at 36.
	    byte[] encChecksumBytes = new byte[checksumLen];
	    System.arraycopy(wrapToken, n, encChecksumBytes, 0, encChecksumBytes.length);
	    debug.out(10, messages[10]);
	    debug.out(10, encChecksumBytes);
	    n += encChecksumBytes.length;

	    // extract confidential message
	    int encMessageLen = wrapToken.length - n;
	    byte[] encMessageBytes = new byte[encMessageLen];
	    System.arraycopy(wrapToken, n, encMessageBytes, 0, encMessageBytes.length);
	    debug.out(10, messages[15]);
	    debug.out(10, encMessageBytes);

	    // Both decoded values go into TokenParts along with the raw slices, so callers can check
	    // them against the context's pair.
	    tokenParts = new TokenParts(encType, sealAlg, headerBytes, encSeqBytes,
	            encChecksumBytes, encMessageBytes);
	    return tokenParts;
	}

    // =========================================================================
    // getSeqNum()

    int getSeqNum()
    {
	    // The value given at construction; this class never changes it.
	    return seqNum;
	}

    // =========================================================================
    // getChecksum()

    abstract byte[] getChecksum() throws GSSException;

    // =========================================================================
    // static initializer
    private final static String[] messages;

    static {
	    // initialize debug
	    debug = new Debug();
	    // Entries are looked up by position, and the index comments match each reference such as
	    // messages[16] in the code above.
	    String messages2[] =
	    {
        /* 00 */ unmask("*\001u@;p\014\177A\0041\036"),
        /* 01 */ unmask("*\001u@;p\006{D1;\034R@;9\032v"),
        /* 02 */ unmask("*\001u@;p\000qn0'"),
        /* 03 */ unmask("*\001u@;p\000kI9\023\035yu'1\036"),
        /* 04 */ unmask("*\001u@;p\000qu4,\017sV"),
        /* 05 */ unmask("*\001u@;p\014\177A\0367\000z"),
        /* 06 */ unmask("\012\001u@;~\036\177W43\013j@'-NxW:3NOj\005dN"),
        /* 07 */ unmask("~\010qWu5\013g\00500\015l\\%*\007qKu*\027n@u"),
        /* 08 */ unmask("\012\001u@;~\036\177W43\013j@'-NxW:3Nu@,dN"),
        /* 09 */ unmask("*\001u@;p\000kI9\012\001u@;"),
        /* 10 */ unmask("\015)Pz\026\025=Kho"),
        /* 11 */ unmask("\015+_i\012\037\"Y\00561\012{\037u"),
        /* 12 */ unmask("\015 Zz\006\033?$"),
        /* 13 */ unmask("\015)Pz\024\022)>F::\013$\005"),
        /* 14 */ unmask("\012!Uz\034\032T"),
        /* 15 */ unmask("\012\001u@;~\012\177Q4d"),
        /* 16 */ unmask("*\001u@;p\014\177A\0011\005WA"),
        /* 17 */ unmask("*\001u@;p\000kI9\021\033jv!,\013\177H")
	    };

	    messages = messages2;
	}

    // strings are stored XOR-masked and unmasked when the class loads
    private static String unmask(String masked)
    {
	    // Each character is XORed with a key chosen by its index modulo 5, cycling through 94,
	    // 110, 30, 37 and 85; for example, index 7 uses 30 because 7 % 5 = 2.
	    char[] chars = masked.toCharArray();
	    for (int i = 0; i < chars.length; i++) {
	        int key;
	        switch (i % 5) {
	        case 0:
	            key = 94;
	            break;
	        case 1:
	            key = 110;
	            break;
	        case 2:
	            key = 30;
	            break;
	        case 3:
	            key = 37;
	            break;
	        default:
	            key = 85;
	            break;
	        }
	        chars[i] = (char) (chars[i] ^ key);
	    }
	    // intern returns the pooled instance, so equal strings share one object.
	    return new String(chars).intern();
	}

}
