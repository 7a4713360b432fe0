/*
 * Kerberos exception that carries a numeric return code, a message, an optional KRBError and a
 * class name shown by toString. The message is either literal text or text looked up in a resource
 * bundle by key, optionally formatted with arguments; an error-code constructor derives it from
 * the code through errorMessage. The protected constructors delegate to a public one and then
 * replace the class name for subclasses. Equality and hashing consider only the return code and
 * the KRBError.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NResource;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.Krb5;

public class KrbException extends Exception {
  private static final long serialVersionUID = 2128533996461728859L;
  private int			returnCode;
  private String message;
  private KRBError krbError = null;
  /**
   * The field initializer sets the default before any constructor body runs. The protected
   * constructors overwrite it only with a non-null name.
   */
  private String className = strings[2];

  protected KrbException(String className, int code)
  {
    this(code);
    if (className != null)
      this.className = className;
  }

  protected KrbException(String className, String key, Object[] args)
  {
    this(key, args);
    if (className != null)
      this.className = className;
  }

  protected KrbException(String className, int code, String key, Object[] args)
  {
    this(code, key, args);
    if (className != null)
      this.className = className;
  }

  protected KrbException(String className, String text, boolean literal)
  {
    this(text, literal);
    if (className != null)
      this.className = className;
  }

  /**
   * A null key leaves `message` null. Non-null `args` select formatted lookup, and null `args`
   * select plain lookup. `returnCode` stays 0 here.
   */
  public KrbException(String key, Object[] args)
  {
    if (key != null) {
      PropertyResource resource = PropertyResource.getExceptionInstance();
      if (args != null)
        this.message = resource.getFormattedString(key, args);
      else
        this.message = resource.getString(key);
    }
  }

  /**
   * `message` can end up null when Krb5 has no message key for `code`.
   */
  public KrbException(int code)
  {
    this.returnCode = code;
    this.message = errorMessage(code);
  }

  public KrbException(int code, KRBError error)
  {
    this.returnCode = code;
    this.message = errorMessage(code);
    this.krbError = error;
  }

  /**
   * The message comes from `key` alone, and `code` is stored afterwards without influencing the
   * text.
   */
  public KrbException(int code, String key, Object[] args)
  {
    this(key, args);
    this.returnCode = code;
  }

  /**
   * When `literal` is false, `text` is treated as a key into the exception resource bundle rather
   * than shown as is.
   */
  public KrbException(int code, String text, boolean literal)
  {
    if (literal)
      this.message = text;
    else {
      this.message = PropertyResource.getExceptionInstance().getString(text);
    }
    this.returnCode = code;
  }

  public KrbException(String text, boolean literal)
  {
    if (literal)
      this.message = text;
    else
      this.message = PropertyResource.getExceptionInstance().getString(text);
  }

  /**
   * A null key or resource returns early, leaving `message` null and `returnCode` 0.
   */
  public KrbException(String key, Object[] args, I18NResource resource)
  {
    if ((key == null) || (resource == null))
    {
      return;
    }

    if (args != null)
      this.message = resource.getFormattedString(key, args);
    else
      this.message = resource.getString(key);
  }

  public KrbException(int code, String key, Object[] args, I18NResource resource)
  {
    this(key, args, resource);
    this.returnCode = code;
  }

  /**
   * The final message is the code's message, a space, then `detail`. When errorMessage returns
   * null, StringBuffer appends the text "null" in its place.
   */
  protected KrbException(String className, int code, String detail)
  {
    this(code);
    if (className != null) {
      this.className = className;
    }
    StringBuffer buffer = new StringBuffer();
    buffer.append(this.message);
    buffer.append(" ");
    buffer.append(detail);
    this.message = buffer.toString();
    this.returnCode = code;
  }

  public int returnCode()
  {
    return this.returnCode;
  }

  /**
   * Recomputed from the code on each call, so it can differ from getMessage when a key or literal
   * text supplied the message.
   */
  public String returnCodeMessage() {
    return errorMessage(this.returnCode);
  }

  /**
   * Returns null both when the code has no mapped key and when the lookup itself yields null.
   */
  public static String errorMessage(int code)
  {
    PropertyResource resource = PropertyResource.getExceptionInstance();
    String key = Krb5.getErrorMessageKey(code);
    if (key != null)
      return resource.getString(key);
    return null;
  }

  /**
   * Picks one of two general-resource format keys, depending on whether a message exists. Both
   * formats receive the class name and return code, and the first also receives the message.
   */
  public String toString()
  {
    PropertyResource resource = PropertyResource.getGeneralInstance();

    if (this.message != null) {
      return resource.getFormattedString(strings[0], new Object[] { this.className, new Integer(this.returnCode), this.message });
    }

    return resource.getFormattedString(strings[1], new Object[] { this.className, new Integer(this.returnCode) });
  }

  public String getMessage()
  {
    return this.message;
  }

  public KRBError getError() {
    return this.krbError;
  }

  /**
   * Mixes only `returnCode` and `krbError`, matching equals. Message and class name never affect
   * the hash.
   */
  public int hashCode() {
    int i = 17;
    i = 37 * i + this.returnCode;
    if (this.krbError != null)
      i = 37 * i + this.krbError.hashCode();
    return i;
  }

  /**
   * Two exceptions with equal codes and null KRBErrors compare equal even if their messages or
   * class names differ.
   */
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!(obj instanceof KrbException))
      return false;
    KrbException other = (KrbException)obj;
    if (this.returnCode != other.returnCode)
      return false;
    if (this.krbError == null)
      return other.krbError == null;
    return this.krbError.equals(other.krbError);
  }

  /**
   * Filled by the static initializer below before any instance exists. Entries 0 and 1 are
   * toString's format keys, and entry 2 is the default class name.
   */
  private static final String[] strings = new String[3];
  // Each entry is stored XOR-encoded with a repeating five-value key.
  static  {
    for (int i = 0; i < strings.length; i++) {
      String encoded = "";
      switch (i) { case 0:
        encoded = "A\177\177#|Ihm2mEc3 qFa"; break;
      case 1:
        encoded = "A\177\177#|Ihm2mEc3%kNh"; break;
      case 2:
        encoded = "a\177\177\003|Ihm2mEc";
      }

      char[] chars = encoded.toCharArray();
      for (int k = 0; k < chars.length; k++) {
        int mask;
        switch (k % 5) { case 0:
          mask = 42;
          break;
        case 1:
          mask = 13;
          break;
        case 2:
          mask = 29;
          break;
        case 3:
          mask = 70;
          break;
        default:
          mask = 4;
    	break;
        }
        chars[k] = (char)(chars[k] ^ mask);
      }
      strings[i] = new String(chars).intern();
    }
  }
}
