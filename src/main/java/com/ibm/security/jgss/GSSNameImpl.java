/*
 * Represents a GSS-API name that can hold one mechanism-specific name per mechanism OID, creating
 * each one on demand through the manager and caching it in mechNames. Constructors take a string
 * or bytes plus a name type. Bytes of the export name type are parsed into a mechanism name, and
 * other bytes are decoded as text. Every constructor then canonicalizes against the given or
 * default mechanism, so at least one entry exists. canonicalize returns a new single-entry
 * instance, export serializes it into the layout that parseExportedName reads back, and equality
 * and hashing compare a key built from the sorted cached entries.
 */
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
  /**
   * Two leading bytes that parseExportedName requires on input; export writes the same two values.
   */
  static byte[] exportHeader = { 4, 1 };
  /**
   * Plain string form; it is replaced by the mechanism name's toString for exported names and for
   * names wrapped from a mechanism name.
   */
  private String name = null;
  private Oid nameType = null;
  /**
   * Mechanism used when a constructor gets a null mech, and the common mechanism both sides are
   * canonicalized to in equals.
   */
  private Oid defaultMech = GSSManagerImpl.getKrb5Mech();
  /**
   * Most recently created or imported mechanism name; toString and getStringNameType prefer it
   * over name and nameType.
   */
  private GSSNameSpi nameSpi = null;
  private GSSManagerImpl manager = null;
  /**
   * Cache from mechanism OID to GSSNameSpi; isMN is true only when it holds exactly one entry.
   */
  private Hashtable mechNames = new Hashtable(4);

  /**
   * Static, so it is shared by all instances and reassigned by every byte-array constructor that
   * decodes text.
   */
  private static Charset charset = null;

  private Debug debug = new Debug();

  /**
   * Stays null if the static initializer fails to build the Oid, because that failure is only
   * logged.
   */
  public static Oid NT_HOSTBASED_SERVICE_RFC2743;
  /**
   * Name type that the constructors rewrite to NT_HOSTBASED_SERVICE, so later code only sees the
   * standard type.
   */
  static final Oid legacyHostBasedNameType;
  private static final String[] strings;

  GSSNameImpl(GSSManagerImpl manager, String name, Oid nameType)
    throws GSSException
  {
    this(manager, name, nameType, null);
  }

  GSSNameImpl(GSSManagerImpl manager, byte[] name, Oid nameType)
    throws GSSException
  {
    this(manager, name, nameType, null);
  }

  GSSNameImpl(GSSManagerImpl manager, String name, Oid nameType, Oid mech)
    throws GSSException
  {
    if (name == null) {
      I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[3]);
    }

    if (legacyHostBasedNameType.equals(nameType)) {
      nameType = GSSName.NT_HOSTBASED_SERVICE;
    }
    this.nameType = nameType;
    this.manager = manager;

    this.name = name;

    // Canonicalizing here creates and caches the mechanism name at once, so a GSSException from
    // creating it surfaces from the constructor.
    canonicalize(mech == null ? this.defaultMech : mech);
  }

  GSSNameImpl(GSSManagerImpl manager, byte[] name, Oid nameType, Oid mech)
    throws GSSException
  {
    if (name == null) {
      I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[3]);
    }

    if (legacyHostBasedNameType.equals(nameType)) {
      nameType = GSSName.NT_HOSTBASED_SERVICE;
    }
    this.nameType = nameType;
    this.manager = manager;

    // Only export-format bytes are parsed; a null type or any other type is treated as encoded
    // text.
    if ((nameType == null) || (!nameType.equals(GSSName.NT_EXPORT_NAME)))
    {
      if (KerberosString.isUtf8())
        charset = Charset.forName(strings[4]);
      else {
        charset = Charset.forName(strings[5]);
      }
      try
      {
        // If decoding with the chosen charset throws, the bytes are decoded with the platform
        // default charset instead.
        this.name = new String(name, charset);
      } catch (Exception e) {
        this.name = new String(name);
      }

    }
    else
    {
      // The parsed name becomes both the cached entry for its embedded mechanism and nameSpi.
      GSSNameSpi exportedName = parseExportedName(name);
      Oid exportedMech = exportedName.getMechanism();
      this.name = exportedName.toString();
      this.mechNames.put(exportedMech, exportedName);
      this.nameSpi = exportedName;
    }

    // If the embedded mechanism differs from the one canonicalized here, a second entry is added
    // and isMN becomes false.
    canonicalize(mech == null ? this.defaultMech : mech);
  }

  @Override
  public boolean equals(GSSName other)
    throws GSSException
  {
    if (this == other)
      return true;
    if (other == null) {
      return false;
    }

    // Apart from the identity check above, an anonymous name is never equal to another name.
    if ((isAnonymous()) || (other.isAnonymous()))
      return false;

    // Canonicalizing both sides to the same mechanism gives single-entry names whose keys are
    // comparable. It also adds that entry to each name's cache.
    GSSName otherName = other.canonicalize(this.defaultMech);
    GSSNameImpl thisName = (GSSNameImpl)canonicalize(this.defaultMech);

    if (otherName instanceof GSSNameImpl) {
      return thisName.canonicalKey().equals(((GSSNameImpl)otherName).canonicalKey());
    }

    // Fallback for other GSSName implementations: the hashes and string forms must both match.
    return (hashCode() == otherName.hashCode()) && toString().equals(otherName.toString());
  }

  @Override
  public boolean equals(Object other)
  {
    try
    {
      // Any exception, including ClassCastException for a non-GSSName or a GSSException, yields
      // false.
      return equals((GSSName)other);
    }
    catch (Exception e) {
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    // Because canonicalize adds cache entries, the key and so the hash can differ before and after
    // a canonicalize call.
    String str = canonicalKey();

    return str.hashCode();
  }

  /**
   * Builds the count, a bar, then "|mech:name" for each entry. For example, two entries give
   * "2||m1:a|m2:b". With no entries the key is "|" followed by name.
   */
  private String canonicalKey() {
    String str = "";
    int count = this.mechNames.size();
    if (count > 0)
    {
      str = str + count + "|";

      String[] entries = null;
      Vector entryList = new Vector(count);
      Enumeration mechNameElements = this.mechNames.elements();

      while (mechNameElements.hasMoreElements())
      {
        GSSNameSpi mechName = (GSSNameSpi)mechNameElements.nextElement();

        entryList.add(mechName.getMechanism() + ":" + mechName.toString());
      }

      entries = (String[])entryList.toArray(new String[0]);
      // Sorting makes the key independent of the Hashtable's enumeration order.
      Arrays.sort(entries);

      for (int j = 0; j < entries.length; j++)
        str = str + "|" + entries[j];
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
  public GSSName canonicalize(Oid mech)
    throws GSSException
  {
    if (mech == null) {
      I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[8]);
    }

    GSSNameSpi mechName = (GSSNameSpi)this.mechNames.get(mech);

    if (mechName == null)
    {
      this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[9]);
      // Created by the manager from the string form and type; the new entry also becomes this
      // object's nameSpi.
      mechName = createSpi(this.name, this.nameType, mech);
      this.mechNames.put(mech, mechName);
      this.nameSpi = mechName;
    }

    // The result always has one entry, so it is an MN even when this object holds several.
    return new GSSNameImpl(this.manager, mechName);
  }

  @Override
  public byte[] export() throws GSSException
  {
    byte[] nameBytes;
    // With exactly one cached entry, the first element taken below is that entry.
    if (!isMN()) {
      I18NException.throwGSSException(GSSException.NAME_NOT_MN, 0, strings[6]);
    }

    try
    {
      GSSNameSpi mechName = (GSSNameSpi)this.mechNames.elements().nextElement();
      byte[] oidDer = mechName.getMechanism().getDER();
      nameBytes = mechName.export();

      ByteArrayOutputStream out = new ByteArrayOutputStream();

      byte[] header = { 4, 1 };
      out.write(header, 0, header.length);

      // OID length as two big-endian bytes; for example, 11 is written as 0x00 0x0B.
      out.write(oidDer.length >>> 8 & 0xFF);
      out.write(oidDer.length >>> 0 & 0xFF);

      out.write(oidDer, 0, oidDer.length);

      // Name length as four big-endian bytes; for example, 300 is written as 00 00 01 2C.
      out.write(nameBytes.length >>> 24 & 0xFF);
      out.write(nameBytes.length >>> 16 & 0xFF);
      out.write(nameBytes.length >>> 8 & 0xFF);
      out.write(nameBytes.length >>> 0 & 0xFF);

      out.write(nameBytes, 0, nameBytes.length);

      return out.toByteArray();
    } catch (Exception e) {
      // Any failure while building the output is reported as BAD_NAME carrying the exception text.
      I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[7], new String[] { e.toString() });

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
    // When nameType is set it decides the answer, and nameSpi is not consulted.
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

  public GSSNameSpi getMechName(Oid mech)
  {
    // Returns null when no name has been cached for mech.
    return (GSSNameSpi)this.mechNames.get(mech);
  }

  // Exported name layout: 2-byte header, 2-byte OID length, mechanism OID (DER),
  // 4-byte name length, mechanism-specific name bytes.
  private GSSNameSpi parseExportedName(byte[] exported)
    throws GSSException
  {
    // Each length check comes before the read it guards. For example, 04 01 00 0B, then 11 OID
    // bytes, then 00 00 00 05, then 5 name bytes, is 24 bytes long.
    int pos = 0;
    byte[] bytes = null;

    if (exported.length < 2) {
      I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[2], new Integer[] { new Integer(exported.length) });
    }

    if ((exported[0] != exportHeader[0]) || (exported[1] != exportHeader[1])) {
      // The message reports the found and expected header bytes in hex.
      String found = "0x" + Integer.toHexString(exported[0]) + " 0x" + Integer.toHexString(exported[1]) + "";

      String expected = "0x" + Integer.toHexString(exportHeader[0]) + " 0x" + Integer.toHexString(exportHeader[1]) + "";

      I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[1], new String[] { found, expected });
     }

    pos += 2;

    if (exported.length < pos + 2) {
      I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[2], new Integer[] { new Integer(exported.length) });
    }

    int oidLen = ((exported[pos] & 0xFF) << 8) + ((exported[(pos + 1)] & 0xFF) << 0);
    pos += 2;

    if (exported.length < pos + oidLen) {
      I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[2], new Integer[] { new Integer(exported.length) });
    }

    bytes = new byte[oidLen];
    System.arraycopy(exported, pos, bytes, 0, bytes.length);
    pos += oidLen;

    Oid mech = new Oid(bytes);

    if (mech == null) {
      I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[0]);
    }

    if (exported.length < pos + 4) {
      I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[2], new Integer[] { new Integer(exported.length) });
    }

    int nameLen = ((exported[pos] & 0xFF) << 24) + ((exported[(pos + 1)] & 0xFF) << 16) + ((exported[(pos + 2)] & 0xFF) << 8) + ((exported[(pos + 3)] & 0xFF) << 0);
    pos += 4;

    // A length with the top bit set reads as negative. Comparing against the remaining byte count
    // avoids the int overflow that pos + nameLen could hit.
    if (nameLen < 0 || exported.length - pos < nameLen) {
      I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[2], new Integer[] { new Integer(exported.length) });
    }

    bytes = new byte[nameLen];
    System.arraycopy(exported, pos, bytes, 0, bytes.length);

    // The name bytes are handed to the manager as an export-type name for the parsed mechanism.
    return importSpi(bytes, mech);
  }

  private GSSNameSpi importSpi(byte[] name, Oid mech)
    throws GSSException
  {
    return this.manager.createNameSpiFromBytes(name, GSSName.NT_EXPORT_NAME, mech);
  }

  private GSSNameSpi createSpi(String name, Oid nameType, Oid mech)
    throws GSSException
  {
    return this.manager.createNameSpiFromString(name, nameType, mech);
  }

  /**
   * Wraps an existing mechanism name without calling canonicalize; the type and string form are
   * taken from it.
   */
  GSSNameImpl(GSSManagerImpl manager, GSSNameSpi mechName)
  {
    this.manager = manager;

    Oid mech = mechName.getMechanism();
    this.mechNames.put(mech, mechName);
    this.nameSpi = mechName;

    this.nameType = mechName.getStringNameType();
    this.name = mechName.toString();
  }

  // XORs every character with a key cycling over five positions.
  private static String decodeString(char[] arrayOfChar) {
    // The do-while touches index 0 before testing the length, so the array must be non-empty. The
    // result is interned.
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
    // Strings of two or more characters are returned unchanged; only a one-character string is
    // altered before decodeString.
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
    // Message and name table indexed by the constants used above. Entries 4 and 5 are passed to
    // Charset.forName, and entries 10 and 11 to Oid.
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

    // Sets the shared charset at class load, before any constructor runs.
    charset = Charset.forName(strings[5]);

    try
    {
      NT_HOSTBASED_SERVICE_RFC2743 = new Oid(strings[10]);
    } catch (Exception localException1) {
      new Debug().out(Debug.OPTS_CAT_CREDENTIAL, decodeString(decodeChars("\0315\"2:z48*~9(2?*?z#6;z\010\021\035~hmcm~25$*s8;$;:z)2,(392~0;72~*#*2d~")) + localException1);
    }

    Oid localOid = null;
    // A parse failure is swallowed, leaving legacyHostBasedNameType null.
    try { localOid = new Oid(strings[11]); } catch (Exception localException2) {
    }
    legacyHostBasedNameType = localOid;
  }
}
