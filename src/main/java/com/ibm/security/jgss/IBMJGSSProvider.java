package com.ibm.security.jgss;

import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.Oid;

public final class IBMJGSSProvider extends Provider
{
  private static final String className;
  private static final String info;
  private static final String krb5FactoryClassName;
  private static final String spnegoFactoryClassName;
  private static final double version = 7.0D;
  private static final long serialVersionUID = 6437681802234928047L;
  private static final String[] strings;

  public IBMJGSSProvider()
  {
    super(strings[1], 7.0D, info);
    AccessController.doPrivileged(new ProviderSetupAction(this));
    new Debug().out(8, strings[0]);
  }

  static String getClassName() {
    return className;
  }

  static final String getKrb5FactoryClassName() {
    return krb5FactoryClassName;
  }

  static final Oid getKrb5MechType() {
    return GSSManagerImpl.MECH_TYPE_KRB5;
  }

  // XORs every character with a key cycling over five positions.
  private static String decodeString(String paramString) {
    char[] arrayOfChar = paramString.toCharArray();
    int i = 0;

    do {
      int j;
      switch (i % 5)
      {
      case 0:
        j = 45;
        break;
      case 1:
        j = 59;
        break;
      case 2:
        j = 19;
        break;
      case 3:
        j = 15;
        break;
      default:
        j = 70;
      }

      arrayOfChar[i] = (char)(arrayOfChar[i] ^ j);
      i++;
    } while (i < arrayOfChar.length);

    return new String(arrayOfChar).intern();
  }

  static
  {
    className = decodeString("");
    info = decodeString("");
    spnegoFactoryClassName = decodeString("");
    krb5FactoryClassName = decodeString("");

    String[] arrayOfString = new String[2];

    arrayOfString[0] = decodeString("");
    arrayOfString[1] = decodeString("");

    strings = arrayOfString;
  }
}
