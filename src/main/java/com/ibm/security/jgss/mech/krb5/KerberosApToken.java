/*
 * Builds, splits and reads the tokens of a Kerberos AP exchange, each being a two-byte token ID
 * followed by the ASN.1 encoding of an AP-REQ, AP-REP or KRB-ERROR message. A token object is
 * created through one of five constructors and carries a role (1, 2 or 3) that decides which
 * operations it permits. A role 1 token is turned into bytes by encode, which can assemble an
 * AP-REQ from credentials, with an authenticator whose checksum data comes from buildChecksumData.
 * A role 2 token holds raw bytes, and nextToken turns them into a role 3 token wrapping the
 * decoded message. parse reads checksum data laid out in the same way buildChecksumData writes it,
 * filling the fields that the role 3 getters return.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;

class KerberosApToken extends KrbToken
{
   /**
    * Checksum type handed to the Checksum built around buildChecksumData's output when encode
    * creates the authenticator.
    */
   public static final int CHECKSUM_TYPE = 0x8003;
   /**
    * The fixed part of the checksum data: 4 length bytes, 16 digest bytes and 4 flag bytes, so 4 +
    * 16 + 4 = 24; parse rejects anything shorter and treats exactly 24 bytes as carrying no
    * delegation data.
    */
   public static final int MIN_TOKEN_LENGTH = 24;
   /**
    * Written first by buildChecksumData and required exactly by parse, which rejects any other
    * declared length.
    */
   public static final int CHECKSUM_LENGTH = 16;

   // Token ID
   static final byte ZERO_BYTE = 0x00;
   /**
    * Each ID is the two-byte prefix that encode writes before the ASN.1 body; nextToken compares
    * both bytes, so a matching first byte with a nonzero second byte is still rejected.
    */
   public static final byte[] TOKEN_ID_REQ =
      { 0x01, ZERO_BYTE };
   public static final byte[] TOKEN_ID_REP =
      { 0x02, ZERO_BYTE };
   public static final byte[] TOKEN_ID_ERROR =
      { 0x03, ZERO_BYTE };
   public static final int TOKEN_ID_LENGTH = 2;

   /**
    * Values of tokenType; a token built from a byte buffer keeps STATE_NONE, so only nextToken can
    * use it, and encode refuses it.
    */
   static final int STATE_NONE = 0;
   static final int STATE_REQ = 1;
   static final int STATE_REP = 2;
   static final int STATE_ERROR = 3;

   private APRep apRep = null;
   private APReq apReq = null;
   private KRBError error = null;
   /**
    * sourceBytes keeps a reference to the caller's whole array, while tokenBytes holds the copied
    * slice that nextToken actually reads.
    */
   private byte[] sourceBytes = null;
   private int tokenType = STATE_NONE;
   private APOptions apOptions = null;
   /**
    * seqNumber, channelBindings, flags, krbCred and subKey are used by encode only when it builds
    * an AP-REQ from creds; parse refills flags and krbCred from received checksum data.
    */
   private int seqNumber = 0;
   private KrbChannelBinding channelBindings = null;
   /**
    * Set only by parse, so getEncodedChecksum returns null until parse has run.
    */
   private byte[] encodedChecksum = null;
   private int flags = 0;
   private KRBCred krbCred = null;
   /**
    * Set only on encode's credentials path, so getAuthenticator returns null for a token that
    * wrapped a ready APReq or has not been encoded yet.
    */
   private Authenticator authenticator = null;
   private Credentials creds = null;
   private byte[] tokenBytes = null;
   private EncryptionKey subKey = null;
   /**
    * 1 allows encode, 2 allows nextToken, and 3 marks a token produced by nextToken, which
    * getFlags, getKrbCred and getEncodedChecksum require.
    */
   private int role;

   /**
    * Message keys passed to I18NException; each error path picks a fixed index, so reordering this
    * array changes which message every path reports.
    */
   private static final String[] MESSAGES;

   static
   {
      String[] strings = new String[22];
      strings[0] = decode("a-h>\023~'$\177\037aqdd\"o.Nj\004k");
      strings[1] = decode("a-h>\023~'$\177\037aqi`\003\1772Yc\037x+");
      strings[2] = decode("a-h>\023~'$\177\037aqiy\025n\033oh\037n:");
      strings[3] = decode("a-h>\023~'$\177\037aqiy\025n\023oe\027~7");
      strings[4] = decode("&\177os\000o<~n\024*");
      strings[5] = decode("a-h>\023~'$\177\037aqi`\003\1772Zj\002y:");
      strings[6] = decode("a-h>\023~'$\177\037aqnn\034o8Yc\037x+");
      strings[7] = decode("C1|j\034c;*h\030o<ax\005g\177fn\036m+b+");
      strings[8] = decode("a-h>\023~'$\177\037aqnn\023e;o@\002h");
      strings[9] = decode("a-h>\023~'$\177\037aqhj\024C;");
      strings[10] = decode("a-h>\023~'$\177\037aqxn\021n\031kb\034o;");
      strings[11] = decode("a-h>\023~'$\177\037aqhj\024X0fn");
      strings[12] = decode("a-h>\023~'$\177\037aqij\036d0~N\036i0nn$s/o");
      strings[13] = decode("a-h>\023~'$\177\037aqoe\023e;oM\021c3oo");
      strings[14] = decode("a-h>\023~'$\177\037aqoe\023e;o@\002h");
      strings[15] = decode("a-h>\023~'$\177\037aqdd\004O-xd\002");
      strings[16] = decode("a-h>\023~'$\177\037aqdd\004K/Xn\001");
      strings[17] = decode("a-h>\023~'$\177\037aq\177e\003\177/zd\002~:n");
      strings[18] = decode("m:~F\031i");
      strings[19] = decode("a-h>\023~'$\177\037aqi`\003\1772Ay\022");
      strings[20] = decode("a-h>\023~'$\177\037aqi`\003\1772H~\031f;");
      strings[21] = decode("a-h>\023~'$\177\037aqdd\004K/Xn\000");
      MESSAGES = strings;
   }

   // XOR-decodes a string constant with a five-character repeating key
   private static String decode(String encoded)
   {
      // Each character is XORed with one of five key values chosen by its index modulo 5, and the
      // result is interned. The do-while reads index 0 before it checks the length, so the input
      // must be nonempty.
      char[] cArr = encoded.toCharArray();
      int i2 = 0;
      do
      {
         int n2;
         switch (i2 % 5)
         {
         case 0: n2 = 10; break;
         case 1: n2 = 95; break;
         case 2: n2 = 10; break;
         case 3: n2 = 11; break;
         default: n2 = 112; break;
         }
         cArr[i2] = (char)(cArr[i2] ^ n2);
         i2++;
      }
      while (i2 < cArr.length);
      return new String(cArr).intern();
   }

   /**
    * 
    * Constructor for an AP-REQ token that is built from credentials on encoding.
    * 
    */
   KerberosApToken(int tokenRole, APOptions apOptions, Credentials creds, int seqNumber,
      KrbChannelBinding channelBindings, int flags, KRBCred krbCred, EncryptionKey subKey)
      throws GSSException
   {
      // The same role check opens every constructor: any value other than 1, 2 or 3 is reported as
      // a FAILURE with the role as the message argument.
      if ((tokenRole == 1) || (tokenRole == 2) || (tokenRole == 3))
      {
         this.role = tokenRole;
      }
      else
      {
         I18NException.throwGSSException(GSSException.FAILURE, 0
            , MESSAGES[11], new Integer[] { new Integer(tokenRole) });
      }
      // Only the inputs are stored here; the AP-REQ itself is built later, inside encode, because
      // apReq stays null on this path.
      tokenType = STATE_REQ;
      this.apOptions = apOptions;
      this.creds = creds;
      this.seqNumber = seqNumber;
      this.channelBindings = channelBindings;
      this.flags = flags;
      this.krbCred = krbCred;
      this.subKey = subKey;
   }

   /**
    * 
    * Constructor for a token wrapping an AP-REQ message.
    * 
    */
   KerberosApToken(int tokenRole, APReq apReq)
      throws GSSException
   {
      if ((tokenRole == 1) || (tokenRole == 2) || (tokenRole == 3))
      {
         this.role = tokenRole;
      }
      else
      {
         I18NException.throwGSSException(GSSException.FAILURE, 0
            , MESSAGES[11], new Integer[] { new Integer(tokenRole) });
      }
      // A ready APReq is encoded as is by encode, which skips the authenticator and checksum work.
      this.apReq = apReq;
      tokenType = STATE_REQ;
   }

   /**
    * 
    * Constructor for a token wrapping an AP-REP message.
    * 
    */
   KerberosApToken(int tokenRole, APRep apRep)
      throws GSSException
   {
      if ((tokenRole == 1) || (tokenRole == 2) || (tokenRole == 3))
      {
         this.role = tokenRole;
      }
      else
      {
         I18NException.throwGSSException(GSSException.FAILURE, 0
            , MESSAGES[11], new Integer[] { new Integer(tokenRole) });
      }
      this.apRep = apRep;
      tokenType = STATE_REP;
   }

   /**
    * 
    * Constructor for a token wrapping a KRB-ERROR message.
    * 
    */
   KerberosApToken(int tokenRole, KRBError errorMessage)
      throws GSSException
   {
      if ((tokenRole == 1) || (tokenRole == 2) || (tokenRole == 3))
      {
         this.role = tokenRole;
      }
      else
      {
         I18NException.throwGSSException(GSSException.FAILURE, 0
            , MESSAGES[11], new Integer[] { new Integer(tokenRole) });
      }
      this.error = errorMessage;
      tokenType = STATE_ERROR;
   }

   /**
    * 
    * Constructor for a token read from a byte buffer.
    * 
    */
   KerberosApToken(int tokenRole, byte[] token, int offset, int length)
      throws GSSException
   {
      if ((tokenRole == 1) || (tokenRole == 2) || (tokenRole == 3))
      {
         this.role = tokenRole;
      }
      else
      {
         I18NException.throwGSSException(GSSException.FAILURE, 0
            , MESSAGES[11], new Integer[] { new Integer(tokenRole) });
      }
      sourceBytes = token;
      // Copies exactly length bytes starting at offset, so offset + length must lie within token
      // or arraycopy throws before the object exists.
      tokenBytes = new byte[length];
      System.arraycopy(sourceBytes, offset, tokenBytes, 0, length);  
   }

   /**
    * Encodes the token; only valid for role 1.
    */
   @Override
   byte[] encode()
      throws GSSException
   {
      // Only role 1 tokens may be encoded; the role is reported with the same message key used for
      // a bad constructor role.
      if (role != 1)
      {
         I18NException.throwGSSException(GSSException.FAILURE, 0
            , MESSAGES[11], new Integer[] { new Integer(role) });
      }
      try 
      {
         byte[] token = null;
         byte[] encodedChunk = null;
         byte[] tokenID = null;
         if (tokenType == STATE_REQ)
         {
            tokenID = TOKEN_ID_REQ;
            if (apReq != null)
            {
               encodedChunk = apReq.asn1Encode();
            }
            else 
            {
               // Checksum data must be built before the authenticator, because the authenticator
               // wraps it in a Checksum of type CHECKSUM_TYPE.
               byte[] checksum = buildChecksumData();
               KerberosTime ctime = new KerberosTime(true);
               Realm realm = creds.getClient().getRealm();
               // The realm is taken from the client principal, then from the configured default
               // realm, then from the server principal; Config failures are swallowed so the
               // server fallback is still reached.
               if (realm == null)
               {
                  try 
                  {
                     String defaultRealm = Config.getInstance().getDefaultRealm();
                     realm = new Realm(defaultRealm);
                  } catch (RealmException re) {
                     // Do nothing
                  } catch (KrbException ke) {
                     // Do nothing
                  }
                  if (realm == null)
                  {
                     realm = creds.getServer().getRealm();
                  }
               }
               // The authenticator takes the current time, its microseconds, the optional subKey
               // and the sequence number, then is ASN.1-encoded and encrypted under the ticket's
               // session key.
               authenticator = new Authenticator(realm, creds.getClient(),
                  new Checksum(checksum, CHECKSUM_TYPE), ctime.getMicroSeconds(), 
                  ctime, subKey, new Integer(seqNumber), null);
               EncryptedData encData = null;

               byte[] encrypted = null;

               EncryptionKey sessionKey = creds.getSessionKey();

               if (EncryptedData.isDesEncType(sessionKey.getEType()))
               {
                  encData = new EncryptedData(sessionKey, authenticator.asn1Encode(), 11);
               }
               else
               {
                  encData = new EncryptedData(sessionKey, authenticator.asn1Encode(), 11);
               }

               // The AP-REQ combines apOptions, the ticket from creds and the encrypted
               // authenticator; it is stored in apReq, so a second encode reuses it and does not
               // build a new authenticator.
               apReq = new APReq(apOptions, creds.getTicket(), encData);
               encodedChunk = apReq.asn1Encode();
            }
         } else if ((tokenType == STATE_REP) && (apRep != null)){
            tokenID = TOKEN_ID_REP;
            encodedChunk = apRep.asn1Encode();
         } else if ((tokenType == STATE_ERROR) && (error != null)) {
            tokenID = TOKEN_ID_ERROR;
            encodedChunk = error.asn1Encode();
         } else {
            I18NException.throwGSSException(GSSException.FAILURE, 0
               , MESSAGES[12], new Integer[] { new Integer(tokenType) });
         }
         // Output layout: 2 bytes of token ID, then the ASN.1 bytes. For example, a 300-byte
         // AP-REQ encoding gives a 302-byte token beginning 0x01 0x00.
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         baos.write(tokenID, 0, TOKEN_ID_LENGTH);
         baos.write(encodedChunk, 0, encodedChunk.length);
         token = baos.toByteArray();
         return token;
      } catch (GSSException ge) {
         throw ge;
      } catch (KrbException ke) {
         int majCode = GSSException.FAILURE;
         int minCode = ke.returnCode();
         String msg = MESSAGES[14];
         I18NException.throwGSSException(majCode, minCode
            , msg, new String[] { ke.toString() });
      } catch (Exception ie) {
         int majCode = GSSException.FAILURE;
         String msg = MESSAGES[13];
         I18NException.throwGSSException(majCode, 0
            , msg, new String[] { ie.toString() });
      }
      return null;
   }

   /**
    * Parses the stored token bytes into a new token; only valid for role 2.
    */
   @Override
   KrbToken nextToken()
      throws GSSException
   {
      // Only role 2 tokens, the ones built from a byte buffer, may be split into messages.
      if (role != 2)
      {
         I18NException.throwGSSException(GSSException.FAILURE, 0
            , MESSAGES[11], new Integer[] { new Integer(role) });
      }
      try
      {
         // Splits off the first two bytes as the ID and passes the remainder to the message
         // parser; for example, 50 token bytes give a 48-byte body. With fewer than two bytes,
         // arraycopy throws and the generic handler reports FAILURE.
         byte[] tokenID = new byte[TOKEN_ID_LENGTH];
         System.arraycopy(tokenBytes, 0, tokenID, 0, TOKEN_ID_LENGTH);
         int offset = TOKEN_ID_LENGTH;
         int len = tokenBytes.length - offset;
         byte[] token = new byte[len];
         System.arraycopy(tokenBytes, offset, token, 0, len);
         if (Arrays.equals(tokenID, TOKEN_ID_REQ))
         {
            // The result is a new role 3 token whose tokenType is set by the wrapping constructor,
            // so its typed getters work while this role 2 object remains STATE_NONE.
            return new KerberosApToken(3
               , new APReq(token));
         } else if (Arrays.equals(tokenID, TOKEN_ID_REP)) {
            return new KerberosApToken(3
               , new APRep(token));
         } else if (Arrays.equals(tokenID, TOKEN_ID_ERROR)) {
            return new KerberosApToken(3
               , new KRBError(token));
         } else {
            // Got unparseable token-ID
            int majCode = GSSException.DEFECTIVE_TOKEN;
            String msg = MESSAGES[9];
            I18NException.throwGSSException(majCode, 0
               , msg, new String[] { Byte.toString(tokenID[0]) + Byte.toString(tokenID[1]) });
         }
      } catch (GSSException ge) {
         throw ge;
      } catch (KrbException ke) {
         int majCode = GSSException.FAILURE;
         int minCode = ke.returnCode();
         String msg = MESSAGES[8];
         I18NException.throwGSSException(majCode, minCode
            , msg, new String[] { ke.toString() });
      } catch (Exception ie) {
         int majCode = GSSException.FAILURE;
         String msg = MESSAGES[10];
         I18NException.throwGSSException(majCode, 0
            , msg, new String[] { ie.toString() });
      }
      return null;
   }

   int getType()
   {
      return tokenType;
   }

   /**
    * Each typed getter returns its message only when tokenType matches, and otherwise reports
    * UNAVAILABLE with the current type.
    */
   APRep getApRep()
      throws GSSException
   {
      if (tokenType == STATE_REP)
      {
         return apRep;
      }
      else
      {
         I18NException.throwGSSException(GSSException.UNAVAILABLE, 0
            , MESSAGES[21], new Integer[] { new Integer(tokenType) });

         return null;
      }
   }

   APReq getApReq()
      throws GSSException
   {
      if (tokenType == STATE_REQ)
      {
         return apReq;
      }
      else
      {
         I18NException.throwGSSException(GSSException.UNAVAILABLE, 0
            , MESSAGES[16], new Integer[] { new Integer(tokenType) });
         return null;
      }
   }

   KRBError getError()
      throws GSSException
   {
      if (tokenType == STATE_ERROR)
      {
         return error;
      }
      else
      {
         I18NException.throwGSSException(GSSException.UNAVAILABLE, 0
            , MESSAGES[15], new Integer[] { new Integer(tokenType) });
         return null;
      }
   }

   /**
    * No MIC is held by this token type, so every call reports UNAVAILABLE.
    */
   byte[] getMic()
      throws GSSException
   {
      I18NException.throwGSSException(GSSException.UNAVAILABLE, 0
         , MESSAGES[17], new String[] { MESSAGES[18] });
      return null;
   }

   /**
    * Layout: 4-byte length (16), 16-byte channel-binding digest, 4-byte flags, then optionally a
    * 2-byte ID of 1, a 2-byte KRB-CRED length and the KRB-CRED. Without krbCred the result is 24
    * bytes; with a 100-byte KRB-CRED it is 24 + 2 + 2 + 100 = 128.
    */
   private byte[] buildChecksumData()
      throws GSSException
   {
      try
      {
         // Calculate checksum
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         Checksum theChecksum = null;

         // 4 bytes length of the checksum value, always CHECKSUM_LENGTH
         byte b[] = intToBytes4(CHECKSUM_LENGTH);
         baos.write(b, 0, b.length);

         //  MD5(channel binding)
         if (channelBindings == null)
         {
            b = KrbChannelBinding.zeroChecksum();
         }
         else
         {
            channelBindings.encodeBindings();
            b = channelBindings.computeDigest();
         }
         baos.write(b, 0, b.length);

         // flags
         b = intToBytes4(flags);
         baos.write(b, 0, b.length);

         if (krbCred != null)
         {
            // 2 bytes TOK_ID_KRB_CRED - 0x0001
            b = intToBytes(1, 2);
            baos.write(b, 0, b.length);

            byte[] encodedCred = krbCred.asn1Encode();
            // 2 bytes cred length
            b = intToBytes(encodedCred.length, 2);
            // Only two length bytes are written, and parse reads them back with readIntLength to
            // check them against the remaining token size.
            baos.write(b, 0, 2);

            // encoded cred
            baos.write(encodedCred, 0, encodedCred.length);
         }

         return baos.toByteArray();
      } catch (GSSException ge) {
         throw ge;
      } catch (KrbException ke) {
         int majCode = GSSException.FAILURE;
         int minCode = ke.returnCode();
         String msg = MESSAGES[19];
         I18NException.throwGSSException(majCode, minCode
            , msg, new String[] { ke.toString() });
      } catch (Exception ie) {
         int majCode = GSSException.FAILURE;
         String msg = MESSAGES[20];
         I18NException.throwGSSException(majCode, 0
            , msg, new String[] { ie.toString() });
      }
      return null;
   }

   /**
    * Reads checksum data from the buffer start in the layout buildChecksumData writes, setting
    * encodedChecksum, flags and, when present, krbCred.
    */
   void parse(byte[] token)
      throws GSSException
   {
      // Any buffer shorter than 24 bytes is DEFECTIVE_TOKEN before any field is read.
      if (token.length < MIN_TOKEN_LENGTH)
      {
         I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0
            , MESSAGES[1], new Integer[] { new Integer(token.length)
            , new Integer(MIN_TOKEN_LENGTH) });
      }
      try
      {
         int curOff = 0;

         // 4 bytes length of the checksum value
         int checksumLength = readIntLE(token);
         // The declared digest length must be exactly 16; the message is built by concatenating
         // two message strings with the actual and expected values.
         if (checksumLength != CHECKSUM_LENGTH)
         {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0
               , MESSAGES[7] + checksumLength + MESSAGES[4] + CHECKSUM_LENGTH);
         }
         curOff += 4;

         // channel binding checksum
         encodedChecksum = new byte[checksumLength];
         System.arraycopy(token, curOff, encodedChecksum, 0, checksumLength);
         curOff += checksumLength;

         // flags
         byte flagBytes[] = new byte[4];
         System.arraycopy(token, curOff, flagBytes, 0, flagBytes.length);
         flags = readIntLE(flagBytes);
         curOff += 4;

         // no optional delegation data
         if (token.length == MIN_TOKEN_LENGTH) return;

         // Anything between 25 and 27 bytes cannot hold the 2-byte option ID plus the 2-byte
         // length, so it is DEFECTIVE_TOKEN.
         if (token.length < MIN_TOKEN_LENGTH + 4)
         {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0
               , MESSAGES[6], new Integer[] { new Integer(token.length)
               , new Integer(MIN_TOKEN_LENGTH + 4) });
         }

         // skip the 2 bytes delegation option id
         curOff += 2;

         // 2 bytes length of the KRB-CRED message
         byte lengthBytes[] = new byte[2];
         System.arraycopy(token, curOff, lengthBytes, 0, lengthBytes.length);
         int credLength = readIntLength(lengthBytes, 2);
         curOff += 2;
         // The declared length must cover exactly the rest of the buffer; for example, a 128-byte
         // token must declare 128 - 24 - 4 = 100.
         if (credLength != token.length - MIN_TOKEN_LENGTH - 4)
         {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0
               , MESSAGES[3], new Integer[] { new Integer(credLength)
               , new Integer(token.length - MIN_TOKEN_LENGTH - 4) });
         }
         byte krbCb[] = new byte[credLength];
         System.arraycopy(token, curOff, krbCb, 0, krbCb.length);
         // KRBCred decoding failures arrive as KrbException and become FAILURE with their return
         // code as the minor code.
         krbCred = new KRBCred(krbCb);
      } catch (GSSException ge) {
         throw ge;
      } catch (KrbException ke) {
         int majCode = GSSException.FAILURE;
         int minCode = ke.returnCode();
         String msg = MESSAGES[2];
         I18NException.throwGSSException(majCode, minCode
            , msg, new String[] { ke.toString() });
      } catch (Exception ie) {
         int majCode = GSSException.FAILURE;
         String msg = MESSAGES[5];
         I18NException.throwGSSException(majCode, 0
            , msg, new String[] { ie.toString() });
      }
   }

   Authenticator getAuthenticator()
      throws GSSException
   {
      // Unlike the getters below, this one checks only tokenType, not the role, so a role 1 AP-REQ
      // token can return its authenticator after encode.
      if (this.tokenType != STATE_REQ)
      {
         I18NException.throwGSSException(GSSException.UNAVAILABLE, 0
            , MESSAGES[16], new Integer[] { new Integer(tokenType) });
      }
      return authenticator;
   }

   int getFlags()
      throws GSSException
   {
      // flags, krbCred and encodedChecksum are readable only on a role 3 AP-REQ token; either
      // condition failing reports UNAVAILABLE with both the type and the role.
      if ((tokenType != STATE_REQ) || (role != 3))
      {
         I18NException.throwGSSException(GSSException.UNAVAILABLE, 0
            , MESSAGES[0], new Integer[] { new Integer(tokenType)
            , new Integer(role) });
      }
      return flags;
   }

   KRBCred getKrbCred()
      throws GSSException
   {
      if ((tokenType != STATE_REQ) || (role != 3))
      {
         I18NException.throwGSSException(GSSException.UNAVAILABLE, 0
            , MESSAGES[0], new Integer[] { new Integer(tokenType)
            , new Integer(role) });
      }
      return krbCred;
   }

   byte[] getEncodedChecksum()
      throws GSSException
   {
      if ((tokenType != STATE_REQ) || (role != 3))
      {
         I18NException.throwGSSException(GSSException.UNAVAILABLE, 0
            , MESSAGES[0], new Integer[] { new Integer(tokenType)
            , new Integer(role) });
      }
      return encodedChecksum;
   }
}
