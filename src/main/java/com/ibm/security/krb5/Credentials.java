/*
 * Holds Kerberos credentials in one of two shapes: a client ticket with its session key, flags,
 * times and addresses, or a principal paired with long-term service keys or a ServiceCreds. Static
 * methods build them from a credentials cache (by name, stream or default), from a keytab file or
 * stream, or from a native library, and reach the KDC through CrossRealm for service tickets and
 * KrbTgsReq for renewal. The static field cache is shared by every instance and is overwritten by
 * the cache lookups, so getCache reports the most recent lookup of any caller. The static
 * initializer fills stringTable, which supplies every message and debug text used here.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.mech.krb5.ServiceCreds;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.CrossRealm;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.LoginOptions;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.ServiceName;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.ccache.Credential;
import com.ibm.security.krb5.internal.ccache.CredentialsCache;
import com.ibm.security.krb5.internal.ktab.KeyTab;
import com.ibm.security.krb5.internal.ktab.KeyTabEntry;
import com.ibm.security.krb5.internal.ktab.StreamKeyTab;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.Date;

public class Credentials {
   /**
    * The fields from ticket through clientAddresses are filled by the ticket constructors, while
    * the name-and-key constructors leave them null and fill only client plus serviceKeys or
    * serviceCreds.
    */
   Ticket ticket;
   PrincipalName client;
   PrincipalName server;
   EncryptionKey sessionKey;
   TicketFlags ticketFlags;
   KerberosTime authTime;
   KerberosTime startTime;
   KerberosTime endTime;
   KerberosTime renewTill;
   HostAddresses clientAddresses;
   /**
    * Long-term keys for the service side; they can be set once, by a constructor or by one of the
    * setServiceKey methods, which refuse to replace them.
    */
   EncryptionKey[] serviceKeys;
   /**
    * When set, getServiceKeys returns its keys instead of serviceKeys, and getServiceKeys(int)
    * then ignores the requested type.
    */
   private ServiceCreds serviceCreds;
   /**
    * Static, so one value is shared by all threads and instances; acquireDefaultCreds and
    * acquireFromCache assign it, and acquireFromCache resets it to null when it finds nothing.
    */
   private static CredentialsCache cache;
   /**
    * nativeLoaded becomes true only after a library load that threw nothing; loadAttempted stops
    * any second attempt, even after a failure.
    */
   private static boolean nativeLoaded;
   private static boolean loadAttempted;
   private static final String[] stringTable;

   /**
    * Two native entry points for the platform's default credentials; getDefaultNativeCreds picks
    * the first when isAlternateJvm is true and the second otherwise, and calls either one only
    * once nativeLoaded is true.
    */
   private static native Credentials acquireDefaultNativeCreds0();

   private static native Credentials acquireDefaultNativeCreds();

   public Credentials(Ticket ticket, PrincipalName client, PrincipalName server, EncryptionKey sessionKey, TicketFlags ticketFlags, KerberosTime authTime, KerberosTime startTime, KerberosTime endTime, KerberosTime renewTill, HostAddresses clientAddresses) {
      this.ticket = ticket;
      this.client = client;
      this.server = server;
      this.sessionKey = sessionKey;
      this.ticketFlags = ticketFlags;
      this.authTime = authTime;
      this.startTime = startTime;
      this.endTime = endTime;
      this.renewTill = renewTill;
      this.clientAddresses = clientAddresses;
   }

   /**
    * Turns plain Java values into Kerberos types; each optional argument from flags onward maps a
    * null to a null field, while the ticket bytes, both names and the key are always passed to
    * their constructors.
    */
   public Credentials(byte[] encodedTicket, String clientName, String serverName, byte[] keyBytes, int keyType, boolean[] flags, Date authTime, Date startTime, Date endTime, Date renewTill, InetAddress[] addresses) throws KrbException, IOException {
      this(new Ticket(encodedTicket), new PrincipalName(clientName), new PrincipalName(serverName), new EncryptionKey(keyType, keyBytes), flags == null ? null : new TicketFlags(flags), authTime == null ? null : new KerberosTime(authTime), startTime == null ? null : new KerberosTime(startTime), endTime == null ? null : new KerberosTime(endTime), renewTill == null ? null : new KerberosTime(renewTill), addresses == null ? null : new HostAddresses(addresses));
   }

   /**
    * Checks name before key, so with both null the name message is the one raised; the stored key
    * is the result of clone() on the caller's key, not the caller's object.
    */
   public Credentials(PrincipalName name, EncryptionKey key) throws RealmException {
      if (name == null) {
         I18NException.throwIllegalArgumentException(stringTable[5]);
      }

      if (key == null) {
         I18NException.throwIllegalArgumentException(stringTable[4]);
      }

      this.client = name;
      this.serviceKeys = new EncryptionKey[1];
      this.serviceKeys[0] = (EncryptionKey)key.clone();
      if (Krb5Debug.on(9)) {
         Krb5Debug debug = new Krb5Debug(stringTable[2] + Thread.currentThread().getName() + stringTable[1]);
         debug.out(9, stringTable[6] + EncryptedData.encTypeToString(this.serviceKeys[0].getEType()));
      }

   }

   public Credentials(String name, EncryptionKey key) throws RealmException {
      this(new PrincipalName(name), key);
   }

   /**
    * Hands the parsed name to the array constructor below, which takes over the null checks on the
    * keys.
    */
   public Credentials(String name, EncryptionKey[] keys) throws RealmException {
      this(new PrincipalName(name), keys);
   }

   /**
    * Unlike the key constructors, this keeps the ServiceCreds reference as given, and its keys are
    * read only when getServiceKeys is called.
    */
   public Credentials(String name, ServiceCreds creds) throws RealmException {
      if (name == null) {
         I18NException.throwIllegalArgumentException(stringTable[5]);
      }

      if (creds == null) {
         I18NException.throwIllegalArgumentException(stringTable[4]);
      }

      this.client = new PrincipalName(name);
      this.serviceCreds = creds;
   }

   /**
    * Each key in the array is cloned into a fresh array of the same length, so later changes to
    * the caller's array do not affect serviceKeys; the debug output lists only the count and each
    * key's encryption type.
    */
   public Credentials(PrincipalName name, EncryptionKey[] keys) throws RealmException {
      if (name == null) {
         I18NException.throwIllegalArgumentException(stringTable[5]);
      }

      if (keys == null) {
         I18NException.throwIllegalArgumentException(stringTable[4]);
      }

      this.client = name;
      this.serviceKeys = new EncryptionKey[keys.length];

      for(int i = 0; i < keys.length; ++i) {
         this.serviceKeys[i] = (EncryptionKey)keys[i].clone();
      }

      if (Krb5Debug.on(9)) {
         Krb5Debug debug = new Krb5Debug(stringTable[2] + Thread.currentThread().getName() + stringTable[1]);
         debug.out(9, stringTable[22] + keys.length + stringTable[19]);

         for(int i = 0; i < keys.length; ++i) {
            debug.out(9, stringTable[21] + (i + 1) + stringTable[20] + EncryptedData.encTypeToString(this.serviceKeys[i].getEType()));
         }
      }

   }

   public final PrincipalName getClient() {
      if (Krb5Debug.on(9)) {
         new Krb5Debug(stringTable[2] + Thread.currentThread().getName() + "");
      }

      return this.client;
   }

   public final PrincipalName getServer() {
      return this.server;
   }

   /**
    * With no session key, a service-side object answers with a clone of its first service key, and
    * the result is null only when serviceKeys is also null; a set sessionKey is returned as the
    * stored reference, without cloning.
    */
   public EncryptionKey getSessionKey() {
      if (this.sessionKey == null) {
         if (Krb5Debug.on(9)) {
            new Krb5Debug(stringTable[2] + Thread.currentThread().getName() + "").out(9, stringTable[46]);
         }

         if (this.serviceKeys != null) {
            return (EncryptionKey)this.serviceKeys[0].clone();
         } else {
            if (Krb5Debug.on(9)) {
               new Krb5Debug(stringTable[2] + Thread.currentThread().getName() + "").out(9, stringTable[45]);
            }

            return null;
         }
      } else {
         if (Krb5Debug.on(9)) {
            // The key bytes themselves are not written to the debug output
            new Krb5Debug(stringTable[2] + Thread.currentThread().getName() + stringTable[1]).out(9, stringTable[44]);
         }

         return this.sessionKey;
      }
   }

   public final Date getStartTime() {
      return this.startTime != null ? this.startTime.toDate() : null;
   }

   public final Date getEndTime() {
      return this.endTime != null ? this.endTime.toDate() : null;
   }

   public final Date getRenewTill() {
      return this.renewTill != null ? this.renewTill.toDate() : null;
   }

   public final boolean[] getFlags() {
      return this.ticketFlags == null ? null : this.ticketFlags.toBooleanArray();
   }

   public final InetAddress[] getClientAddresses() {
      return this.clientAddresses == null ? null : this.clientAddresses.getInetAddresses();
   }

   /**
    * Encoding failures are swallowed and give a null result, so callers must treat null as failure
    * rather than expect an exception.
    */
   public final byte[] getEncoded() {
      byte[] encoded = null;

      try {
         encoded = this.ticket.asn1Encode();
      } catch (Asn1Exception ex) {
         if (Krb5Debug.on(6)) {
            (new Krb5Debug(stringTable[2] + Thread.currentThread().getName() + stringTable[1])).out(9, ex);
         }
      } catch (IOException ex) {
         if (Krb5Debug.on(6)) {
            (new Krb5Debug(stringTable[2] + Thread.currentThread().getName() + stringTable[1])).out(9, ex);
         }
      }

      return encoded;
   }

   /**
    * Reads bit 8 of the ticket flags, which is the renewable flag in the Kerberos flag numbering;
    * ticketFlags is null on the key-only forms.
    */
   public boolean isRenewable() {
      return this.ticketFlags.get(8);
   }

   public boolean isForwardable() {
      return this.ticketFlags.get(1);
   }

   public Ticket getTicket() {
      if (Krb5Debug.on(9)) {
         new Krb5Debug(stringTable[2] + Thread.currentThread().getName() + "").out(9, stringTable[28]);
      }

      return this.ticket;
   }

   public TicketFlags getTicketFlags() {
      return this.ticketFlags;
   }

   /**
    * Reads flag bit 13; any exception, a null ticketFlags included, makes the answer false.
    */
   public boolean checkDelegate() {
      boolean delegate = false;

      try {
         delegate = this.ticketFlags.get(13);
      } catch (Exception ex) {
      }

      return delegate;
   }

   /**
    * Clears bit 13 in place on the shared TicketFlags object, so getFlags and checkDelegate report
    * the change afterwards.
    */
   public void resetDelegate() {
      this.ticketFlags.set(13, false);
   }

   /**
    * Bits 1 to 5 of the current ticket flags carry over to the same KDC option positions; for
    * example, a forwardable ticket (bit 1) asks for a forwardable renewal.
    */
   public Credentials renew() throws KrbException, IOException {
      KDCOptions options = new KDCOptions();
      boolean[] flags = this.ticketFlags.toBooleanArray();

      for(int i = 1; i < 6; ++i) {
         options.set(i, flags[i]);
      }

      // Options 30 and 8 are the renew and renewable options in the Kerberos numbering; the
      // request goes to this.server, using this object as the ticket to renew.
      options.set(30, true);
      options.set(8, true);
      return (new KrbTgsReq(options, this, this.server, null, null, null, null, this.clientAddresses, null, null, null)).sendAndGetCreds();
   }

   /**
    * A null cache gives null instead of an exception; otherwise the result is the TGT that the
    * loaded cache reports.
    */
   public static Credentials acquireTGTFromCache(PrincipalName name, String cacheName) throws KrbException, IOException {
      CredentialsCache credCache = CredentialsCache.load(name, cacheName);
      if (credCache == null) {
         return null;
      } else {
         Credential tgt = credCache.getTgt();
         return tgt.toCredentials();
      }
   }

   public static Credentials acquireTGTFromCache(PrincipalName name, InputStream stream) throws KrbException, IOException {
      CredentialsCache credCache = CredentialsCache.fromStream(name, stream);
      if (credCache == null) {
         return null;
      } else {
         Credential tgt = credCache.getTgt();
         return tgt.toCredentials();
      }
   }

   /**
    * Tries the default credentials cache first and falls back to native credentials only when no
    * default cache exists; the found cache is also stored in the shared static field.
    */
   public static Credentials acquireDefaultCreds() {
      Credentials credentials = null;
      cache = CredentialsCache.getDefault();
      if (cache != null) {
         if (Krb5Debug.on(9)) {
            Krb5Debug debug = new Krb5Debug(stringTable[2] + Thread.currentThread().getName() + stringTable[1]);
            debug.out(9, stringTable[18]);
         }

         Credential tgt = cache.getTgt();
         credentials = tgt.toCredentials();
      } else {
         credentials = getDefaultNativeCreds();
      }

      return credentials;
   }

   static Credentials acquireCredsByName(String name) {
      return acquireCreds(name, null);
   }

   /**
    * Example: for name "alice" with no realm and realmName null, the configured default realm is
    * used and set on the principal. For "alice@R1" with a default realm configured, realm stays
    * the default realm, and R1 is used only when no default exists. Every exception gives null.
    */
   public static Credentials acquireCreds(String name, String realmName) {
      Credentials credentials = null;

      try {
         PrincipalName principal = new PrincipalName(name);
         String realm = realmName;
         if (realmName == null) {
            Config config = Config.getInstance();
            realm = config.getDefaultRealm();
         }

         if (principal.getRealm() == null) {
            if (realm != null) {
               principal.setRealm(realm);
            }
         } else if (realm == null) {
            realm = principal.getRealmString();
         }

         if (realm != null) {
            credentials = acquireFromCache(principal, realm, null, null);
         }
      } catch (Exception ex) {
      }

      return credentials;
   }

   /**
    * A null principalName means "take the service from the keytab's entry for a null name"; a name
    * without a realm gets the default realm, and the result is null when no default realm exists.
    */
   public static Credentials getServiceCreds(String principalName, File keyTabFile) throws IOException, IllegalArgumentException {
      PrincipalName name = null;
      if (principalName != null) {
         try {
            name = new PrincipalName(principalName);
            if (name.getRealm() == null) {
               String defaultRealm = Config.getInstance().getDefaultRealm();
               if (defaultRealm == null) {
                  return null;
               }

               name.setRealm(defaultRealm);
            }
         } catch (Exception ex) {
            if (Krb5Debug.on(6)) {
               Krb5Debug debug = new Krb5Debug(stringTable[2] + Thread.currentThread().getName() + stringTable[1]);
               debug.out(9, stringTable[27] + principalName + stringTable[1] + ex.toString());
            }

            return null;
         }
      }

      KeyTab keyTab = null;
      // A null file selects the default keytab through KeyTab.getInstance().
      if (keyTabFile == null) {
         keyTab = KeyTab.getInstance();
      } else {
         keyTab = KeyTab.getInstance(keyTabFile);
      }

      if (keyTab != null) {
         KeyTabEntry entry = null;
         if (name == null) {
            entry = keyTab.getEntry(name);
            if (entry == null) {
               return null;
            }

            PrincipalName service = entry.getService();
            if (service == null) {
               return null;
            }

            name = service;
         }

         // An empty or missing key set is reported through I18NException with the name and keytab
         // name, but this catch turns it, like any other failure, into a null result.
         try {
            EncryptionKey[] keys = keyTab.getAllKeys(name);
            if (keys == null || keys.length <= 0) {
               I18NException.throwIllegalArgumentException(stringTable[23], new String[]{name.toString(), keyTab.tabName()});
            }

            return new Credentials(name, keys);
         } catch (Exception ex) {
            if (Krb5Debug.on(6)) {
               Krb5Debug debug = new Krb5Debug(stringTable[2] + Thread.currentThread().getName() + stringTable[1]);
               debug.out(9, stringTable[26] + ex.toString());
            }

            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Same lookup as the File version, but from a stream with no default realm applied and no
    * catch, so missing keys and read errors reach the caller.
    */
   public static Credentials getServiceCreds(PrincipalName name, InputStream stream) throws IOException, KrbException {
      StreamKeyTab keyTab = new StreamKeyTab(stream);
      PrincipalName service = null;
      if (name == null) {
         KeyTabEntry entry = keyTab.getEntry(name);
         if (entry == null) {
            return null;
         }

         service = entry.getService();
         if (service == null) {
            return null;
         }

         name = service;
      }

      EncryptionKey[] keys = keyTab.getAllKeys(name);
      if (keys == null || keys.length <= 0) {
         I18NException.throwIllegalArgumentException(stringTable[23], new String[]{name.toString(), stream.toString()});
      }

      return new Credentials(name, keys);
   }

   /**
    * Only a credential from the cache that is non-null and passes isValid() is returned; every
    * failure, exception or not, yields null and also clears the shared static cache.
    */
   private static Credentials acquireFromCache(PrincipalName name, String realmName, String cacheName, LoginOptions loginOptions) {
      Credential cached = null;
      Credentials credentials = null;

      try {
         if (name != null && realmName != null) {
            // The lookup target is a principal built from stringTable[3] followed by realmName,
            // '@' and realmName again; the Realm object is passed with it to getCredential.
            PrincipalName tgsName = new PrincipalName(stringTable[3] + realmName + new Character('@') + realmName);
            Realm realm = new Realm(realmName);
            if (cacheName == null) {
               cache = CredentialsCache.loadFromPrincipal(name);
            } else {
               cache = CredentialsCache.load(name, cacheName);
            }

            // A loaded cache whose own principal does not match the requested name is discarded,
            // and the same load call is then tried once more.
            if (cache != null && !cache.getPrincipal().match(name)) {
               cache = null;
            }

            if (cache == null) {
               if (cacheName == null) {
                  cache = CredentialsCache.loadFromPrincipal(name);
               } else {
                  cache = CredentialsCache.load(name, cacheName);
               }
            }

            if (cache != null && cache.getCredentials() != null) {
               cached = cache.getCredential(loginOptions, tgsName, realm);
               if (cached != null && cached.isValid()) {
                  if (Krb5Debug.on(9)) {
                     Krb5Debug debug = new Krb5Debug(stringTable[2] + Thread.currentThread().getName() + stringTable[1]);
                     debug.out(9, stringTable[0]);
                  }

                  credentials = cached.toCredentials();
               }
            }
         }
      } catch (Exception ex) {
         credentials = null;
      }

      // Clearing here keeps getCache from reporting a cache that produced no usable credential.
      if (credentials == null) {
         cache = null;
      }

      return credentials;
   }

   public static Credentials acquireServiceCreds(String service, Credentials credentials) throws Exception {
      return acquireServiceCreds(new ServiceName(service), credentials, null, null);
   }

   public static Credentials acquireServiceCreds(PrincipalName service, Credentials credentials) throws Exception {
      return acquireServiceCreds(service, credentials, null, null);
   }

   /**
    * CrossRealm.obtainCredentials does the work; the debug block only prints the client, server,
    * ticket realm, ticket server and the start and end times of the result.
    */
   public static Credentials acquireServiceCreds(PrincipalName service, Credentials credentials, KDCOptions options, HostAddresses addresses) throws KrbException, Exception {
      Credentials serviceCredentials = CrossRealm.obtainCredentials(service, credentials, options, addresses);
      if (serviceCredentials != null && Krb5Debug.on(9)) {
         Krb5Debug debug = new Krb5Debug(stringTable[2] + Thread.currentThread().getName() + stringTable[1]);
         debug.out(9, stringTable[30]);
         debug.out(9, stringTable[30]);
         debug.out(9, stringTable[17]);
         debug.out(9, stringTable[16] + serviceCredentials.client.toString());
         debug.out(9, stringTable[14] + serviceCredentials.server.toString());
         debug.out(9, stringTable[8] + serviceCredentials.ticket.getRealm().toString());
         debug.out(9, stringTable[15] + serviceCredentials.ticket.getServer().toString());
         if (serviceCredentials.startTime != null) {
            debug.out(9, stringTable[10] + serviceCredentials.startTime.getTime());
         } else {
            debug.out(9, stringTable[7]);
         }

         if (serviceCredentials.endTime != null) {
            debug.out(9, stringTable[13] + serviceCredentials.endTime.getTime());
         } else {
            debug.out(9, stringTable[9]);
         }

         debug.out(9, stringTable[12]);
      }

      return serviceCredentials;
   }

   /**
    * Instance form of the lookup above: this object is passed as the starting credential to
    * getCredentialsViaRealms, which walks realms toward the service.
    */
   public Credentials acquireSvcCreds(PrincipalName service, KDCOptions options, HostAddresses addresses) throws KrbException, Exception {
      CrossRealm crossRealm = new CrossRealm();
      Credentials serviceCredentials = crossRealm.getCredentialsViaRealms(service, this, options, addresses);
      if (serviceCredentials != null && Krb5Debug.on(9)) {
         Krb5Debug debug = new Krb5Debug(stringTable[2] + Thread.currentThread().getName() + stringTable[1]);
         debug.out(9, stringTable[11]);
         debug.out(9, stringTable[11]);
         debug.out(9, stringTable[17]);
         debug.out(9, stringTable[16] + serviceCredentials.client.toString());
         debug.out(9, stringTable[14] + serviceCredentials.server.toString());
         debug.out(9, stringTable[8] + serviceCredentials.ticket.getRealm().toString());
         debug.out(9, stringTable[15] + serviceCredentials.ticket.getServer().toString());
         if (serviceCredentials.startTime != null) {
            debug.out(9, stringTable[10] + serviceCredentials.startTime.getTime());
         } else {
            debug.out(9, stringTable[7]);
         }

         if (serviceCredentials.endTime != null) {
            debug.out(9, stringTable[13] + serviceCredentials.endTime.getTime());
         } else {
            debug.out(9, stringTable[9]);
         }

         debug.out(9, stringTable[12]);
      }

      return serviceCredentials;
   }

   /**
    * Returns the shared static cache, not a per-object value, so it reflects the latest cache
    * lookup by any caller.
    */
   public CredentialsCache getCache() {
      return cache;
   }

   public EncryptionKey getServiceKey() {
      if (this.serviceKeys != null) {
         return (EncryptionKey)this.serviceKeys[0].clone();
      } else {
         return null;
      }
   }

   /**
    * Returns the first key of the requested type, or null when none match.
    */
   public EncryptionKey getServiceKey(int keyType) {
      EncryptionKey[] keys = this.getServiceKeys(keyType);
      return keys != null ? keys[0] : null;
   }

   /**
    * Example: stored types [17, 18, 17] with keyType 17 fill a three-slot array with two clones,
    * and copyOf trims it to length 2; no match gives null rather than an empty array.
    */
   public EncryptionKey[] getServiceKeys(int keyType) {
      if (this.serviceCreds != null) {
         return this.serviceCreds.getEKeys();
      } else if (this.serviceKeys == null) {
         return null;
      } else {
         EncryptionKey[] keys = new EncryptionKey[this.serviceKeys.length];
         int count = 0;

         for(int i = 0; i < this.serviceKeys.length; ++i) {
            if (this.serviceKeys[i].getEType() == keyType) {
               keys[count++] = (EncryptionKey)this.serviceKeys[i].clone();
            }
         }

         return count == 0 ? null : Arrays.copyOf(keys, count);
      }
   }

   /**
    * Returns a new array of clones, so callers cannot replace entries in serviceKeys through it.
    */
   public EncryptionKey[] getServiceKeys() {
      if (this.serviceCreds != null) {
         return this.serviceCreds.getEKeys();
      } else if (this.serviceKeys == null) {
         return null;
      } else {
         EncryptionKey[] keys = new EncryptionKey[this.serviceKeys.length];

         for(int i = 0; i < this.serviceKeys.length; ++i) {
            keys[i] = (EncryptionKey)this.serviceKeys[i].clone();
         }

         return keys;
      }
   }

   /**
    * Accepts a key only while serviceKeys is still null; a second call goes to the stringTable[29]
    * error path, and a null key to the stringTable[4] path.
    */
   public void setServiceKey(EncryptionKey key) throws Exception {
      if (key == null) {
         I18NException.throwException(stringTable[4]);
      }

      if (this.serviceKeys != null) {
         I18NException.throwException(stringTable[29]);
      }

      this.serviceKeys = new EncryptionKey[1];
      this.serviceKeys[0] = (EncryptionKey)key.clone();
   }

   /**
    * Same once-only rule as setServiceKey; each array element is cloned, in order, into a fresh
    * array.
    */
   public void setServiceKeys(EncryptionKey[] keys) throws Exception {
      if (keys == null) {
         I18NException.throwException(stringTable[4]);
      }

      if (this.serviceKeys != null) {
         I18NException.throwException(stringTable[29]);
      }

      this.serviceKeys = new EncryptionKey[keys.length];

      for(int i = 0; i < this.serviceKeys.length; ++i) {
         this.serviceKeys[i] = (EncryptionKey)keys[i].clone();
      }

   }

   /**
    * Prints to System.out with no debug-level check, so it produces output on every call; a null
    * client or server prints as an empty string.
    */
   public static void printKrb5Debug(Credentials credentials) {
      PrintStream out = System.out;
      out.println(stringTable[17]);
      out.println(stringTable[16] + (credentials.client != null ? credentials.client.toString() : ""));
      out.println(stringTable[14] + (credentials.server != null ? credentials.server.toString() : ""));
      if (credentials.ticket != null) {
         out.println(stringTable[8] + credentials.ticket.getRealm().toString());
         out.println(stringTable[15] + credentials.ticket.getServer().toString());
      }

      if (credentials.startTime != null) {
         out.println(stringTable[10] + credentials.startTime.getTime());
      } else {
         out.println(stringTable[7]);
      }

      if (credentials.endTime != null) {
         out.println(stringTable[13] + credentials.endTime.getTime());
      } else {
         out.println(stringTable[9]);
      }

      out.println(stringTable[12]);
   }

   /**
    * Synchronized so that concurrent callers cannot start two loads; loadAttempted is set before
    * the attempt, so a failed load is never retried for the life of the class.
    */
   private static synchronized void loadNativeLibrary() {
      if (!nativeLoaded && !loadAttempted) {
         loadAttempted = true;

         try {
            // The load runs inside doPrivileged so that it uses this class's permissions rather
            // than the caller's.
            AccessController.doPrivileged(new LoadLibraryAction());
            nativeLoaded = true;
         } catch (PrivilegedActionException ex) {
            Exception cause = ex.getException();
            if (Krb5Debug.on(6)) {
               cause.printStackTrace();
               Krb5Debug debug = new Krb5Debug(stringTable[25]);
               debug.out(9, stringTable[24] + cause);
            }
         } catch (Exception ex) {
            if (Krb5Debug.on(6)) {
               ex.printStackTrace();
               Krb5Debug debug = new Krb5Debug(stringTable[25]);
               debug.out(9, stringTable[24] + ex);
            }
         }
      }

   }

   /**
    * Goes native only when the system property named by stringTable[43] starts with
    * stringTable[36]; otherwise it returns null without loading anything.
    */
   public static Credentials getDefaultNativeCreds() {
      String property = getSystemProperty(stringTable[43]);
      if (!property.startsWith(stringTable[36])) {
         return null;
      } else {
         loadNativeLibrary();
         Credentials credentials = null;
         Krb5Debug debug = new Krb5Debug(stringTable[2] + Thread.currentThread().getName() + stringTable[1]);
         if (nativeLoaded) {
            // The JVM check picks the native entry point; both return either a Credentials object
            // or null.
            if (isAlternateJvm()) {
               debug.out(9, stringTable[42]);
               credentials = acquireDefaultNativeCreds0();
            } else {
               debug.out(9, stringTable[38]);
               credentials = acquireDefaultNativeCreds();
            }

            if (Krb5Debug.on(9)) {
               debug.out(9, stringTable[34]);
               if (credentials != null && credentials.client != null) {
                  debug.out(9, stringTable[33] + credentials.client.getName());
                  debug.out(9, stringTable[35] + credentials.client.getRealm());
               }

               if (credentials != null && credentials.authTime != null) {
                  debug.out(9, stringTable[41] + credentials.authTime.getTime());
               }

               if (credentials != null && credentials.ticket != null) {
                  debug.out(9, stringTable[31] + credentials.ticket.getRealm());
               }
            }

            // A returned ticket's realm replaces the configured default realm, and it also fills
            // in a client principal that has no realm; failures in either step are only logged,
            // and the credentials are still returned.
            if (credentials != null && credentials.ticket != null) {
               Realm realm = credentials.ticket.getRealm();
               if (realm != null) {
                  try {
                     Config.getInstance().resetDefaultRealm(realm.toString());
                  } catch (KrbException ex) {
                     if (Krb5Debug.on(9)) {
                        debug.out(9, stringTable[32]);
                     }
                  }

                  if (credentials.client != null && credentials.client.getRealm() == null) {
                     if (Krb5Debug.on(9)) {
                        debug.out(9, stringTable[40] + realm.toString());
                     }

                     try {
                        credentials.client.setRealm(realm.toString());
                     } catch (RealmException ex) {
                        if (Krb5Debug.on(9)) {
                           debug.out(9, stringTable[39]);
                        }
                     }
                  }
               }
            }
         } else if (Krb5Debug.on(9)) {
            debug.out(9, stringTable[37]);
         }

         return credentials;
      }
   }

   public Date getAuthTime() {
      return this.authTime == null ? null : this.authTime.toDate();
   }

   /**
    * Compares the value from JvmNameAction, ignoring case, with stringTable[47].
    */
   private static boolean isAlternateJvm() {
      String value = AccessController.doPrivileged(new JvmNameAction());
      return value.equalsIgnoreCase(stringTable[47]);
   }

   /**
    * Reads the property through doPrivileged so that the read uses this class's permissions rather
    * than the caller's.
    */
   private static String getSystemProperty(String key) {
      return AccessController.doPrivileged(new SystemPropertyAction(key));
   }

   static {
      // Decodes the obfuscated message table
      String[] encoded = new String[]{
         "k\0355\022U\015\004!\020XIR#\016TI\027.\010XL\0363\\XCR#\035RE\027", "\027R", "n\000%\030TC\006)\035]^H`", "F\000\"\010VY]", "N\000%\030B\003\031%\005\037C\007,\020", "N\000%\030B\003\034!\021T\003\0345\020]", "~\0272\012XN\027`\027TTR4\005AHH`", "~\006!\016E\015\006)\021T\027Rh\022^YR3\031E\004", "y\033#\027TYR2\031PA\037z\\", "h\034$\\ED\037%F\021\005\034/\010\021^\0274U", "~\006!\016E\015\006)\021T\027R", "L\0211\011X_\027\023\012Rn\000%\030B\027R'\023E\015\001%\016GD\021%\\R_\027$\031_Y\033!\020B", "\000_mQ", "h\034$\\ED\037%F\021", "~\0272\012T_H`", "y\033#\027TYR3\031C[\0272F\021",
         "n\036)\031_YH`", "n\000%\030TC\006)\035]^H", "x\001)\022V\015\026%\032PX\0364\\R_\027$\031_Y\033!\020B\015\021!\037YH", "\015\031%\005B", "\015\0069\014T\027R", "f\0279\\", "~\0272\012XN\027`\037CH\026%\022ED\023,\017\021Z\0334\024\021", "N\000%\030B\003\031%\005EL\020n\022^F\0279\017", "n\023.\022^YR,\023PIR.\035ED\004%\\]D\0202\035CTH`", "n\000%\030TC\006)\035]^Rh\022PY\0336\031\030\027R", "n\023.\022^YR'\031E\015\031%\005B\015\0242\023\\\015\031%\005\021Y\023\"\020T\027R", "d\0346\035]D\026`\014CD\034#\025AL\036`\022P@\027`", "\177\0274\011CC\033.\033\021Y\033#\027TY", "N\000%\030B\003\031%\005B\003\023,\016TL\0269/TY", "L\0211\011X_\027\023\031C[\033#\031r_\027$\017\013\015\025/\010\021^\0272\012XN\027`\037CH\026%\022ED\023,\017", "c\0234\025GHR4\025RF\0274\\CH\023,\021\013\015",
         "n\023.\022^YR2\031BH\006`\030TK\0235\020E\015\000%\035]@", "c\0234\025GHR#\020XH\0344\\_L\037%F\021", "c\0234\025GHR#\016TI\027.\010XL\0363\\PN\0035\025CH\026", "c\0234\025GHR#\020XH\0344\\CH\023,\021\013\015", "z\033.\030^Z\001", "c\0234\025GHR,\025S_\0232\005\021C\0354\\]B\023$\031U", "n\023,\020XC\025`\035R\\\007)\016Ti\027&\035DA\006\016\035ED\004%?CH\0263", "n\023.\022^YR3\031E\015\021,\025TC\006`\016TL\036-", "~\0274\010XC\025`\037]D\027.\010\021_\027!\020\\\015\006/\\", "c\0234\025GHR!\011EER4\025\\HH`", "n\023,\020XC\025`\035R\\\007)\016Ti\027&\035DA\006\016\035ED\004%?CH\0263L", "B\001n\022P@\027", "\177\0274\011CC\033.\033\021^\0273\017XB\034`\027TT", "c\035`\017T^\001)\023_\015\031%\005\021L\034$\\_BR3\031C[\033#\031\021F\0279", "c\035`\017T^\001)\023_\015\031%\005\012\015\000%\010D_\034)\022V\015\001%\016GD\021%\\ZH\013", "n\036!\017BD\021`*|"
      };
      // Builds the 48 table entries from the encoded literals above; the loop bound must match
      // both that array and the indexes used throughout the class.
      String[] strings = new String[48];

      for(int index = 0; index < 48; ++index) {
         char[] chars = encoded[index].toCharArray();
         int position = 0;

         // Each character is XORed with one of five fixed values chosen by its position modulo 5,
         // so positions 0, 5 and 10 share a value; applying the same XOR again restores the input.
         do {
            int key;
            switch(position % 5) {
            case 0:
               key = 45;
               break;
            case 1:
               key = 114;
               break;
            case 2:
               key = 64;
               break;
            case 3:
               key = 124;
               break;
            default:
               key = 49;
            }

            chars[position] = (char)(chars[position] ^ key);
            ++position;
         } while(position < chars.length);

         // Interning makes equal table strings share one instance.
         strings[index] = (new String(chars)).intern();
      }

      // The load flags are reset only after the table is filled, so the native paths start with no
      // attempt recorded.
      stringTable = strings;
      nativeLoaded = false;
      loadAttempted = false;
   }
}
