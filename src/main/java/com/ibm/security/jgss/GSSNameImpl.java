package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.internal.util.KerberosString;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class GSSNameImpl implements GSSName
{
  static byte[] exportHeader = { 4, 1 };
  private String name = null;
  private Oid nameType = null;
  private Oid defaultMech = GSSManagerImpl.getKrb5Mech();
  private GSSNameSpi nameSpi = null;
  private GSSManagerImpl manager = null;
  private Hashtable mechNames = new Hashtable(4);

  private static Charset charset = null;

  private Debug debug = new Debug();

  public static Oid NT_HOSTBASED_SERVICE_RFC2743;
  static final Oid legacyHostBasedNameType;
  private static final String[] strings;

  GSSNameImpl(GSSManagerImpl paramGSSManagerImpl, String paramString, Oid paramOid)
    throws GSSException
  {
    this(paramGSSManagerImpl, paramString, paramOid, null);
  }

  GSSNameImpl(GSSManagerImpl paramGSSManagerImpl, byte[] paramArrayOfByte, Oid paramOid)
    throws GSSException
  {
    this(paramGSSManagerImpl, paramArrayOfByte, paramOid, null);
  }

  GSSNameImpl(GSSManagerImpl paramGSSManagerImpl, String paramString, Oid paramOid1, Oid paramOid2)
    throws GSSException
  {
    if (paramString == null) {
      I18NException.throwGSSException(3, 0, strings[3]);
    }

    if (legacyHostBasedNameType.equals(paramOid1)) {
      paramOid1 = GSSName.NT_HOSTBASED_SERVICE;
    }
    this.nameType = paramOid1;
    this.manager = paramGSSManagerImpl;

    this.name = paramString;

    canonicalize(paramOid2 == null ? this.defaultMech : paramOid2);
  }

  GSSNameImpl(GSSManagerImpl paramGSSManagerImpl, byte[] paramArrayOfByte, Oid paramOid1, Oid paramOid2)
    throws GSSException
  {
    if (paramArrayOfByte == null) {
      I18NException.throwGSSException(3, 0, strings[3]);
    }

    if (legacyHostBasedNameType.equals(paramOid1)) {
      paramOid1 = GSSName.NT_HOSTBASED_SERVICE;
    }
    this.nameType = paramOid1;
    this.manager = paramGSSManagerImpl;

    if ((paramOid1 == null) || (!paramOid1.equals(GSSName.NT_EXPORT_NAME)))
    {
      if (KerberosString.isUtf8())
        charset = Charset.forName(strings[4]);
      else {
        charset = Charset.forName(strings[5]);
      }
      try
      {
        this.name = new String(paramArrayOfByte, charset);
      } catch (Exception localException) {
        this.name = new String(paramArrayOfByte);
      }

    }
    else
    {
      GSSNameSpi localGSSNameSpi = parseExportedName(paramArrayOfByte);
      Oid localOid = localGSSNameSpi.getMechanism();
      this.name = localGSSNameSpi.toString();
      this.mechNames.put(localOid, localGSSNameSpi);
      this.nameSpi = localGSSNameSpi;
    }

    canonicalize(paramOid2 == null ? this.defaultMech : paramOid2);
  }

  @Override
  public boolean equals(GSSName paramGSSName)
    throws GSSException
  {
    if (this == paramGSSName)
      return true;
    if (paramGSSName == null) {
      return false;
    }

    if ((isAnonymous()) || (paramGSSName.isAnonymous()))
      return false;

    GSSName localGSSName = paramGSSName.canonicalize(this.defaultMech);
    GSSNameImpl thisName = (GSSNameImpl)canonicalize(this.defaultMech);

    if (localGSSName instanceof GSSNameImpl) {
      return thisName.canonicalKey().equals(((GSSNameImpl)localGSSName).canonicalKey());
    }

    return (hashCode() == localGSSName.hashCode()) && toString().equals(localGSSName.toString());
  }

  @Override
  public boolean equals(Object paramObject)
  {
    try
    {
      return equals((GSSName)paramObject);
    }
    catch (Exception localException) {
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    String str = canonicalKey();

    return str.hashCode();
  }

  private String canonicalKey() {
    String str = "";
    int i = this.mechNames.size();
    if (i > 0)
    {
      str = str + i + "|";

      String[] arrayOfString = null;
      Vector localVector = new Vector(i);
      Enumeration localEnumeration = this.mechNames.elements();

      while (localEnumeration.hasMoreElements())
      {
        GSSNameSpi localGSSNameSpi = (GSSNameSpi)localEnumeration.nextElement();

        localVector.add(localGSSNameSpi.getMechanism() + ":" + localGSSNameSpi.toString());
      }

      arrayOfString = (String[])(String[])localVector.toArray(new String[0]);
      Arrays.sort(arrayOfString);

      for (int j = 0; j < arrayOfString.length; j++)
        str = str + "|" + arrayOfString[j];
    }
    else if (this.nameType != null)
    {
      str = str + "|" + this.name;
     }
    else
    {
      str = str + "|" + this.name;
     }

    return str;
  }

  @Override
  public GSSName canonicalize(Oid paramOid)
    throws GSSException
  {
    if (paramOid == null) {
      I18NException.throwGSSException(2, 0, strings[8]);
    }

    GSSNameSpi localGSSNameSpi = (GSSNameSpi)this.mechNames.get(paramOid);

    if (localGSSNameSpi == null)
    {
      this.debug.out(5, strings[9]);
      localGSSNameSpi = createSpi(this.name, this.nameType, paramOid);
      this.mechNames.put(paramOid, localGSSNameSpi);
      this.nameSpi = localGSSNameSpi;
    }

    return new GSSNameImpl(this.manager, localGSSNameSpi);
  }

  @Override
  public byte[] export() throws GSSException
  {
    byte[] arrayOfByte1;
    if (!isMN()) {
      I18NException.throwGSSException(18, 0, strings[6]);
    }

    try
    {
      GSSNameSpi localGSSNameSpi = (GSSNameSpi)this.mechNames.elements().nextElement();
      byte[] arrayOfByte2 = localGSSNameSpi.getMechanism().getDER();
      arrayOfByte1 = localGSSNameSpi.export();

      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();

      byte[] header = { 4, 1 };
      localByteArrayOutputStream.write(header, 0, header.length);

      localByteArrayOutputStream.write(arrayOfByte2.length >>> 8 & 0xFF);
      localByteArrayOutputStream.write(arrayOfByte2.length >>> 0 & 0xFF);

      localByteArrayOutputStream.write(arrayOfByte2, 0, arrayOfByte2.length);

      localByteArrayOutputStream.write(arrayOfByte1.length >>> 24 & 0xFF);
      localByteArrayOutputStream.write(arrayOfByte1.length >>> 16 & 0xFF);
      localByteArrayOutputStream.write(arrayOfByte1.length >>> 8 & 0xFF);
      localByteArrayOutputStream.write(arrayOfByte1.length >>> 0 & 0xFF);

      localByteArrayOutputStream.write(arrayOfByte1, 0, arrayOfByte1.length);

      return localByteArrayOutputStream.toByteArray();
    } catch (Exception localException) {
      I18NException.throwGSSException(3, 0, strings[7], new String[] { localException.toString() });

      return null;
    }
  }

  @Override
  public String toString()
  {
    if (this.nameSpi != null) {
      return this.nameSpi.toString();
    }
    return this.name;
  }

  @Override
  public Oid getStringNameType() throws GSSException
  {
    if (this.nameSpi != null) {
      return this.nameSpi.getStringNameType();
    }
    return this.nameType;
  }

  @Override
  public boolean isAnonymous()
  {
    if (this.nameType != null) {
      return this.nameType.equals(NT_ANONYMOUS);
    }
    if (this.nameSpi != null) {
      return this.nameSpi.isAnonymousName();
    }

    return false;
  }

  @Override
  public boolean isMN()
  {
    return this.mechNames.size() == 1;
  }

  public GSSNameSpi getMechName(Oid paramOid)
  {
    return (GSSNameSpi)this.mechNames.get(paramOid);
  }

  // Exported name layout: 2-byte header, 2-byte OID length, mechanism OID (DER),
  // 4-byte name length, mechanism-specific name bytes.
  private GSSNameSpi parseExportedName(byte[] paramArrayOfByte)
    throws GSSException
  {
    int i = 0;
    byte[] arrayOfByte = null;

    if (paramArrayOfByte.length < 2) {
      I18NException.throwGSSException(3, 0, strings[2], new Integer[] { new Integer(paramArrayOfByte.length) });
    }

    if ((paramArrayOfByte[0] != exportHeader[0]) || (paramArrayOfByte[1] != exportHeader[1])) {
      String str1 = "0x" + Integer.toHexString(paramArrayOfByte[0]) + " 0x" + Integer.toHexString(paramArrayOfByte[1]) + "";

      String str2 = "0x" + Integer.toHexString(exportHeader[0]) + " 0x" + Integer.toHexString(exportHeader[1]) + "";

      I18NException.throwGSSException(3, 0, strings[1], new String[] { str1, str2 });
     }

    i += 2;

    if (paramArrayOfByte.length < i + 2) {
      I18NException.throwGSSException(3, 0, strings[2], new Integer[] { new Integer(paramArrayOfByte.length) });
    }

    int j = ((paramArrayOfByte[i] & 0xFF) << 8) + ((paramArrayOfByte[(i + 1)] & 0xFF) << 0);
    i += 2;

    if (paramArrayOfByte.length < i + j) {
      I18NException.throwGSSException(3, 0, strings[2], new Integer[] { new Integer(paramArrayOfByte.length) });
    }

    arrayOfByte = new byte[j];
    System.arraycopy(paramArrayOfByte, i, arrayOfByte, 0, arrayOfByte.length);
    i += j;

    Object localObject = new Oid(arrayOfByte);

    if (localObject == null) {
      I18NException.throwGSSException(2, 0, strings[0]);
    }

    if (paramArrayOfByte.length < i + 4) {
      I18NException.throwGSSException(3, 0, strings[2], new Integer[] { new Integer(paramArrayOfByte.length) });
    }

    int k = ((paramArrayOfByte[i] & 0xFF) << 24) + ((paramArrayOfByte[(i + 1)] & 0xFF) << 16) + ((paramArrayOfByte[(i + 2)] & 0xFF) << 8) + ((paramArrayOfByte[(i + 3)] & 0xFF) << 0);
    i += 4;

    if (k < 0 || paramArrayOfByte.length - i < k) {
      I18NException.throwGSSException(3, 0, strings[2], new Integer[] { new Integer(paramArrayOfByte.length) });
    }

    arrayOfByte = new byte[k];
    System.arraycopy(paramArrayOfByte, i, arrayOfByte, 0, arrayOfByte.length);

    return importSpi(arrayOfByte, (Oid)localObject);
  }

  private GSSNameSpi importSpi(byte[] paramArrayOfByte, Oid paramOid)
    throws GSSException
  {
    return this.manager.createNameSpiFromBytes(paramArrayOfByte, GSSName.NT_EXPORT_NAME, paramOid);
  }

  private GSSNameSpi createSpi(String paramString, Oid paramOid1, Oid paramOid2)
    throws GSSException
  {
    return this.manager.createNameSpiFromString(paramString, paramOid1, paramOid2);
  }

  GSSNameImpl(GSSManagerImpl paramGSSManagerImpl, GSSNameSpi paramGSSNameSpi)
  {
    this.manager = paramGSSManagerImpl;

    Oid localOid = paramGSSNameSpi.getMechanism();
    this.mechNames.put(localOid, paramGSSNameSpi);
    this.nameSpi = paramGSSNameSpi;

    this.nameType = paramGSSNameSpi.getStringNameType();
    this.name = paramGSSNameSpi.toString();
  }

  // XORs every character with a key cycling over five positions.
  private static String decodeString(char[] arrayOfChar) {
    int i = 0;

    do {
      int i3;
      switch (i % 5)
      {
      case 2:
        i3 = 87;
        break;
      case 0:
        i3 = 90;
        break;
      case 1:
        i3 = 90;
        break;
      case 3:
        i3 = 94;
        break;
      default:
        i3 = 94;
      }

      arrayOfChar[i] = (char)(arrayOfChar[i] ^ i3);
      i++;
    } while (i < arrayOfChar.length);

    return new String(arrayOfChar).intern();
  }

  // Single-character strings get an extra XOR on their only character.
  private static char[] decodeChars(String paramString) {
    char[] arrayOfChar = paramString.toCharArray();
    int length;

    do {
      length = arrayOfChar.length;
      if (length >= 2) {
        return arrayOfChar;
      }
    } while (length == 0);

    arrayOfChar[0] = (char)(arrayOfChar[0] ^ '^');

    return arrayOfChar;
  }

  static
  {
    String[] arrayOfString = new String[12];

    arrayOfString[0] = decodeString(decodeChars("4;:;p8;3\033&*5%*\023?9?"));
    arrayOfString[1] = decodeString(decodeChars("4;:;p8;3\033&*5%*\026?;3;,"));
    arrayOfString[2] = decodeString(decodeChars("4;:;p?\"'1,.\01681\01525%*"));
    arrayOfString[3] = decodeString(decodeChars("4;:;p4/;2\020;72"));
    arrayOfString[4] = decodeString(decodeChars("\017\016\021sf"));
    arrayOfString[5] = decodeString(decodeChars("\023\011\030sfbonso"));
    arrayOfString[6] = decodeString(decodeChars("4;:;p45#\023\020"));
    arrayOfString[7] = decodeString(decodeChars("4;:;p?\"'1,.\034672?>"));
    arrayOfString[8] = decodeString(decodeChars("4;:;p4/;2\023?9?"));
    arrayOfString[9] = decodeString(decodeChars("\031(2?*340~?z72=6;4>-3z463;z?;;3?4#"));
    arrayOfString[10] = decodeString(decodeChars("ktdphtkykplte"));
    arrayOfString[11] = decodeString(decodeChars("ktdphtkykplte"));

    strings = arrayOfString;

    charset = Charset.forName(strings[5]);

    try
    {
      NT_HOSTBASED_SERVICE_RFC2743 = new Oid(strings[10]);
    } catch (Exception localException1) {
      new Debug().out(5, decodeString(decodeChars("\0315\"2:z48*~9(2?*?z#6;z\010\021\035~hmcm~25$*s8;$;:z)2,(392~0;72~*#*2d~")) + localException1);
    }

    Oid localOid = null;
    try { localOid = new Oid(strings[11]); } catch (Exception localException2) {
    }
    legacyHostBasedNameType = localOid;
  }
}
