/*
 * A JCA security provider. Its constructor registers the provider's name, version 7.0 and info
 * text, runs ProviderSetupAction on itself inside AccessController.doPrivileged, and then logs a
 * message. Package-level static accessors expose the Kerberos and SPNEGO factory class names and
 * the Kerberos mechanism OID, and every string is produced by decodeString in the static
 * initializer.
 */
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
    // The static initializer has already run, so strings[1] and info are set before this super
    // call.
    super(strings[1], version, info);
    // doPrivileged makes the setup action's permission checks stop at this code rather than extend
    // to its callers.
    AccessController.doPrivileged(new ProviderSetupAction(this));
    new Debug().out(Debug.OPTS_CAT_PROVIDER, strings[0]);
  }

  static String getClassName() {
    return className;
  }

  static final String getKrb5FactoryClassName() {
    return krb5FactoryClassName;
  }

  static final String getSpnegoFactoryClassName() {
    return spnegoFactoryClassName;
  }

  static final Oid getKrb5MechType() {
    // Delegates to the OID constant held by GSSManagerImpl.
    return GSSManagerImpl.MECH_TYPE_KRB5;
  }

  // XORs every character with a key cycling over five positions.
  private static String decodeString(String paramString) {
    // The do-while reads index 0 before testing the length, so the input must be non-empty. The
    // result is interned.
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
    // All four class-level strings are assigned before the message table, and all are final once
    // the class is loaded.
    className = decodeString("NT~!/OV=|#NNaf2T\025yh5^\025ZM\013g|@\\\026_Tef\"HI");
    info = decodeString("g|@\\f]I|y/I^a/nf^am#_T`/\020\030\033ra\"\015hCA\003jt3H\025~\026R_\017\015Vvl.LUz|+^\022");
    spnegoFactoryClassName = decodeString("NT~!/OV=|#NNaf2T\025yh5^\025~j%E\025`\177(H\\|!\025}uVH\011`^pg\000LXg`4T");
    krb5FactoryClassName = decodeString("NT~!/OV=|#NNaf2T\025yh5^\025~j%E\025x}$\030\025X}$\030vvl.kZp{)_B");

    String[] arrayOfString = new String[2];

    arrayOfString[0] = decodeString("g|@\\f]I|y/I^a/%_^r{#I");
    arrayOfString[1] = decodeString("dy^E\001~hC})[Rwj4");

    strings = arrayOfString;
  }
}
