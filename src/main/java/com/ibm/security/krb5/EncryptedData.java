/*
 * Holds one Kerberos encrypted-data value: an encryption type number, an optional key version and
 * the cipher bytes. Values are built from a ready cipher, by encrypting plaintext with the EType
 * chosen by the key's type, or by reading a DER SEQUENCE with context tags [0], [1] and [2], which
 * asn1Encode writes back in the same layout. Each decrypt method looks up EType by the stored
 * etype, keeps the cipher array as the decrypted field, clears cipher and returns
 * EType.decryptedData of it. Static helpers classify etype numbers and turn them to and from names
 * through Config and the decoded name table.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.krb5.internal.crypto.EType;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;

public class EncryptedData implements Cloneable {

	/**
	 * Compared against the constants below and passed to EType.getInstance to pick the algorithm.
	 */
	int etype;
	/**
	 * Null when no key version is known; asn1Encode then leaves out the [1] element.
	 */
	Integer keyVersion;
	/**
	 * Set to null by every decrypt method, so getBytes returns null afterwards.
	 */
	byte[] cipher;
	/**
	 * Filled only by the decrypt methods; until then decryptedData returns null.
	 */
	byte[] decrypted;

    public static final int ETYPE_NULL      = 0;
    public static final int ETYPE_DES_CBC_CRC   = 1;
    public static final int ETYPE_DES_CBC_MD4   = 2;
    public static final int ETYPE_DES_CBC_MD5   = 3;
    public static final int ETYPE_DES3_CBC_SHA1 = 16;
    public static final int KERB_ETYPE_AES_HMAC_SHA1_128   = 17;
    public static final int KERB_ETYPE_AES_HMAC_SHA1_256   = 18;
    public static final int KERB_ETYPE_RC4_HMAC   		= 23;
    public static final int KERB_ETYPE_RC4_HMAC_EXP     = 24;

    /**
     * Filled once at class load by the static block; encTypeToString and stringToEncType read it
     * by index.
     */
    private static final String[] encTypeNames;
        static {
        	// Encoded strings; each character is XORed with a value picked by its position modulo 5
        	String[] r = new String[] {
            "t\027J\005D-_Z@\0058\032TU\0258\001QUG8K\017", "q\027J\031\025w\021\024Y\022!", "q\027J\031\025w\021\024Y\022 ", "g\021\015\031\036x\023Z", "g\021\015\031\036x\023Z\031\023m\002", "{\007UX", "q\027J\007[v\020Z\031\005}\023\010", "t\027J\006C#_Z@\0058\032TU\0258\001QUG8K\017", "q\027J\031\025w\021\024W\004v", "p\006@D\023;\007W_\030z\005W", "p\006@D\023;\034XY\023;\034LX\032", "p\006@D\023;\034XY\023;\007WG\003e\002VF\002p\026"
        };
                char[] c;
                int mr;
                // The key cycles every five characters, so character 7 uses the same value as
                // character 2 because 7 % 5 == 2.
                for (int p = 0; p < r.length; p++) {
                    c = r[p].toCharArray();
                    for (int l = 0; l < c.length; l++) {
                        switch (l % 5) {
                        case 0:
                            mr = 21;
                            break;
                        case 1:
                            mr = 114;
                            break;
                        case 2:
                            mr = 57;
                            break;
                        case 3:
                            mr = 52;
                            break;
                        default:
                            mr = 118;
                            break;
                        }
                        c[l] = (char) (c[l] ^ mr);
                    }
                    // Interned so equal names share one String instance.
                    r[p] = new String(c).intern();
                }
                encTypeNames = r;
	}

    /**
     * Used only by clone, which sets the fields itself.
     */
    private EncryptedData() {}

	/**
	 * Copies etype, a fresh Integer for keyVersion and a copy of cipher; decrypted is not copied,
	 * so the clone's decryptedData returns null.
	 */
	public Object clone() {
		EncryptedData temp = new EncryptedData();
		temp.etype = etype;
		if (keyVersion != null)
			temp.keyVersion = new Integer(keyVersion.intValue());
		if (cipher != null) {
			temp.cipher = new byte[cipher.length];
			System.arraycopy(cipher, 0, temp.cipher, 0, cipher.length);
		}

		return temp;
	}

	/**
	 * Stores the array reference as given, so later changes to new_cipher show through getBytes.
	 */
	public EncryptedData(int new_etype, Integer new_keyVersion, byte[] new_cipher) {
		etype = new_etype;
		keyVersion = new_keyVersion;
		cipher = new_cipher;
	}

	/**
	 * The algorithm comes from the key's etype, and etype and key version are then copied from the
	 * same key so a later decrypt picks the same EType.
	 */
	public EncryptedData(EncryptionKey key, byte[] plainText)
		throws KdcErrException, KrbCryptoException {
                EType c = EType.getInstance(key.getEType());
		cipher = c.encrypt(plainText, key.getBytes());
		etype = key.getEType();
		keyVersion = key.getKeyVersionNumber();
	}

	/**
	 * Same as above, with a key usage number passed through to EType.encrypt.
	 */
	public EncryptedData(EncryptionKey key, byte[] plainText, int usage)
		throws KdcErrException, KrbCryptoException {
                EType c = EType.getInstance(key.getEType());
		cipher = c.encrypt(plainText, key.getBytes(), usage);
		etype = key.getEType();
		keyVersion = key.getKeyVersionNumber();
	}

	/**
	 * Takes an initial vector and a usage number; note the argument order plainText then
	 * init_vector.
	 */
	public EncryptedData(
		EncryptionKey key,
		byte[] plainText,
		byte[] init_vector,
		int usage)
		throws KdcErrException, KrbCryptoException {
                EType c = EType.getInstance(key.getEType());
		cipher = c.encrypt(plainText, key.getBytes(), init_vector, usage);
		etype = key.getEType();
		keyVersion = key.getKeyVersionNumber();
	}

	/**
	 * Overload with the order init_vector then plainText and no usage; it is told apart from the
	 * one above only by argument count.
	 */
	public EncryptedData(EncryptionKey key, byte[] init_vector, byte[] plainText)
		throws KdcErrException, KrbCryptoException {
                EType c = EType.getInstance(key.getEType());
		cipher = c.encrypt(plainText, key.getBytes(), init_vector);
		etype = key.getEType();
		keyVersion = key.getKeyVersionNumber();
	}

	/**
	 * The key is derived from the password by EncryptionKey(String), and its etype and version are
	 * recorded.
	 */
	EncryptedData(String passwd, byte[] plain)
		throws KdcErrException, KrbCryptoException {
		EncryptionKey tmpKey = new EncryptionKey(passwd);
                EType c = EType.getInstance(tmpKey.getEType());
		cipher = c.encrypt(plain, tmpKey.getBytes());
		etype = tmpKey.getEType();
		keyVersion = tmpKey.getKeyVersionNumber();
	}

	/**
	 * The value returned by EType.decrypt is not kept; the cipher array is moved into decrypted
	 * and cipher cleared, so a second call passes null to EType.
	 */
	public byte[] decrypt(EncryptionKey key)
		throws KdcErrException, KrbApErrException, KrbCryptoException {
                EType c = EType.getInstance(etype);
		c.decrypt(cipher, key.getBytes());
		decrypted = cipher;
		cipher = null;
		return c.decryptedData(decrypted);
	}

	/**
	 * Same flow as decrypt(key) with a usage number.
	 */
	public byte[] decrypt(EncryptionKey key, int usage)
		throws KdcErrException, KrbApErrException, KrbCryptoException {
                EType c = EType.getInstance(etype);
		c.decrypt(cipher, key.getBytes(), usage);
		decrypted = cipher;
		cipher = null;
		return c.decryptedData(decrypted);
	}

	/**
	 * Same flow as decrypt(key) with an initial vector.
	 */
	public byte[] decrypt(EncryptionKey key, byte[] init_vector)
		throws KdcErrException, KrbApErrException, KrbCryptoException {
                EType c = EType.getInstance(etype);
		c.decrypt(cipher, key.getBytes(), init_vector);
		decrypted = cipher;
		cipher = null;
		return c.decryptedData(decrypted);
	}

	/**
	 * Builds a key from the password, then follows the decrypt(key) flow.
	 */
	byte[] decryptWithKeyString(String pass)
		throws KdcErrException, KrbApErrException, KrbCryptoException {
		EncryptionKey tmpKey = new EncryptionKey(pass);
                EType c = EType.getInstance(etype);
		c.decrypt(cipher, tmpKey.getBytes());
		decrypted = cipher;
		cipher = null;
		return c.decryptedData(decrypted);
	}

	/**
	 * Recomputes the result from the stored decrypted array on each call rather than caching it.
	 */
	public byte[] decryptedData() throws KdcErrException {
		if (decrypted != null) {
                        EType c = EType.getInstance(etype);
			return c.decryptedData(decrypted);
		} else
		return null;
	}

	/**
	 * Only the low five bits of each tag are checked, so a tag byte 0xA1 gives 0xA1 & 0x1F = 1 and
	 * is read as the key version.
	 */
	public EncryptedData(DerValue der) throws Asn1Exception, IOException {
		int data;
		DerValue tmp;
		if (der.getTag() != DerValue.tag_Sequence)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		tmp = der.getData().getDerValue();
		if ((tmp.getTag() & 0x1F) == 0x00) {
			etype = tmp.getData().getBigInteger().intValue();
		} else {
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		}

		// Key version is optional: peekByte looks at the next tag without consuming it.
		if ((der.getData().peekByte() & 0x1F) == 0x01) {
			tmp = der.getData().getDerValue();
			data = tmp.getData().getBigInteger().intValue();
			keyVersion = new Integer(data);
		} else {
			keyVersion = null;
		}

		tmp = der.getData().getDerValue();
		if ((tmp.getTag() & 0x1F) == 0x02) {
			cipher = tmp.getData().getOctetString();
		} else {
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		}
		// Any bytes left after the [2] element make the whole value invalid.
		if (der.getData().available() > 0)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
	}

	/**
	 * Each field is wrapped in an explicit constructed context tag, matching what the DerValue
	 * constructor reads.
	 */
	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream bytes = new DerOutputStream();

		DerOutputStream temp = new DerOutputStream();
		temp.putInteger(BigInteger.valueOf(etype));
		bytes.write(
			DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0x00),
			temp);
		if (keyVersion != null) {
			temp = new DerOutputStream();
			temp.putInteger(BigInteger.valueOf(keyVersion.intValue()));
			bytes.write(
				DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0x01),
				temp);
		}

		temp = new DerOutputStream();
		temp.putOctetString(cipher);
		bytes.write(
			DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0x02),
			temp);

		// The three tagged fields go inside one SEQUENCE.
		temp = new DerOutputStream();
		temp.write(
			DerValue.tag_Sequence,
			bytes);

		return temp.toByteArray();
	}

	/**
	 * When optional is true and the next tag number is not explicitTag, nothing is consumed and
	 * null is returned; when optional is false the value is always read and a mismatch throws.
	 */
	public static EncryptedData parse(
		DerInputStream data,
		byte explicitTag,
		boolean optional)
		throws Asn1Exception, IOException {

		if ((!optional)
			|| (((byte) data.peekByte() & (byte) 0x1F) == explicitTag)) {
			DerValue der = data.getDerValue();
			if (explicitTag != (der.getTag() & (byte) 0x1F))
				throw new Asn1Exception(Krb5.ASN1_BAD_ID);
			else {
				// The explicit tag wraps the SEQUENCE, which is handed to the DerValue
				// constructor.
				DerValue subDer = der.getData().getDerValue();
				return new EncryptedData(subDer);
					}
		} else {
			return null;
		}
	}

	/************************
	 * For RC4-HMAC and RC4-HMAC-EXP enctypes, the input is returned
	 * unchanged. Otherwise, if option is true, the input is cut to the
	 * length given by its DER header; if option is false, the number of
	 * bytes given by the last byte is cut from the end.
	 ************************/
	 
	public byte[] reset(byte[] orig, boolean option) {
		if (isRc4HMacEncType())
			return orig;
		byte[] out = null;
		if (option) {
			// keep the tag, the length bytes and the content they announce

                        if ((orig[1] & 0xFF) < 0x80) {
                            out = new byte[orig[1] + 2];
                            System.arraycopy(orig, 0, out, 0, orig[1] + 2);
                        } else if ((orig[1] & 0xFF) > 0x80) {

                            // Long form: with 0x82 0x01 0x2C, len is 2 and msgLen is 0x012C = 300,
                            // so 304 bytes are kept.
                            int len = orig[1]&0x7F;
                            int msgLen = 0;
                            for (int i = 0; i < len; i++)
                                msgLen |= (orig[i+2] & 0xFF)<<(8*(len-i-1));


                            out = new byte[msgLen + len + 2];
                            System.arraycopy(orig, 0, out, 0, msgLen + len + 2);
                        }
		} else {
			// The last byte gives how many bytes to drop; a 40-byte input ending in 0x05 becomes
			// 35 bytes.
			out = new byte[orig.length - orig[orig.length - 1]];
			System.arraycopy(orig, 0, out, 0, orig.length - orig[orig.length - 1]);
		}
		return out;
	}

	public int getEType() {
		return etype;
	}
	
	public Integer getKeyVersionNumber() {
		return keyVersion;
	}

	public byte[] getBytes() {
		return cipher;
	}


  /**
   * A null name throws with message entry 10; a name Config.getType does not know (-1) throws with
   * entry 11 and the name as argument.
   */
  public static int stringToEncType(String s) throws Exception {
    int r = -1;
    if (s == null) I18NException.throwException(encTypeNames[10]);
    if ((r = Config.getType(s)) == -1) {
      I18NException.throwException(encTypeNames[11], new String[] { s });
      return -999;
    }
    return r;
  }

  /**
   * Accepts 0, 1, 3, 16, 17, 18, 23 and 24; DES_CBC_MD4 (2) is not in the set.
   */
  public boolean isSupportedEncType() {
      return     ((this.etype==ETYPE_DES3_CBC_SHA1) 
               || (this.etype==ETYPE_DES_CBC_CRC)
               || (this.etype==ETYPE_DES_CBC_MD5)
               || isRc4HMacEncType()
               || isAES128EncType()
               || isAES256EncType()
               || (this.etype==ETYPE_NULL));
  }

  /**
   * Same set as the instance version, for a bare number.
   */
  public static boolean isSupportedEncType(int etype) {
      return     ((etype==ETYPE_DES3_CBC_SHA1) 
               || (etype==ETYPE_DES_CBC_CRC)
               || (etype==ETYPE_DES_CBC_MD5)
               || isRc4HMacEncType(etype)
               || isAES128EncType(etype)
               || isAES256EncType(etype)
               || (etype==ETYPE_NULL));
  }

  public String encTypeToString() {
    return encTypeToString(etype);
  }

  /**
   * Known numbers map to fixed table entries; any other number yields a message formatted from
   * entry 9 with the number as its argument.
   */
  public static String encTypeToString(int etype) {
    switch (etype) {
    case ETYPE_DES_CBC_MD5:
      return encTypeNames[2];
    case ETYPE_NULL:
      return encTypeNames[5];
    case ETYPE_DES3_CBC_SHA1:
      return encTypeNames[6];
    case ETYPE_DES_CBC_MD4:
      return encTypeNames[1];
    case ETYPE_DES_CBC_CRC:
      return encTypeNames[8];
    case KERB_ETYPE_AES_HMAC_SHA1_128:
      return encTypeNames[0];
    case KERB_ETYPE_AES_HMAC_SHA1_256:
      return encTypeNames[7];
    case KERB_ETYPE_RC4_HMAC:
      return encTypeNames[3];
    case KERB_ETYPE_RC4_HMAC_EXP:
      return encTypeNames[4];
    default:
     return PropertyResource.getExceptionInstance().getFormattedString(encTypeNames[9],
       new Integer[] { new Integer(etype) });
    }
  }
  
    /**
     * DES3_CBC_SHA1 counts as DES here along with DES_CBC_MD5 and DES_CBC_CRC.
     */
    public boolean isDesEncType() {
        return (this.etype == ETYPE_DES3_CBC_SHA1 || this.etype == ETYPE_DES_CBC_MD5 || this.etype == ETYPE_DES_CBC_CRC); 
    }
  
  /**
   * Only 16 counts as DES3.
   */
  public static boolean isDes3EncType(int etype) {
      return etype==ETYPE_DES3_CBC_SHA1;
  }
  
  public static boolean isDesEncType(int etype) {
      return (etype == ETYPE_DES3_CBC_SHA1 || etype == ETYPE_DES_CBC_MD5 || etype == ETYPE_DES_CBC_CRC); 
  }
  
  /**
   * Both 23 and 24 count; reset returns its input unchanged for these.
   */
  public boolean isRc4HMacEncType() {
      return (this.etype == KERB_ETYPE_RC4_HMAC) 
             || (this.etype == KERB_ETYPE_RC4_HMAC_EXP);
  }
  
  public static boolean isRc4HMacEncType(int etype) {
      return (etype == KERB_ETYPE_RC4_HMAC) 
              || (etype == KERB_ETYPE_RC4_HMAC_EXP);
  }  
  
  /**
   * True only for 17.
   */
  public boolean isAES128EncType() {
      return (etype ==KERB_ETYPE_AES_HMAC_SHA1_128) ;
  }
  
  public static boolean isAES128EncType(int etype) {
      return (etype ==KERB_ETYPE_AES_HMAC_SHA1_128) ;
  }
  
  /**
   * True only for 18.
   */
  public boolean isAES256EncType() {
      return (etype ==KERB_ETYPE_AES_HMAC_SHA1_256) ;
  }
  
  public static boolean isAES256EncType(int etype) {
      return (etype ==KERB_ETYPE_AES_HMAC_SHA1_256) ;
  }  
}
