/*
 * Implements a JAAS Kerberos login module that obtains a ticket-granting ticket, service keys or
 * both, depending on the credential mode chosen in the options. The framework calls initialize,
 * then login, then commit or abort, and later logout; fields filled during login (ticket,
 * serviceKeys, kerberosPrincipal, keyTab) are what commit hands to PrivilegedCommitAction. login
 * parses and checks the options, and that step may prompt through the callback handler for cache
 * and keytab choices. authenticate then tries a credential cache, a keytab or a password-based AS
 * exchange. Message text, option names and shared-state keys all come from the strings table built
 * in the static initializer.
 */
package com.ibm.security.auth.module;

import com.ibm.security.auth.callback.CcacheFileTextInputCallback;
import com.ibm.security.auth.callback.DefaultCcacheTextInputCallback;
import com.ibm.security.auth.callback.DefaultKeytabTextInputCallback;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.EncryptionTypes;
import com.ibm.security.krb5.internal.ktab.KeyTabEntry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.KeyTab;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.ietf.jgss.GSSCredential;

/**
 * Each instance holds the state of one login cycle; resetState returns it to defaults between
 * cycles, and the package-level static accessors near the end read its fields.
 */
public class Krb5LoginModule
  implements LoginModule
{
  /**
   * Keys under which login and authenticate read and publish the principal name, password, client
   * principal, service keys and ticket in sharedState; their values are set once in the static
   * initializer.
   */
  private static final String passwordKey;
  private static final String principalKey;
  private static final String clientPrincipalKey;
  private static final String serviceKeysKey;
  private static final String ticketKey;

  /**
   * Set of accepted option names; every value is null, so only containsKey matters, and
   * validateKnownKeys rejects any option key not found here.
   */
  private static HashMap<String, Object> knownOptions;

  private Subject subject;
  private CallbackHandler callbackHandler;
  /**
   * Replaced only when initialize receives a non-null map, so a null argument keeps whatever map
   * was stored before.
   */
  private Map<String, Object> sharedState;
  /**
   * Kept raw in initialize; most options are parsed only when login calls parseOptions.
   */
  private Map options;
  /**
   * Rebuilt on every parseOptions call, starting with no bits set; bits 1, 8 and 3 are set for the
   * forwardable, renewable and proxiable options and passed to each AS request.
   */
  private KDCOptions kdcOptions;
  /**
   * Filled from the first source that finds it null: the system property read in login, the
   * principal option, shared state, the keytab's first entry or the name prompt.
   */
  private String principalName = null;
  private PrincipalName principal;
  /**
   * Owned copy of the password; clearPassword zero-fills and drops it, and login calls
   * clearPassword on each of its exit paths shown here.
   */
  private char[] password = null;
  private String ccacheName;
  /**
   * Opened by validateOptions from ccacheName as a URL and read by acquireTgtFromCache.
   */
  private InputStream ccacheStream;
  private String keytabName;
  /**
   * Reused by the cache and keytab prompts; each of them writes only slot 0.
   */
  private Callback[] callbacks;
  private KerberosKey[] serviceKeys;
  /**
   * Set in acquireFromKeyTab when a keytab file or the default keytab is configured;
   * acquireWithServiceKeys falls back to it when no password is held.
   */
  private KeyTab keyTab = null;
  private KerberosTicket ticket;
  private KerberosPrincipal kerberosPrincipal;
  private Debug debug = new Debug();
  private boolean loginSucceeded = false;
  private boolean commitSucceeded = false;
  /**
   * Recomputed at the end of parseOptions by verifyCredentialSource; it is true only when no cache
   * or keytab source is set for the mode, and it gates every prompt and the password paths in
   * authenticate.
   */
  private boolean promptAllowed = true;
  private boolean useDefaultCcache = false;
  private boolean useDefaultKeytab = false;
  private boolean storeCredentials = false;
  private boolean forwardable = false;
  private boolean proxiable = false;
  private boolean renewable = false;
  /**
   * One of the three GSSCredential usage constants; parseOptions may change it, and authenticate
   * throws on any other value.
   */
  private int authMode = GSSCredential.INITIATE_ONLY;
  private boolean refreshConfig = false;
  private boolean renewTicket = false;

  /**
   * These four flags are set only to true by parseOptions; passwordFromState marks that the
   * current password was taken from shared state, which lets login retry once with a prompted
   * password.
   */
  boolean tryFirstPass;
  boolean useFirstPass;
  boolean showInfo;
  boolean passwordFromState;

  /**
   * Table of 164 constants filled in the static initializer, used for messages, option names,
   * resource keys and the values that boolean options are compared against.
   */
  private static final String[] strings;

  @Override
  public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options)
  {
    // Resetting first clears secrets and shared-state entries left by an earlier cycle when the
    // same instance is reused.
    resetState();
    this.subject = subject;
    this.callbackHandler = callbackHandler;

    if (sharedState != null) {
      this.sharedState = sharedState;
    }
    this.options = options;

    // These three flags compare only against strings[2], ignoring case; an absent option gives
    // null, and equalsIgnoreCase(null) is false, so each flag stays off.
    this.refreshConfig = strings[2].equalsIgnoreCase((String)options.get(strings[135]));

    this.renewTicket = strings[2].equalsIgnoreCase((String)options.get(strings[137]));

    this.storeCredentials = strings[2].equalsIgnoreCase((String)options.get(strings[136]));
  }

  @Override
  public boolean login()
    throws LoginException
  {
    // Read before parseOptions, and parseOptions sets the principal option only while
    // principalName is null, so this system property takes precedence over the option.
    String principalProperty = System.getProperty(strings[122]);

    if ((principalProperty != null) && (this.principalName == null)) {
      this.principalName = principalProperty;
    }

    // May prompt the user for cache or keytab choices and throws LoginException for unknown keys,
    // invalid values or conflicting settings, before any network work is done.
    parseOptions(this.options);

    if (this.refreshConfig)
      try {
        if (this.debug.on(5))
          this.debug.out(5, strings[123]);
        // Reloads the Kerberos configuration before authenticating; a KrbException is rethrown as
        // a LoginException carrying only its message.
        Config.refresh();
      }
      catch (KrbException localKrbException) {
        throw new LoginException(localKrbException.getMessage());
      }
    Object sharedPassword;
    if ((this.useFirstPass) || (this.tryFirstPass)) {
      // The principal name comes from shared state only when none was already set; a
      // RealmException while parsing it is ignored and leaves principal unset, so
      // promptForCredentials builds it later.
      if ((this.principalName == null) || ("".equals(this.principalName.trim()))) {
        this.principalName = ((String)this.sharedState.get(principalKey));
        if ((this.principalName != null) && (!"".equals(this.principalName.trim())))
        {
          try
          {
            this.principal = new PrincipalName(this.principalName); } catch (RealmException localRealmException) {
          }
        }
      }
      sharedPassword = this.sharedState.get(passwordKey);
      if (sharedPassword != null)
        if ((sharedPassword instanceof char[])) {
          this.password = ((char[])sharedPassword)
            .clone();
          this.passwordFromState = true; } else {
          if ((sharedPassword instanceof String)) {
            this.password = ((String)sharedPassword).toCharArray();
            this.passwordFromState = true;
          }
          else if (this.debug.on(5))
          {
            this.debug.out(5, strings[120]);
          }

        }
      else if (this.debug.on(5)) {
        this.debug.out(5, strings[129]);
      }

    }

    try
    {
      // The first attempt uses the shared password if one was found. When try-first-pass is on and
      // that password came from shared state, a LoginException is swallowed so that one retry with
      // prompting can follow; any other failure clears the password and propagates.
      this.loginSucceeded = authenticate();
    } catch (LoginException localLoginException) {
      if ((this.tryFirstPass) && (this.passwordFromState))
      {
        this.loginSucceeded = false;
      } else {
        clearPassword();
        throw localLoginException;
      }
    } catch (Exception localException1) {
      clearPassword();
      throw new LoginException(localException1.toString());
    }

    // Retry path: clearPassword leaves password null, so promptForCredentials sees askPassword as
    // true and asks the user. For example, a wrong shared password fails the first call, the user
    // is prompted, and only a failure of this second call is thrown.
    if ((!this.loginSucceeded) && (this.tryFirstPass) && (this.passwordFromState)) {
      clearPassword();
      if (this.debug.on(5))
        this.debug.out(5, strings[127]);
      try
      {
        this.loginSucceeded = authenticate();
      } catch (LoginException localLoginException1) {
        this.loginSucceeded = false;
        clearPassword();
        throw localLoginException1;
      }
    }

    // A false result from authenticate means no credentials were found without an error; the
    // module then reports that it should be ignored.
    if (!this.loginSucceeded) {
      clearPassword();
      return false;
    }

    if (this.debug.on(5)) {
      this.debug.out(5, strings[121]);
    }
    // After success with try-first-pass, the principal name and a clone of the password are
    // published only when the keys are absent, so values placed by an earlier module are never
    // overwritten; any error here is only logged.
    if (this.tryFirstPass) {
      try {
        if ((this.principalName != null) && (!this.sharedState.containsKey(principalKey)))
        {
          this.sharedState.put(principalKey, 
            this.principalName);
          if (this.debug.on(5))
            this.debug.out(5, strings[128] + this.principalName + strings[125]);

        }

        if ((this.password != null) && (!this.sharedState.containsKey(passwordKey)))
        {
          this.sharedState.put(passwordKey, this.password.clone());
          if (this.debug.on(5)) {
            this.debug.out(5, strings[124]);
          }
        }
      }
      catch (Exception localException2)
      {
        if (this.debug.on(5))
          this.debug.out(5, strings[126] + localException2);
      }
    }
    // The password is wiped on success too; any copy left in shared state is the clone stored
    // above.
    clearPassword();

    return this.loginSucceeded;
  }

  /**
   * Safe to call repeatedly: a null password returns at once, and after one call the field is
   * null.
   */
  private void clearPassword() {
    if (this.password == null)
      return;
    try {
      Arrays.fill(this.password, '\0');
      this.password = null;
    } catch (Exception localException) {
      if (this.debug.on(5))
        this.debug.out(5, strings[10]);
    }
  }

  /**
   * Chooses a credential source by authMode and then converts the result into a KerberosTicket and
   * KerberosKey array kept in fields for commit. It returns false when the sources yield nothing,
   * and throws LoginException when a source fails or the mode is unknown.
   */
  private boolean authenticate()
    throws LoginException
  {
    Credentials localCredentials = null;

    switch (this.authMode) {
    // Initiate only: a cached TGT is preferred, and a password AS exchange is tried only when
    // prompting is allowed, which verifyCredentialSource permits only when no cache is configured.
    case GSSCredential.INITIATE_ONLY:
      localCredentials = acquireTgtFromCache();
      if ((this.promptAllowed) && (localCredentials == null)) {
        localCredentials = acquireTgtWithPassword();
      }
      break;
    case GSSCredential.ACCEPT_ONLY:
      // acquireFromKeyTab returns null at once when prompting is allowed, so with no keytab
      // configured the service keys are derived from a prompted password instead.
      localCredentials = acquireFromKeyTab(this.authMode, this.promptAllowed);
      if ((this.promptAllowed) && (localCredentials == null)) {
        localCredentials = buildCredentialsFromPassword();
      }
      break;
    case GSSCredential.INITIATE_AND_ACCEPT:
      // Both directions need service credentials first; without them the method returns false
      // before any TGT is requested.
      Credentials serviceCreds = acquireFromKeyTab(this.authMode, this.promptAllowed);
      if ((this.promptAllowed) && (serviceCreds == null)) {
        serviceCreds = buildCredentialsFromPassword();
      }
      if (serviceCreds == null) {
        if (this.debug.on(5)) {
          String str1 = this.promptAllowed ? 
            strings[65] : strings[61];

          this.debug.out(5, str1 + strings[62]);
        }
        this.loginSucceeded = false;
        return false;
      }
      // A TGT is taken from a cache when one is configured; with no cache configured at all, it is
      // requested from the KDC using the password or the keytab held by this module.
      localCredentials = acquireTgtFromCache();
      if ((this.ccacheName == null) && (!this.useDefaultCcache) && (localCredentials == null))
      {
        localCredentials = acquireWithServiceKeys(serviceCreds);
      }
      if (localCredentials != null)
        try {
          // Attaching the service keys to the TGT credentials lets the conversion below read
          // ticket and keys from a single Credentials object.
          localCredentials.setServiceKeys(serviceCreds.
            getServiceKeys());
        } catch (Exception localException) {
          I18NException.throwLoginException(strings[66], 
            new String[] { localException.toString() });
        }
      break;
    default:
      I18NException.throwLoginException(strings[49], 
        new Integer[] { new Integer(this.authMode) });
    }

    // Accept only is exempt because its keytab path returns null credentials after checking that
    // keys exist, and it still counts as success.
    if ((localCredentials == null) && (this.authMode != GSSCredential.ACCEPT_ONLY)) {
      if (this.debug.on(5)) {
        this.debug.out(5, strings[63]);
      }
      return false;
    }
    try
    {
      if ((this.authMode == GSSCredential.INITIATE_ONLY) || (this.authMode == GSSCredential.INITIATE_AND_ACCEPT)) {
        // The ticket is built from the encoded credentials and the session key bytes and
        // encryption type, so later users of the ticket do not need the internal Credentials
        // object.
        this.kerberosPrincipal = new KerberosPrincipal(localCredentials.getClient().
          toString());
        this.ticket = new KerberosTicket(localCredentials.getEncoded(), this.kerberosPrincipal, new KerberosPrincipal(localCredentials.getServer().toString()), localCredentials.getSessionKey().getBytes(), localCredentials.getSessionKey().getEType(), localCredentials.getFlags(), localCredentials.getAuthTime(), localCredentials
          .getStartTime(), localCredentials.getEndTime(), localCredentials
          .getRenewTill(), localCredentials.getClientAddresses());
      }
      EncryptionKey[] keys;
      // Service keys are converted when accept-only keys came from a password (keyTab null) or in
      // the combined mode; with a keytab in accept-only mode no KerberosKey copies are made and
      // the KeyTab object stays in keyTab.
      if (((this.keyTab == null) && (this.authMode == GSSCredential.ACCEPT_ONLY)) || (this.authMode == GSSCredential.INITIATE_AND_ACCEPT))
      {
        keys = localCredentials.getServiceKeys();
        if (keys == null) {
          I18NException.throwFailedLoginException(strings[64]);
        }
        this.serviceKeys = new KerberosKey[keys.length];

        for (int i = 0; i < keys.length; i++) {
          Integer kvno = keys[i].getKeyVersionNumber();

          // A key with no version number gets version 0, because KerberosKey takes a primitive
          // int.
          this.serviceKeys[i] = new KerberosKey(this.kerberosPrincipal, keys[i]
            .getBytes(), keys[i]
            .getEType(), kvno == null ? 
            0 : kvno
            .intValue());
        }
      }

      // Publishing to shared state is opt-in through the option read in initialize; null ticket or
      // keys are skipped, and resetState removes these entries again.
      if (this.storeCredentials) {
        this.sharedState.put(clientPrincipalKey, 
          this.kerberosPrincipal);
        if (this.serviceKeys != null) {
          this.sharedState.put(serviceKeysKey, this.serviceKeys);
        }
        if (this.ticket != null) {
          this.sharedState.put(ticketKey, this.ticket);
        }
        if (this.kerberosPrincipal != null)
          this.sharedState.put(clientPrincipalKey, 
            this.kerberosPrincipal);
      }
    }
    catch (Exception localException1)
    {
      I18NException.throwFailedLoginException(strings[67], 
        new String[] { localException1.toString() });
    }

    if (this.tryFirstPass) {
      // With try-first-pass the stored name becomes the principal's full name, so the value login
      // publishes to shared state matches what was actually authenticated.
      this.principalName = this.kerberosPrincipal.getName();
    }

    return true;
  }

  /**
   * Asks, through a DefaultKeytabTextInputCallback whose prompt comes from the resource bundle,
   * whether to use the default keytab. Any handler failure or a null answer falls back to
   * strings[9], which parseKeytabOptions reads as a negative choice; a missing handler throws.
   */
  private String promptKeytab()
    throws LoginException, FailedLoginException
  {
    if (this.callbackHandler == null) {
      throw new LoginException(
        strings[43]);
    }

    String str1 = strings[9];

    TextInputCallback localTextInputCallback = null;
    try {
      str1 = 
        PropertyResource.getGeneralInstance()
        .getString(strings[50]);

      localTextInputCallback = new DefaultKeytabTextInputCallback(str1);

      if ((this.callbacks == null) || (this.callbacks.length == 0)) {
        this.callbacks = new Callback[1];
      }
      this.callbacks[0] = localTextInputCallback;

      this.callbackHandler.handle(this.callbacks);

      str1 = localTextInputCallback.getText();
      if (str1 == null)
        str1 = strings[9];
    }
    catch (Exception localException)
    {
      str1 = strings[9];
    }

    return str1;
  }

  /**
   * Asks for a keytab file name; unlike promptKeytab, a failure or no answer returns null, which
   * leaves keytabName unset.
   */
  private String promptKeytabQuietly()
    throws LoginException, FailedLoginException
  {
    if (this.callbackHandler == null) {
      throw new LoginException(
        strings[43]);
    }

    String str1 = null;

    TextInputCallback localTextInputCallback = null;
    try {
      String str2 = 
        PropertyResource.getGeneralInstance()
        .getString(strings[42]);

      localTextInputCallback = new DefaultKeytabTextInputCallback(str2);

      if ((this.callbacks == null) || (this.callbacks.length == 0)) {
        this.callbacks = new Callback[1];
      }
      this.callbacks[0] = localTextInputCallback;

      this.callbackHandler.handle(this.callbacks);

      str1 = localTextInputCallback.getText();
    }
    catch (Exception localException) {
    }

    return str1;
  }

  /**
   * Asks whether to use the default credential cache; errors and null answers give strings[9],
   * which parseCcacheOptions treats as a negative choice.
   */
  private String promptCcacheName()
    throws LoginException, FailedLoginException
  {
    if (this.callbackHandler == null) {
      throw new LoginException(strings[43]);
    }

    String str1 = strings[9];

    TextInputCallback localTextInputCallback = null;
    try {
      str1 = 
        PropertyResource.getGeneralInstance()
        .getString(strings[48]);

      localTextInputCallback = new DefaultCcacheTextInputCallback(str1);

      if ((this.callbacks == null) || (this.callbacks.length == 0)) {
        this.callbacks = new Callback[1];
      }
      this.callbacks[0] = localTextInputCallback;

      this.callbackHandler.handle(this.callbacks);

      str1 = localTextInputCallback.getText();
      if (str1 == null)
        str1 = strings[9];
    }
    catch (Exception localException) {
      str1 = strings[9];
    }

    return str1;
  }

  /**
   * Asks for a credential cache location; errors and no answer return null so that ccacheName
   * stays unset.
   */
  private String promptCcacheFile()
    throws LoginException, FailedLoginException
  {
    if (this.callbackHandler == null) {
      throw new LoginException(strings[43]);
    }

    String str = null;

    TextInputCallback localTextInputCallback = null;
    try {
      String str2 = PropertyResource.getGeneralInstance()
        .getString(strings[149]);

      localTextInputCallback = new CcacheFileTextInputCallback(str2);

      if ((this.callbacks == null) || (this.callbacks.length == 0)) {
        this.callbacks = new Callback[1];
      }
      this.callbacks[0] = localTextInputCallback;

      this.callbackHandler.handle(this.callbacks);

      str = localTextInputCallback.getText();
    }
    catch (Exception localException) {
    }

    return str;
  }

  @Override
  public boolean commit()
    throws LoginException
  {
    // Clearing here discards any partial state when this module's login did not succeed.
    if (!this.loginSucceeded) {
      resetState();
      return false;
    }

    this.debug.out(5, strings[11] + this.kerberosPrincipal);
    try
    {
      // PrivilegedCommitAction receives this module and runs with this code's own privileges; the
      // checked exception it raises is unwrapped so the LoginException text names the real cause.
      AccessController.doPrivileged(new PrivilegedCommitAction(this));
    }
    catch (PrivilegedActionException localPrivilegedActionException)
    {
      throw new LoginException(localPrivilegedActionException.getException().toString());
    }
    catch (Exception localException)
    {
      throw new LoginException(localException.toString());
    }
    // Set only after the action returns, so abort can tell whether the Subject was already
    // changed.
    this.commitSucceeded = true;
    return true;
  }

  @Override
  public boolean abort()
    throws LoginException
  {
    // After a successful commit, abort undoes it with the same steps as logout; otherwise only
    // local state is cleared. It returns true either way.
    if (this.commitSucceeded)
      logout();
    else
      resetState();
    return true;
  }

  @Override
  public boolean logout()
    throws LoginException
  {
    // A read-only Subject's sets cannot be changed, so only the module's own credentials are
    // destroyed.
    if (this.subject.isReadOnly()) {
      destroyCredentials();
    } else {
    // Removes the principal, then every private credential of type KerberosTicket, KerberosKey or
    // KeyTab in the Subject, not only those this module added. Iterator.remove keeps the loop
    // valid while the set shrinks.
    this.subject.getPrincipals().remove(this.kerberosPrincipal);

    Iterator localIterator = this.subject.getPrivateCredentials().iterator();
    while (localIterator.hasNext()) {
      Object cred = localIterator.next();
      if (((cred instanceof KerberosTicket)) || ((cred instanceof KerberosKey)) || ((cred instanceof KeyTab)))
      {
        if ((cred instanceof KerberosKey))
          this.debug.out(5, 
            strings[44] + ((KerberosKey)cred).getPrincipal() + strings[45]);
        else if ((cred instanceof KerberosTicket)) {
          this.debug.out(5, strings[46]);
        }
        else {
          this.debug.out(5, strings[47]);
        }
        localIterator.remove();
      }
    }
    }
    // Both branches end here, clearing fields and both success flags so the instance can run
    // another cycle.
    destroyCredentials();
    resetState();
    this.loginSucceeded = false;
    this.commitSucceeded = false;
    return true;
  }

  /**
   * Order matters: debug is set first so later steps log; the mode is read before cache and keytab
   * parsing because those prompt only for matching modes; validateOptions checks the combination
   * once everything is read; promptAllowed is derived last from the resolved sources.
   */
  private void parseOptions(Map paramMap)
    throws LoginException
  {
    // Unknown keys are rejected before any value is read, so a misspelt option fails the login
    // instead of being silently ignored.
    validateKnownKeys(paramMap);

    String debugOption = (String)paramMap.get(strings[88]);
    if (debugOption != null) {
      BitSet categories;
      // Boolean options follow one pattern: strings[2] or strings[7] turn the option on,
      // strings[9] or strings[5] leave it off, and any other text throws. Here the on value
      // enables every debug category and the off value enables none.
      if ((debugOption.equalsIgnoreCase(strings[2])) || 
        (debugOption.equalsIgnoreCase(strings[7])))
      {
        categories = new BitSet();
        categories.set(Debug.OPTS_ALL);
        this.debug = new Debug(categories);
      }
      else if ((debugOption.equalsIgnoreCase(strings[9])) || 
        (debugOption.equalsIgnoreCase(strings[5])))
      {
        categories = new BitSet();
        categories.set(Debug.OPTS_OFF);
        this.debug = new Debug(categories);
      } else {
        I18NException.throwLoginException(strings[85], 
          new String[] { debugOption });
      }
      if (this.debug.on(5)) {
        this.debug.out(5, strings[90] + debugOption);
      }
    }
    String principalOption = (String)paramMap.get(strings[99]);
    // Applied only while no principal name is set, so the system property read in login wins over
    // this option.
    if ((principalOption != null) && (this.principalName == null)) {
      this.principalName = principalOption;
      if (this.debug.on(5)) {
        this.debug.out(5, strings[93] + this.principalName);
      }
    }

    String credsType = (String)paramMap.get(strings[94]);
    // Maps the credential-type option onto a GSSCredential usage constant; strings[110] and
    // strings[96] both select the combined mode, and an unrecognized value throws. When the option
    // is absent the current mode is kept and logged with the strings[112] suffix.
    if (credsType != null) {
      if (credsType.equalsIgnoreCase(strings[89])) {
        this.authMode = GSSCredential.ACCEPT_ONLY;
      } else if (credsType.equalsIgnoreCase(strings[100])) {
        this.authMode = GSSCredential.INITIATE_ONLY;
      } else if ((credsType.equalsIgnoreCase(strings[110])) || 
        (credsType.equalsIgnoreCase(strings[96])))
      {
        this.authMode = GSSCredential.INITIATE_AND_ACCEPT;
      } else
        I18NException.throwLoginException(strings[86], 
          new String[] { credsType });
      if (this.debug.on(5)) {
        this.debug.out(5, strings[80] + 
          getModeName(this.authMode));
      }
    }
    else if (this.debug.on(5)) {
      this.debug.out(5, strings[80] + 
        getModeName(this.authMode) + strings[112]);
    }

    parseCcacheOptions(paramMap);

    parseKeytabOptions(paramMap);

    // A new KDCOptions object per parse, so flags from an earlier cycle do not carry over.
    this.kdcOptions = new KDCOptions();
    String forwardableOption = (String)paramMap.get(strings[97]);
    if (forwardableOption != null) {
      if ((forwardableOption.equalsIgnoreCase(strings[2])) || 
        (forwardableOption.equalsIgnoreCase(strings[7])))
      {
        this.forwardable = true;
        // Each accepted flag sets one KDCOptions bit and its boolean field; validateOptions later
        // rejects these flags when a cache is used or the mode is accept only.
        this.kdcOptions.set(1, true);
        if (this.debug.on(5))
          this.debug.out(5, strings[101] + this.forwardable);

      }
      else if ((forwardableOption.equalsIgnoreCase(strings[9])) || 
        (forwardableOption.equalsIgnoreCase(strings[5])))
      {
        if (this.debug.on(5))
          this.debug.out(5, strings[87]);
      } else {
        I18NException.throwLoginException(strings[92], 
          new String[] { forwardableOption });
      }

    }
    else if (this.debug.on(5)) {
      this.debug.out(5, strings[101] + 
        this.forwardable + strings[112]);
    }

    String renewableOption = (String)paramMap.get(strings[98]);
    if (renewableOption != null) {
      if ((renewableOption.equalsIgnoreCase(strings[2])) || 
        (renewableOption.equalsIgnoreCase(strings[7])))
      {
        this.renewable = true;
        this.kdcOptions.set(8, true);
        if (this.debug.on(5))
          this.debug.out(5, strings[109] + this.renewable);

      }
      else if ((renewableOption.equalsIgnoreCase(strings[9])) || 
        (renewableOption.equalsIgnoreCase(strings[5])))
      {
        if (this.debug.on(5))
          this.debug.out(5, strings[103]);
      } else {
        I18NException.throwLoginException(strings[92], 
          new String[] { renewableOption });
      }

    }
    else if (this.debug.on(5)) {
      this.debug.out(5, strings[109] + 
        this.renewable + strings[112]);
    }

    String proxiableOption = (String)paramMap.get(strings[84]);
    if (proxiableOption != null) {
      if ((proxiableOption.equalsIgnoreCase(strings[2])) || 
        (proxiableOption.equalsIgnoreCase(strings[7])))
      {
        this.proxiable = true;
        this.kdcOptions.set(3, true);
        if (this.debug.on(5))
          this.debug.out(5, strings[91] + this.proxiable);

      }
      else if ((proxiableOption.equalsIgnoreCase(strings[9])) || 
        (proxiableOption.equalsIgnoreCase(strings[5])))
      {
        if (this.debug.on(5))
          this.debug.out(5, strings[82]);
      } else {
        I18NException.throwLoginException(strings[78], 
          new String[] { proxiableOption });
      }

    }
    else if (this.debug.on(5)) {
      this.debug.out(5, strings[91] + 
        this.proxiable + strings[112]);
    }

    // try-first-pass and use-first-pass change how login gets the password; use-first-pass cannot
    // be combined with any cache or keytab setting, which validateOptions enforces.
    String tryFirstPassOption = (String)paramMap.get(strings[108]);
    if (tryFirstPassOption != null) {
      if ((tryFirstPassOption.equalsIgnoreCase(strings[2])) || 
        (tryFirstPassOption.equalsIgnoreCase(strings[7])))
      {
        this.tryFirstPass = true;
        if (this.debug.on(5))
          this.debug.out(5, strings[111] + this.tryFirstPass);

      }
      else if ((tryFirstPassOption.equalsIgnoreCase(strings[9])) || 
        (tryFirstPassOption.equalsIgnoreCase(strings[5])))
      {
        if (this.debug.on(5))
          this.debug.out(5, strings[83]);
      } else {
        I18NException.throwLoginException(strings[105], 
          new String[] { tryFirstPassOption });
      }

    }
    else
    {
      this.debug.out(5, strings[111] + this.tryFirstPass + strings[112]);
    }

    String useFirstPassOption = (String)paramMap.get(strings[77]);
    if (useFirstPassOption != null) {
      if ((useFirstPassOption.equalsIgnoreCase(strings[2])) || 
        (useFirstPassOption.equalsIgnoreCase(strings[7])))
      {
        this.useFirstPass = true;
        this.debug.out(5, strings[95] + this.useFirstPass);
      }
      else if ((useFirstPassOption.equalsIgnoreCase(strings[9])) || 
        (useFirstPassOption.equalsIgnoreCase(strings[5]))) {
        this.debug.out(5, strings[107]);
      } else {
        I18NException.throwLoginException(strings[113], 
          new String[] { useFirstPassOption });
      }

    }
    else
    {
      this.debug.out(5, strings[95] + 
        this.useFirstPass + strings[112]);
    }

    // The banner flag makes promptForCredentials show an information message before asking for a
    // name or password.
    String bannerOption = (String)paramMap.get(strings[81]);
    if (bannerOption != null) {
      if ((bannerOption.equalsIgnoreCase(strings[2])) || 
        (bannerOption.equalsIgnoreCase(strings[7])))
      {
        this.showInfo = true;
        this.debug.out(5, strings[102] + this.showInfo);
      }
      else if ((bannerOption.equalsIgnoreCase(strings[9])) || 
        (bannerOption.equalsIgnoreCase(strings[5]))) {
        this.debug.out(5, strings[106]);
      } else {
        I18NException.throwLoginException(strings[79], 
          new String[] { bannerOption });
      }

    }
    else
    {
      this.debug.out(5, strings[102] + 
        this.showInfo + strings[112]);
    }

    validateOptions();
    // Worked case: accept only with a keytab file name set gives promptAllowed false, so
    // authenticate reads the keytab and never prompts.
    this.promptAllowed = verifyCredentialSource();
    this.debug.out(5, strings[104] + 
      (this.promptAllowed ? strings[7] : strings[5]));
  }

  /**
   * Resolves whether to use the default credential cache and which cache location to use,
   * prompting only in modes that initiate; the result goes into useDefaultCcache and ccacheName.
   */
  private void parseCcacheOptions(Map paramMap)
    throws LoginException
  {
    String defaultCcacheOption = (String)paramMap.get(strings[36]);

    // A prompt happens only when the option is missing or blank and the mode initiates. A failed
    // prompt gives strings[9], so the value then parses as a negative choice rather than throwing.
    if (((defaultCcacheOption == null) || ("".equals(defaultCcacheOption.trim()))) && (
      (this.authMode == GSSCredential.INITIATE_ONLY) || 
      (this.authMode == GSSCredential.INITIATE_AND_ACCEPT))) {
      String answer = strings[9];
      try {
        answer = promptCcacheName();
      } catch (Throwable localThrowable1) {
        answer = strings[9];
      }
      if (answer != null) {
        defaultCcacheOption = answer;
      }
    }

    // Blank or missing means no default cache; any other value must match one of the four
    // constants or the login fails.
    if ((defaultCcacheOption == null) || ("".equals(defaultCcacheOption.trim()))) {
      this.useDefaultCcache = false;
      if (this.debug.on(5))
        this.debug.out(5, strings[39]);
    }
    else {
      if ((defaultCcacheOption.equalsIgnoreCase(strings[2])) || 
        (defaultCcacheOption.equalsIgnoreCase(strings[7]))) {
        this.useDefaultCcache = true;
      }
      else if ((defaultCcacheOption.equalsIgnoreCase(strings[9])) || 
        (defaultCcacheOption.equalsIgnoreCase(strings[5])))
      {
        this.useDefaultCcache = false;
      } else {
        I18NException.throwLoginException(strings[38], 
          new String[] { defaultCcacheOption });
      }

      if (this.debug.on(5)) {
        this.debug.out(5, strings[41] + this.useDefaultCcache);
      }
    }

    String ccacheOption = (String)paramMap.get(strings[40]);

    // The location prompt is skipped once the default cache is chosen. Example: option absent,
    // initiate only, handler gives no text; promptCcacheName returns strings[9], useDefaultCcache
    // is false, promptCcacheFile returns null and ccacheName stays null, so promptAllowed becomes
    // true.
    if ((!this.useDefaultCcache) && ((ccacheOption == null) || 
      ("".equals(ccacheOption.trim()))) && (
      (this.authMode == GSSCredential.INITIATE_ONLY) || 
      (this.authMode == GSSCredential.INITIATE_AND_ACCEPT))) {
      String answer = null;
      try {
        answer = promptCcacheFile();
      } catch (Throwable localThrowable2) {
        answer = null;
      }
      if (answer != null) {
        ccacheOption = answer;
      }
    }
    // A blank value is stored as null, so later checks only need a null test.
    this.ccacheName = 
      ((ccacheOption != null) && (!"".equals(ccacheOption.trim())) ? ccacheOption : null);

    if (this.debug.on(5))
      this.debug.out(5, strings[37] + this.ccacheName);
  }

  /**
   * Mirrors parseCcacheOptions for keytabs, prompting only in modes that accept: first whether to
   * use the default keytab, then a file name.
   */
  private void parseKeytabOptions(Map paramMap)
    throws LoginException
  {
    String defaultKeytabOption = (String)paramMap.get(strings[1]);

    if (((defaultKeytabOption == null) || ("".equals(defaultKeytabOption.trim()))) && (
      (this.authMode == GSSCredential.ACCEPT_ONLY) || 
      (this.authMode == GSSCredential.INITIATE_AND_ACCEPT))) {
      String answer = strings[9];
      try {
        answer = promptKeytab();
      } catch (Throwable localThrowable1) {
        answer = strings[9];
      }
      // Taken unconditionally, because promptKeytab maps every failure to strings[9] instead of
      // null.
      defaultKeytabOption = answer;
    }

    if ((defaultKeytabOption == null) || ("".equals(defaultKeytabOption.trim()))) {
      this.useDefaultKeytab = false;
      if (this.debug.on(5))
        this.debug.out(5, strings[0]);
    }
    else {
      if ((defaultKeytabOption.equalsIgnoreCase(strings[2])) || 
        (defaultKeytabOption.equalsIgnoreCase(strings[7]))) {
        this.useDefaultKeytab = true;
      }
      else if ((defaultKeytabOption.equalsIgnoreCase(strings[9])) || 
        (defaultKeytabOption.equalsIgnoreCase(strings[5])))
      {
        this.useDefaultKeytab = false;
      } else {
        I18NException.throwLoginException(strings[8], 
          new String[] { defaultKeytabOption });
      }

      if (this.debug.on(5)) {
        this.debug.out(5, strings[6] + this.useDefaultKeytab);
      }
    }

    String keytabOption = (String)paramMap.get(strings[3]);
    if (keytabOption != null) {
      // The path is normalized before the blank check, so the stored keytabName is the normalized
      // form.
      keytabOption = com.ibm.security.krb5.internal.ktab.KeyTab.normalize(keytabOption);
    }

    // The file name prompt runs only when neither the default keytab nor a file is set; any
    // throwable from it is ignored and leaves the option empty.
    if ((!this.useDefaultKeytab) && ((keytabOption == null) || 
      ("".equals(keytabOption.trim()))) && (
      (this.authMode == GSSCredential.ACCEPT_ONLY) || 
      (this.authMode == GSSCredential.INITIATE_AND_ACCEPT)))
      try {
        keytabOption = promptKeytabQuietly();
      }
      catch (Throwable localThrowable2) {
      }
    this.keytabName = 
      ((keytabOption != null) && (!"".equals(keytabOption.trim())) ? keytabOption : null);

    if (this.debug.on(5))
      this.debug.out(5, strings[4] + this.keytabName);
  }

  /**
   * Rejects the option map when any key is not listed in knownOptions; a key that cannot be cast
   * to String is reported through its ClassCastException text.
   */
  private void validateKnownKeys(Map paramMap)
    throws LoginException
  {
    Set keys = paramMap.keySet();
    if (keys == null) {
      return;
    }

    String key = null;

    Iterator localIterator = keys.iterator();
    while (localIterator.hasNext()) {
      try {
        key = (String)localIterator.next();
      } catch (Exception localException) {
        I18NException.throwLoginException(strings[133], 
          new String[] { localException.toString() });
      }
      if (!knownOptions.containsKey(key))
        I18NException.throwLoginException(strings[134], 
          new String[] { key });
    }
  }

  /**
   * Destroys secrets and returns every per-cycle field to its default; shared-state entries this
   * module may have published are removed too, so a later module does not see stale credentials.
   */
  private void resetState()
  {
    clearPassword();

    if (this.serviceKeys != null) {
      // A failing destroy stops the loop but is ignored; the array is dropped anyway so reset
      // always finishes.
      try {
        for (int i = 0; i < this.serviceKeys.length; i++) {
          this.serviceKeys[i].destroy();
          this.serviceKeys[i] = null;
        }
      }
      catch (Exception localException)
      {
      }
      this.serviceKeys = null;
      if ((this.sharedState != null) && 
        (this.sharedState.containsKey(serviceKeysKey))) {
        this.sharedState.remove(serviceKeysKey);
      }
    }

    if (this.ticket != null) {
      // Destroy failures are ignored for the same reason: reset must not fail.
      try {
        this.ticket.destroy();
      } catch (Exception localException1) {
      }
      this.ticket = null;
      if ((this.sharedState != null) && 
        (this.sharedState.containsKey(ticketKey))) {
        this.sharedState.remove(ticketKey);
      }
    }

    if ((this.sharedState != null) && 
      (this.sharedState.containsKey(clientPrincipalKey))) {
      this.sharedState.remove(clientPrincipalKey);
    }
    if (this.callbacks != null) {
      Arrays.fill(this.callbacks, null);
      this.callbacks = null;
    }
    this.authMode = GSSCredential.INITIATE_ONLY;
    this.kerberosPrincipal = null;
    this.principalName = null;
    this.kdcOptions = null;
    this.ccacheName = null;
    this.keytabName = null;
    this.useDefaultCcache = false;
    this.useDefaultKeytab = false;
    this.promptAllowed = true;
    this.ccacheStream = null;
  }

  /**
   * Returns true, meaning prompting is allowed, only when the source for the mode is absent: a
   * cache for initiate only, a keytab for the other two modes. An unknown mode throws.
   */
  private boolean verifyCredentialSource()
    throws LoginException
  {
    switch (this.authMode) {
    case GSSCredential.INITIATE_ONLY:
      return (this.ccacheName == null) && (!this.useDefaultCcache);
    case GSSCredential.ACCEPT_ONLY:
      return (this.keytabName == null) && (!this.useDefaultKeytab);
    case GSSCredential.INITIATE_AND_ACCEPT:
      return (this.keytabName == null) && (!this.useDefaultKeytab);
    }
    I18NException.throwLoginException(strings[49], 
      new Integer[] { new Integer(this.authMode) });

    return false;
  }

  /**
   * Enforces the allowed combinations: not both a cache and a keytab outside the combined mode, no
   * keytab for initiate only, no cache for accept only, not both a named and a default cache or
   * keytab, renewal needs a cache, ticket flags need a fresh AS request, and use-first-pass
   * excludes all stored sources.
   */
  private void validateOptions() throws LoginException
  {
    if (this.authMode != GSSCredential.INITIATE_AND_ACCEPT)
    {
      if (((this.ccacheName != null) || (this.useDefaultCcache)) && (
        (this.keytabName != null) || (this.useDefaultKeytab))) {
        I18NException.throwLoginException(strings[138]);
      }if (this.authMode == GSSCredential.INITIATE_ONLY) {
        if ((this.keytabName != null) || (this.useDefaultKeytab))
          I18NException.throwLoginException(strings[141]);
      }
      else if (this.authMode == GSSCredential.ACCEPT_ONLY) {
        if ((this.ccacheName != null) || (this.useDefaultCcache))
          I18NException.throwLoginException(strings[145]);
      }
    }
    if ((this.ccacheName != null) && (this.useDefaultCcache)) {
      I18NException.throwLoginException(strings[147]);
    }
    // Ticket renewal works only on a cached ticket, so renewTicket without any cache source is
    // rejected here instead of being silently ignored later.
    if ((this.ccacheName == null) && (this.renewTicket) && 
      (!this.useDefaultCcache)) {
      I18NException.throwLoginException(strings[142]);
    }
    if ((this.keytabName != null) && (this.useDefaultKeytab)) {
      I18NException.throwLoginException(strings[144]);
    }
    if ((this.forwardable) || (this.proxiable) || (this.renewable)) {
      if ((this.ccacheName != null) || (this.useDefaultCcache)) {
        I18NException.throwLoginException(strings[143]);
      }
      // Forwardable, proxiable and renewable only affect a TGT request, which accept only never
      // makes.
      if (this.authMode == GSSCredential.ACCEPT_ONLY) {
        I18NException.throwLoginException(strings[148], 
          new String[] { getModeDescription(this.authMode) });
      }
    }

    if ((this.useFirstPass) && ((this.ccacheName != null) || (
      (this.keytabName != null) || (this.useDefaultCcache) || 
      (this.useDefaultKeytab))))
    {
      I18NException.throwLoginException(strings[146]);
    }if (this.ccacheName != null) {
      try {
        // The cache name must be a URL with a protocol, since java.net.URL rejects a bare path;
        // opening it here makes a bad location fail during option checks, before any Kerberos
        // request.
        this.ccacheStream = new URL(this.ccacheName).
          openStream();
      } catch (MalformedURLException localMalformedURLException) {
        I18NException.throwLoginException(strings[139], new String[] { this.ccacheName, localMalformedURLException
          .toString() });
      }
      catch (IOException localIOException)
      {
        I18NException.throwLoginException(strings[140], 
          new String[] { this.ccacheName, 
          localIOException.toString() });
      }
    }
  }

  /**
   * Gets a TGT from the KDC with the user's password: it prompts if needed, builds the
   * ticket-granting service name from strings[69] and the principal's realm, and runs an AS
   * exchange with the parsed KDC options. Every failure becomes a FailedLoginException built from
   * strings[21].
   */
  private Credentials acquireTgtWithPassword()
    throws LoginException, FailedLoginException
  {
    promptForCredentials();

    Credentials localCredentials = null;

    try {
      this.debug.out(5, strings[73] + this.principal);

      String realm = this.principal.getRealmString();

      // Without a realm the TGS name cannot be formed, so the request is refused before contacting
      // any KDC.
      if (realm == null) {
        throw new LoginException(strings[71] + this.principal);
      }

      PrincipalName tgsName = new PrincipalName(strings[69] + realm);
      tgsName.setRealm(realm);

      // An empty or missing password can occur when the prompt returned nothing; it is reported as
      // a failed login.
      if ((this.password == null) || (this.password.length == 0)) {
        I18NException.throwFailedLoginException(strings[68]);
      }

      this.debug.out(5, strings[70] + this.principal);

      KrbAsReqBuilder localKrbAsReqBuilder = new KrbAsReqBuilder(this.principal, this.password);

      localKrbAsReqBuilder.setOptions(this.kdcOptions);
      localKrbAsReqBuilder.setTarget(tgsName);
      localCredentials = localKrbAsReqBuilder.action().getCreds();
      // The builder is destroyed right after use to release the key material it derived from the
      // password.
      localKrbAsReqBuilder.destroy();
    }
    catch (KrbException localKrbException) {
      if (this.debug.on(5)) {
        localKrbException.printStackTrace();
      }
      I18NException.throwFailedLoginException(strings[21], 
        new String[] { localKrbException.toString() });
    }
    catch (Exception localException)
    {
      if (this.debug.on(5)) {
        localException.printStackTrace();
      }
      I18NException.throwFailedLoginException(strings[21], 
        new String[] { localException.toString() });
    }

    this.debug.out(5, strings[72]);

    return localCredentials;
  }

  /**
   * Requests a TGT for the combined mode when no cache is configured. The realm comes from the
   * service credentials' client, and the AS request uses the held password when there is one, else
   * the keytab. A FailedLoginException passes through unchanged, other errors are wrapped with
   * strings[21], and sneakyThrow rethrows anything that escapes without wrapping it.
   */
  private Credentials acquireWithServiceKeys(Credentials serviceCreds)
    throws LoginException, FailedLoginException
  {
    try {
      KrbAsReqBuilder localKrbAsReqBuilder = null;
      Credentials localCredentials = null;
      try {
        PrincipalName client = serviceCreds.getClient();

        String realm = client.getRealmString();
        if (realm == null) {
          I18NException.throwFailedLoginException(strings[119], new String[] { client
            .toString() });
        }

        PrincipalName tgsName = new PrincipalName(strings[69] + realm);

        tgsName.setRealm(realm);
        this.debug.out(5, strings[73] + client);

        EncryptionKey[] keys = null;
        Throwable localThrowable = null;
        keys = serviceCreds.getServiceKeys();
        // Service credentials without keys cannot back the request, so this fails before
        // contacting the KDC.
        if ((keys == null) || (keys.length == 0))
        {
          I18NException.throwFailedLoginException(strings[118]);
        }

        Vector localVector = new Vector(keys.length);
        for (int i = 0; i < keys.length; i++) {
          Integer localInteger = new Integer(keys[i].getEType());

          if (localVector.indexOf(localInteger) == -1) {
            localVector.add(localInteger);
          }
        }
        Integer[] arrayOfInteger = (Integer[])localVector.toArray(new Integer[0]);

        int[] arrayOfInt = new int[arrayOfInteger.length];
        for (int j = 0; j < arrayOfInt.length; j++) {
          arrayOfInt[j] = arrayOfInteger[j].intValue();
        }

        if (null != this.password)
          localKrbAsReqBuilder = new KrbAsReqBuilder(this.principal, this.password);
        else {
          localKrbAsReqBuilder = new KrbAsReqBuilder(this.principal, this.keyTab);
        }

        localKrbAsReqBuilder.setOptions(this.kdcOptions);
        localKrbAsReqBuilder.setTarget(tgsName);
        Credentials tgt = localKrbAsReqBuilder.action().getCreds();
        localKrbAsReqBuilder.destroy();

        if (tgt == null) {
          if (localThrowable != null)
            throw localThrowable;
          I18NException.throwFailedLoginException(strings[21]);
        }

        this.debug.out(5, strings[72]);
        localCredentials = tgt;
      }
      catch (FailedLoginException localFailedLoginException)
      {
        throw localFailedLoginException;
      } catch (KrbException localKrbException) {
        I18NException.throwFailedLoginException(strings[21], 
          new String[] { localKrbException.toString() });
      }
      catch (Exception localException)
      {
        I18NException.throwFailedLoginException(strings[21], 
          new String[] { localException.toString() });
      }return localCredentials;
    } catch (Throwable localThrowable1) {
      throw sneakyThrow(localThrowable1);
    }
  }

  /**
   * Reads a TGT from a credential cache: the default cache when useDefaultCcache is set, else the
   * stream opened from ccacheName, with the native default credentials as a fallback. An expired
   * ticket is renewed or dropped. It returns null when nothing usable is found; Kerberos errors
   * become FailedLoginException.
   */
  private Credentials acquireTgtFromCache()
    throws FailedLoginException, LoginException
  {
    this.debug.out(5, strings[160] + this.principalName);

    // Prompting is off whenever a cache is configured, so this call normally does nothing on the
    // cache path; with no cache it may ask for a name and password ahead of the password fallback.
    promptForCredentials();
    try
    {
      PrincipalName client = null;
      // A blank or missing name leaves client null, which accepts any principal found in the
      // cache.
      if ((this.principalName != null) && (!"".equals(this.principalName.trim()))) {
        client = new PrincipalName(this.principalName);
      }
      Credentials creds = null;

      if ((this.useDefaultCcache) || (this.ccacheName != null)) {
        if (this.useDefaultCcache)
        {
          // The default cache location is looked up as a system property first and then as an
          // environment variable of the same name. Only a value whose first five characters match
          // strings[156] (ignoring case) has that prefix stripped into a path; otherwise the path
          // stays null.
          String ccacheEnv = System.getProperty(strings[159]);
          if (ccacheEnv == null) {
            ccacheEnv = System.getenv(strings[159]);
          }
          String ccachePath = null;
          if ((ccacheEnv != null) && (ccacheEnv.length() >= 5) && 
            (ccacheEnv.substring(0, 5).equalsIgnoreCase(strings[156])))
          {
            ccachePath = ccacheEnv.substring(strings[156].length());
            this.debug.out(5, strings[152] + ccachePath + strings[161]);
          }

          creds = Credentials.acquireTGTFromCache(client, ccachePath);
        }
        else if (this.ccacheName != null)
          try {
            // Read failures are only logged and leave creds null, so the native fallback below
            // still runs.
            creds = Credentials.acquireTGTFromCache(client, this.ccacheStream);
          } catch (IOException localIOException) {
            this.debug.out(5, 
              strings[150] + this.ccacheStream.toString());
          }
          catch (Exception localException) {
            this.debug.out(5, 
              strings[150] + this.ccacheStream.toString());
          }
        // The native default credentials are used only when they belong to the requested client; a
        // mismatch is logged and discarded.
        if (creds == null) {
          this.debug.out(5, strings[158]);

          creds = Credentials.getDefaultNativeCreds();
          if (creds != null)
          {
            PrincipalName cachedClient = creds.getClient();

            if ((client != null) && 
              (!cachedClient.equals(client))) {
              creds = null;
              this.debug.out(5, 
                strings[154] + cachedClient + 
                strings[153] + client + 
                strings[155]);
            }
          }
        }
      }

      // Worked case: endTime one minute in the past makes isNotExpired false; with renewTicket set
      // the ticket is renewed, else creds becomes null and the caller may fall back to a password.
      if ((creds != null) && (!isNotExpired(creds)))
      {
        if (this.renewTicket)
          creds = renewCredentials(creds);
        else {
          creds = null;
          if (this.debug.on(5))
            this.debug.out(5, strings[163]);
        }
      }
      if (this.debug.on(5)) {
        if (creds != null)
          this.debug.out(5, strings[157]);
        else
        
          if (this.principalName != null)
            this.debug.out(5, strings[151] + 
              this.principalName);
          else {
            this.debug.out(5, strings[162]);
          }
      }

      return creds;
    } catch (KrbException localKrbException) {
      I18NException.throwFailedLoginException(strings[21], 
        new String[] { localKrbException.toString() });
    }
    catch (Exception localException)
    {
      I18NException.throwFailedLoginException(strings[21], 
        new String[] { localException.toString() });
    }
    return null;
  }

  /**
   * Loads keys for the principal from a keytab and, in modes that initiate, wraps them as service
   * Credentials. It returns null at once when prompting is allowed, because then no keytab is
   * configured for the mode. In accept only it only checks that keys exist and returns null
   * credentials, which authenticate accepts for that mode.
   */
  private Credentials acquireFromKeyTab(int mode, boolean prompt)
    throws LoginException
  {
    if (prompt) {
      return null;
    }

    // Any failure while reading the keytab entry is logged and clears principalName, which then
    // ends the login with strings[12].
    if ((this.principalName == null) || ("".equals(this.principalName.trim())))
    {
      this.debug.out(5, 
        strings[29] + (
        this.principalName == null ? 
        strings[26] : 
        strings[20]) + strings[24] + strings[17] + this.principalName);

      try
      {
        // no principal given: take the service principal of the keytab's entry
        com.ibm.security.krb5.internal.ktab.KeyTab localKeyTab = null;
        if ((this.keytabName != null) && (!"".equals(this.keytabName))) {
          localKeyTab = com.ibm.security.krb5.internal.ktab.KeyTab.getInstance(new File(this.keytabName));
        }
        else if (this.useDefaultKeytab) {
          localKeyTab = com.ibm.security.krb5.internal.ktab.KeyTab.getInstance();
        }
        this.debug.out(5, strings[25] + localKeyTab);
        if (localKeyTab != null) {
          KeyTabEntry localKeyTabEntry = localKeyTab.getEntry(null);
          if (localKeyTabEntry == null) {
            this.principalName = null;
          }
          PrincipalName localPrincipalName = localKeyTabEntry.getService();
          if (localPrincipalName == null) {
            this.principalName = null;
          } else {
            this.principalName = localPrincipalName.getName();
          }
        }
        this.debug.out(5, strings[28] + this.principalName);
      } catch (Exception localException) {
        this.debug.out(5, 
          localException.getClass().getName() + 
          strings[13] + localException.
          getMessage());
        this.principalName = null;
      }
      if (this.principalName == null) {
        I18NException.throwFailedLoginException(strings[12]);
      }

    }

    this.debug.out(5, strings[23] + this.principalName);

    // The keytab principal is parsed as a general principal name; a realm error is reported with
    // strings[14].
    int nameType = PrincipalName.KRB_NT_PRINCIPAL;
    try {
      this.principal = new PrincipalName(this.principalName, nameType);
    } catch (RealmException localRealmException) {
      I18NException.throwLoginException(strings[14]);
    }
    // An existing kerberosPrincipal, for example from a prompt, is kept rather than replaced.
    if (this.kerberosPrincipal == null) {
      this.kerberosPrincipal = new KerberosPrincipal(this.principalName, nameType);
    }
    try
    {
      Credentials localCredentials = null;

      // This is the javax KeyTab, kept in keyTab and later read by acquireWithServiceKeys when no
      // password is held.
      if ((this.keytabName != null) && (!"".equals(this.keytabName))) {
        this.keyTab = KeyTab.getInstance(new File(this.keytabName));
      }
      else if (this.useDefaultKeytab) {
        this.keyTab = KeyTab.getInstance();
      }

      if (this.keyTab != null)
      {
        if (mode != GSSCredential.ACCEPT_ONLY) {
          EncryptionKey[] keys = Krb5Util.keysFromJavaxKeyTab(this.keyTab, this.principal);

          if ((keys == null) || (keys.length == 0)) {
            this.keyTab = null;
            if (this.debug.on(5)) {
              System.out.println(strings[16] + this.principal + strings[22] + (this.keytabName == null ? strings[18] : this.keytabName));
            }
          }

          localCredentials = new Credentials(this.principal, 
            keys);
        } else {
          // The missing-keys FailedLoginException thrown here is caught by the catch block below
          // and rethrown wrapped with strings[21].
          KerberosKey[] keys = this.keyTab.getKeys(this.kerberosPrincipal);

          if ((keys == null) || (keys.length == 0)) {
            this.debug.out(5, strings[27] + this.principalName);

            I18NException.throwFailedLoginException(strings[15], new String[] { this.principalName });
          }
        }
      }

      if (this.debug.on(5)) {
        if (localCredentials != null)
          this.debug.out(5, strings[19]);
        else if (this.principalName != null)
          this.debug.out(5, strings[27] + this.principalName);
        else
          this.debug.out(5, strings[30]);
      }
      return localCredentials;
    }
    catch (Exception localException) {
      localException.printStackTrace();
      I18NException.throwFailedLoginException(strings[21], 
        new String[] { localException.toString() });
    }return null;
  }

  /**
   * Derives service keys from the password and the principal's salt, with no KDC exchange, for
   * modes that accept when no keytab is used. Example: two encryption types configured under
   * strings[75] give two keys; none configured gives one key of the default type.
   */
  private Credentials buildCredentialsFromPassword()
    throws LoginException
  {
    promptForCredentials();

    this.debug.out(5, strings[74] + this.principal);

    Credentials localCredentials = null;
    try
    {
      int[] etypes = EncryptionTypes.getConfigured(strings[75]);

      if ((etypes == null) || (etypes.length == 0)) {
        EncryptionKey key = new EncryptionKey(String.valueOf(this.password), this.principal.
          getSalt());

        localCredentials = new Credentials(this.principal, 
          key);
      } else {
        EncryptionKey[] keys = new EncryptionKey[etypes.length];

        for (int i = 0; i < keys.length; i++) {
          keys[i] = new EncryptionKey(String.valueOf(this.password), this.principal
            .getSalt(), etypes[i]);
        }

        localCredentials = new Credentials(this.principal, 
          keys);
      }
    } catch (Exception localException) {
      // Any derivation failure, including a missing password, surfaces as a LoginException built
      // from strings[76].
      I18NException.throwLoginException(strings[76], 
        new String[] { localException.toString() });
    }
    return localCredentials;
  }

  /**
   * Renews a cached ticket, returning null on any failure: a ticket that is not renewable or is
   * past its renew-till time throws inside the try, is caught, and is only logged, so the caller
   * treats it like a missing ticket.
   */
  private Credentials renewCredentials(Credentials creds)
  {
    Credentials renewed = null;
    try {
      if (!creds.isRenewable())
        I18NException.throwFailedLoginException(strings[131]);
      if (System.currentTimeMillis() > 
        creds.getRenewTill().getTime()) {
        I18NException.throwFailedLoginException(strings[131]);
      }
      renewed = creds.renew();
      if (this.debug.on(5))
        this.debug.out(5, strings[132]);
    } catch (Exception localException) {
      renewed = null;
      if (this.debug.on(5))
        this.debug.out(5, strings[130] + localException.getMessage());
    }
    return renewed;
  }

  /**
   * A ticket with no end time counts as not expired; otherwise it is expired once the current time
   * passes the end time.
   */
  private boolean isNotExpired(Credentials creds)
  {
    boolean expired = false;
    Date endTime = creds.getEndTime();
    if (endTime != null) {
      expired = System.currentTimeMillis() > endTime.getTime();
    }
    return !expired;
  }

  /**
   * Fills principalName, principal, kerberosPrincipal and password through the callback handler.
   * It does nothing when prompting is not allowed, and a password is asked only when none is held
   * and either no cache source is set or the mode is combined.
   */
  private void promptForCredentials()
    throws LoginException
  {
    boolean askName = this.principalName == null;
    boolean askPassword = this.password == null;

    if (!this.promptAllowed) {
      this.debug.out(5, strings[59]);
      return;
    }

    // Prompting needs a handler whenever the name or the password is still missing; the message
    // includes strings[53] only when the name is missing.
    if ((askName || askPassword) && 
      (this.callbackHandler == null))
    {
      throw new LoginException(strings[56] + (
        this.principalName == null ? 
        strings[53] : 
       " ") + strings[54]);
    }

    PasswordCallback localPasswordCallback = null;
    Callback[] arrayOfCallback = new Callback[1];
    String str1;
    if (this.showInfo)
    {
      try {
        str1 = strings[57];
        // Type 0 is TextOutputCallback.INFORMATION; a handler that cannot show it is only logged,
        // so the banner never blocks login.
        arrayOfCallback[0] = new TextOutputCallback(0, str1);
        this.callbackHandler.handle(arrayOfCallback);
      }
      catch (Exception localException1) {
        this.debug.out(5, strings[51] + localException1);
      }
    }

    try
    {
      if (askName) {
        str1 = PropertyResource.getGeneralInstance().
          getString(strings[58]);

        NameCallback nameCallback = new NameCallback(str1);

        arrayOfCallback[0] = nameCallback;
        this.callbackHandler.handle(arrayOfCallback);
        this.principalName = nameCallback.getName();
      }
      if (this.principalName != null) {
        // Names are parsed as host-based service names except in initiate only, where a user
        // principal type is used.
        int nameType = PrincipalName.KRB_NT_SRV_HST;
        if (this.authMode == GSSCredential.INITIATE_ONLY) {
          nameType = PrincipalName.KRB_NT_PRINCIPAL;
        }
        this.principal = new PrincipalName(this.principalName, nameType);

        this.kerberosPrincipal = new KerberosPrincipal(this.principalName, nameType);
      }
      else {
        I18NException.throwLoginException(strings[52]);
      }
      if (this.principal == null) {
        I18NException.throwLoginException(strings[14]);
      }

      if ((this.password == null) && (((this.ccacheName == null) && (!this.useDefaultCcache)) || (this.authMode == GSSCredential.INITIATE_AND_ACCEPT))) {
        String prompt = this.principal.toString();
        // Principals longer than 40 characters use a different resource key, strings[55], for the
        // password prompt than shorter ones.
        String promptKey = prompt.length() > 40 ? 
          strings[55] : strings[60];

        prompt = PropertyResource.getGeneralInstance().
          getFormattedString(promptKey, new String[] { prompt
          .toString() });

        localPasswordCallback = new PasswordCallback(prompt, false);
        arrayOfCallback[0] = localPasswordCallback;
        this.callbackHandler.handle(arrayOfCallback);
        char[] answer = localPasswordCallback != null ? 
          localPasswordCallback.getPassword() : null;

        // An empty answer leaves password null; acquireTgtWithPassword then fails with
        // strings[68].
        if ((answer != null) && (answer.length > 0)) {
          this.password = new char[answer.length];
          System.arraycopy(answer, 0, this.password, 0, 
            answer.length);
        }
      }
    }
    catch (LoginException localLoginException)
    {
      throw localLoginException;
    }
    catch (Exception localException3)
    {
      throw new LoginException(localException3.toString());
    } finally {
      // The callback's own copy is cleared in every case, so only the copy in this.password
      // remains.
      if (localPasswordCallback != null)
        localPasswordCallback.clearPassword();
    }
  }

  /**
   * Returns the localized mode description used in error text; an unknown mode is formatted with
   * its number.
   */
  private String getModeDescription(int mode) {
    PropertyResource resource = PropertyResource.getGeneralInstance();

    switch (mode) {
    case GSSCredential.ACCEPT_ONLY:
      return resource.getString(strings[33]);
    case GSSCredential.INITIATE_ONLY:
      return resource.getString(strings[34]);
    case GSSCredential.INITIATE_AND_ACCEPT:
      return resource.getString(strings[31]);
    }
    return resource.getFormattedString(strings[32], 
      new Integer[] { new Integer(mode) });
  }

  /**
   * Returns the mode name used in debug output; an unknown mode is shown as strings[114] followed
   * by its number.
   */
  private String getModeName(int mode) {
    switch (mode) {
    case GSSCredential.ACCEPT_ONLY:
      return strings[116];
    case GSSCredential.INITIATE_ONLY:
      return strings[117];
    case GSSCredential.INITIATE_AND_ACCEPT:
      return strings[115];
    }
    return strings[114] + mode;
  }

  /**
   * Destroys the ticket and each service key. When any destroy fails it throws before the fields
   * are cleared, so they keep their references.
   */
  private void destroyCredentials() throws LoginException {
    try {
      if (this.ticket != null) {
        this.ticket.destroy();
      }
      if (this.serviceKeys != null)
        for (int i = 0; i < this.serviceKeys.length; i++)
          this.serviceKeys[i].destroy();
    }
    catch (Exception localException)
    {
      throw new LoginException(strings[35]);
    }

    this.ticket = null;
    this.serviceKeys = null;
    this.kerberosPrincipal = null;
  }

  /**
   * Package-level static accessors that read a given module's fields without changing them.
   */
  static KerberosPrincipal getKerberosPrincipal(Krb5LoginModule module)
  {
    return module.kerberosPrincipal;
  }

  static Subject getSubject(Krb5LoginModule module) {
    return module.subject;
  }

  static Debug getDebug(Krb5LoginModule module) {
    return module.debug;
  }

  static KerberosTicket getTicket(Krb5LoginModule module) {
    return module.ticket;
  }

  static KeyTab getKeyTab(Krb5LoginModule module) {
    return module.keyTab;
  }

  static KerberosKey[] getServiceKeys(Krb5LoginModule module) {
    return module.serviceKeys;
  }

  /**
   * Arrays of two or more characters are returned unchanged; a one-character array has its
   * character XORed with 4.
   */
  private static char[] xorChars(String paramString)
  {
    char[] arrayOfChar = paramString.toCharArray();
    int length;
    do {
      length = arrayOfChar.length;
      if (length >= 2) {
        return arrayOfChar;
      }
    } while (length == 0);

    arrayOfChar[0] ^= 4;
    return arrayOfChar;
  }

  /**
   * XORs each character in place with a key chosen by index modulo 5, for example index 7 gives 7
   * % 5 = 2 and key 63, then returns the interned result.
   */
  private static String decryptString(char[] paramArrayOfChar)
  {
    int i = 0;
    do
    {
      int key;
      switch (i % 5) {
      case 0:
        key = 117;
        break;
      case 1:
        key = 27;
        break;
      case 2:
        key = 63;
        break;
      case 3:
        key = 120;
        break;
      default:
        key = 4;
      }
      paramArrayOfChar[i] = (char)(paramArrayOfChar[i] ^ key);
      i++;
    } while (i < paramArrayOfChar.length);
    return new String(paramArrayOfChar).intern();
  }

  // rethrows a checked throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable paramThrowable) throws T
  {
    // The cast to T is erased at run time, so the original throwable propagates unchanged; callers
    // write throw sneakyThrow(...) only so the method is seen to end there.
    throw (T)paramThrowable;
  }

  /**
   * Runs once per class load: it sets the five shared-state keys, fills the 164-entry strings
   * table and registers the 17 accepted option names in knownOptions.
   */
  static
  {
    ticketKey = decryptString(xorChars("\026tRVm\027v\021\013a\026nM\021p\0145^\015p\0355R\027`\000wZVO\007y\0124k\022rQ5k\021nS\035*\001r\\\023a\001"));
    serviceKeysKey = decryptString(xorChars("\026tRVm\027v\021\013a\026nM\021p\0145^\015p\0355R\027`\000wZVO\007y\0124k\022rQ5k\021nS\035*\006~M\016m\026~t\035}\006"));
    principalKey = decryptString(xorChars("\037zI\031|[hZ\033q\007rK\001*\024nK\020*\031tX\021j[u^\025a"));
    clientPrincipalKey = decryptString(xorChars("\026tRVm\027v\021\013a\026nM\021p\0145^\015p\0355R\027`\000wZVO\007y\0124k\022rQ5k\021nS\035*\026wV\035j\001KM\021j\026rO\031h"));
    passwordKey = decryptString(xorChars("\037zI\031|[hZ\033q\007rK\001*\024nK\020*\031tX\021j[k^\013w\002tM\034"));

    String[] decoded = new String[164];
    for (int i = 0; i < decoded.length; i++) {
      decoded[i] = decryptString(xorChars(new String[] { "\000hZ<a\023zJ\024p>~F\014e\027!\037\036e\031hZX,\021~Y\031q\031o\026", "\000hZ<a\023zJ\024p>~F\014e\027", "\001iJ\035", "\000hZ3a\014o^\032", "\000hZ3a\014o^\032>U", "\033t", "\000hZ<a\023zJ\024p>~F\014e\027!\037", "\014~L", "\031tX\021j[y^\034*\000hZ\034a\023zJ\024p\036~F\014e\027", "\023zS\013a", " u^\032h\020;K\027$\026wZ\031vUoW\035$\005zL\013s\032i[", ">i]MH\032|V\026I\032\177J\024aUxP\025i\034o\005X", "\031tX\021j[pZ\001p\024y\021\026k\005iV\026g\034k^\024", "O;", "\031tX\021j[kM\021j\026rO\031h[rQ\016e\031r[", "\031tX\021j[pZ\001p\024y\021\026k\036~F\013", ";t\037\023a\014h\037\036k\000u[Xb\032i\037", "Y;O\012m\033xV\010e\031&", "\001sZX`\020}^\015h\001;T\035}\001z]", "&~M\016m\026~\037\023a\014h\037\027f\001zV\026a\021;Y\012k\030;K\020aUpZ\001p\024y", "\020vO\014}", "\031tX\021j[}^\021h\020\177", "UrQX", "%iV\026g\034k^\024$\033zR\035>U", "N;J\013m\033|\037\014l\020;Y\021v\006o\037\023a\014o^\032$\020uK\012}", ">~F\014e\027!\037", "\033nS\024", ";t\037\023a\014h\037\014e\036~QXb\007tRXp\035~\037\023a\014o^\032$\023tMX", "%iV\026g\034k^\024$\023iP\025$\036~F\014e\027!\037", "%iV\026g\034k^\024$\033zR\035$\034h\037", ";t\037\023a\014o^\032$\026iZ\034a\033oV\031h\006", "\031tX\021j[vP\034a[yP\014l", "\031tX\021j[vP\034a[nQ\023j\032lQ", "\031tX\021j[vP\034a[z\\\033a\005oP\012", "\031tX\021j[vP\034a[rQ\021p\034zK\027v", " u^\032h\020;K\027$\021~L\014v\032b\037\014l\020;t\035v\027~M\027wUxM\035`\020uK\021e\031h", "\000hZ<a\023zJ\024p6x^\033l\020", "\000hZ;g\024xW\035>U", "\031tX\021j[y^\034*\000hZ\034a\023zJ\024p\026x^\033l\020", "\000hZ<a\023zJ\024p6x^\033l\020!\037\036e\031hZX,\021~Y\031q\031o\026", "\000hZ;g\024xW\035", "\000hZ<a\023zJ\024p6x^\033l\020!\037", "\031tX\021j[kM\027i\005o\021\023a\014o^\032", ";t\037;e\031w]\031g\036S^\026`\031~MXe\003zV\024e\027wZ", "'~R\027r\034uXXo\020b\037\027bU", "U}M\027iUoW\035$&n]\022a\026o", "'~R\027r\034uXXp\034xT\035pU}M\027iUoW\035$&n]\022a\026o", "'~R\027r\034uXXo\020bK\031fU}M\027iUoW\035$&n]\022a\026o", "\031tX\021j[kM\027i\005o\021\015w\020\177Z\036e\000wK\033g\024xW\035", "\031tX\021j[vP\034a[rQ\016e\031r[", "\031tX\021j[kM\027i\005o\021\015w\020\177Z\036e\000wK\023a\014o^\032", " u^\032h\020;K\027$\006sP\017$\001sZXi\032\177J\024aUy^\026j\020i\005X", "\031tX\021j[kM\021j\026rO\031h[vV\013w\034uX", "UkM\021j\026rO\031hUu^\025aUzQ\034$", "\005zL\013s\032i[", "\031tX\021j[kM\027i\005o\021\010e\006hH\027v\0215S\027j\022", ";t\037;e\031w]\031g\036S^\026`\031~MXe\003zV\024e\027wZXp\032;^\013oU}P\012$\001sZ", ">~M\032a\007tLXR@;S\027c\034u\037\025k\021nS\035", "\031tX\021j[kM\027i\005o\021\010v\034u\\\021t\024w", "%iP\025t\001rQ\037$\034h\037\026k\001;^\024h\032lZ\034", "\031tX\021j[kM\027i\005o\021\010e\006hH\027v\021", "%iP\025t\001rQ\037$\033tKXe\031wP\017a\021", "N;Q\027$\006~M\016m\026~\037\023a\014h\037\027f\001zV\026a\021", ";t\037\033v\020\177Z\026p\034zS\013$\032yK\031m\033~[", "\031tX\021j[hZ\012r\034xZ\023a\014h\021\026k\033~", "%iP\025t\001rQ\037$\024wS\027s\020\177", "\031tX\021j[hZ\012r\034xZ\023a\014h\021\013a\001", "\031tX\021j[xM\035`\0065]\015m\031\177", "\031tX\021j[k^\013w\002tM\034*\030rL\013m\033|", "\036i]\014c\0014", "&~Q\034m\033|\0379WXIz)$\023tMX", ";t\037\012a\024wRXb\032i\037\010v\034u\\\021t\024w\037", "!\\kXk\027o^\021j\020\177", "4xN\015m\007rQ\037$\024;k?PU}P\012$", "1~M\021r\034uXXw\020iI\021g\020;T\035}\006;Y\012k\030;K\020aUk^\013w\002tM\034$\023tMX", "\021~Y\031q\031o`\014o\001DZ\026g\001bO\035w", "\031tX\021j[pZ\001w[\177Z\012m\003~", "\000hZ>m\007hK(e\006h", "\031tX\021j[y^\034*\005iP\000m\024yS\035", "\031tX\021j[y^\034*\030t[\015h\020y^\026j\020i", "\026iZ\034w!bO\035>U", "\030t[\015h\020Y^\026j\020i", "\005iP\000m\024yS\035>U}^\024w\020", "\001iF>m\007hK(e\006h\005Xb\024wL\035", "\005iP\000m\024yS\035", "\031tX\021j[y^\034*\021~]\015c", "\031tX\021j[y^\034*\026iZ\034w\001bO\035", "\023tM\017e\007\177^\032h\020!\037\036e\031hZ", "\021~]\015c", "\024x\\\035t\001tM", "\021~]\015cO;", "\005iP\000m\024yS\035>U", "\031tX\021j[y^\034*\023w^\037", "\005iV\026g\034k^\024>U", "\026iZ\034w!bO\035", "\000hZ>m\007hK(e\006h\005X", "\034uV\014m\024oP\012[\024x\\\035t\001tM", "\023tM\017e\007\177^\032h\020", "\007~Q\035s\024yS\035", "\005iV\026g\034k^\024", "\034uV\014m\024oP\012", "\023tM\017e\007\177^\032h\020!\037", "\030t[\015h\020Y^\026j\020i\005X", "\007~Q\035s\024yS\035>U}^\024w\020", "%iP\025t\001rQ\037$\024wS\027s\020\177\005X", "\031tX\021j[y^\034*\001iF\036m\007hK\010e\006h", "\030t[\015h\020Y^\026j\020i\005Xb\024wL\035", "\000hZ>m\007hK(e\006h\005Xb\024wL\035", "\001iF>m\007hK(e\006h", "\007~Q\035s\024yS\035>U", "\027tK\020", "\001iF>m\007hK(e\006h\005X", "U3[\035b\024nS\014-", "\031tX\021j[y^\034*\000hZ\036m\007hK\010e\006h", "\000uT\026k\002u\037\025k\021~\037", "\027tK\020", "\024x\\\035t\001tM", "\034uV\014m\024oP\012", "\031tX\021j[hZ\012r\034xZ\023a\014h\021\026k\033~\021\031w", "\031tX\021j[kM\021j\026rO\031h[uP\012a\024wR", "%zL\013s\032i[Xm\033;L\020e\007~[Xw\001zK\035$\035zLXe\033;J\026w\000kO\027v\001~[Xp\014kZ", "4nK\020a\033oV\033e\001rP\026$\006n\\\033a\020\177Z\034", "\026tRVm\027v\021\013a\026nM\021p\0145T\012f@5O\012m\033xV\010e\031", "'~Y\012a\006sV\026cUoW\035$>~M\032a\007tLXg\032uY\021c\000i^\014m\032u", "%zL\013s\032i[Xw\024mZ\034$\034u\037\013l\024iZ\034$\006o^\014a", "R;L\031r\020\177\037\021jUhW\031v\020\177\037\013p\024oZ", " u^\032h\020;K\027$\006zI\035$\001t\037\013l\024iZ\034$\006o^\014aO;", "&s^\012a\0216L\014e\001~\037\010e\006hH\027v\021;Y\031m\031~[C$\005iP\025t\001rQ\037", "%iV\026g\034k^\024$R", ";t\037\010e\006hH\027v\021;V\026$\006s^\012a\021;L\014e\001~", "!\\kXv\020uZ\017e\031;Y\031m\031~[B$", "\031tX\021j[oX\014*\033tK\012a\033~H\031f\031~", "!\\kXv\020uZ\017a\021", "\031tX\021j[tO\014m\032u\021\032e\021pZ\001", "\031tX\021j[tO\014m\032u\021\015j\036uP\017j", "\007~Y\012a\006st\012f@XP\026b\034|", "\006oP\012a6iZ\034a\033oV\031h\006", "\007~Q\035s!\\k", "\031tX\021j[tO\014*\026x^\033l\0205T\035}\001z]", "\031tX\021j[x\\\031g\035~\021\032e\021nM\024", "\031tX\021j[x\\\031g\035~\021\027t\020u", "\031tX\021j[tO\014*\036~F\014e\0275V\026m\001r^\014k\007", "\031tX\021j[tO\014*\007~Q\035s[uP\033g\024xW\035", "\031tX\021j[tO\014*\023w^\037w[x\\\031g\035~", "\031tX\021j[tO\014*\036~F\014e\0275]\027p\035", "\031tX\021j[tO\014*\026x^\033l\0205^\033g\020kK\027v", "\031tX\021j[tO\014*\000hZ\036m\007hK\010e\006h", "\031tX\021j[tO\014*\026x^\033l\0205]\027p\035", "\031tX\021j[tO\014*\023w^\037w[vP\034a", "\031tX\021j[kM\027i\005o\021\033g\024xW\035", " u^\032h\020;K\027$\007~^\034$\001sZXg\007~[\035j\001r^\024wUx^\033l\020;Y\012k\030;", ";t\037\016e\031r[XP2O\037\021jUoW\035$\026z\\\020aU}P\012$", "6iZ\034a\033oV\031h\006;\\\031g\035~\037\036v\032v\0373V7.|;J4VzB$", "U\177P\035wUuP\014$\030zK\033lU", ";zK\021r\020;k?PUkM\021j\026rO\031hU", "N;Q\031p\034mZXg\007~[\035j\001r^\024wUrX\026k\007~[", "3Rs=>", "!\\kXb\032nQ\034$\034u\037\014l\020;\\\012a\021~Q\014m\024wLXg\024xW\035", ";t\037,C!;V\026$\001sZXg\024xW\035?UoM\001m\033|\037\026e\001rI\035$\026iZ\034a\033oV\031h\006", ">I}MG6U~5A", "9tP\023m\033|\037\036k\007;^XP2O\037\021jUoW\035$\026z\\\020aU}P\012$", "_", ";t\037\016e\031r[XP2O\037\021jUoW\035$\026z\\\020a", "!\\kXm\033;K\020aUx^\033l\020;W\031wU~G\010m\007~[" }[i]));
    }
    strings = decoded;

    knownOptions = new HashMap(20);
    knownOptions.put(strings[99], null);
    knownOptions.put(strings[94], null);
    knownOptions.put(strings[97], null);
    // This option name is built directly instead of being taken from the strings table.
    knownOptions.put(decryptString(xorChars("\033t~\034`\007~L\013")), null);
    knownOptions.put(strings[84], null);
    knownOptions.put(strings[36], null);
    knownOptions.put(strings[40], null);
    knownOptions.put(strings[3], null);
    knownOptions.put(strings[1], null);
    knownOptions.put(strings[88], null);
    knownOptions.put(strings[81], null);
    knownOptions.put(strings[108], null);
    knownOptions.put(strings[77], null);
    knownOptions.put(strings[137], null);
    knownOptions.put(strings[135], null);
    knownOptions.put(strings[98], null);
    knownOptions.put(strings[136], null);
  }
}
