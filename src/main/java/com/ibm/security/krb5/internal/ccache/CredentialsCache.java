/*
 * Defines the shared state and entry points of a Kerberos credentials cache. The static factories
 * take an optional five-character prefix off a cache name, compared without regard to case against
 * the first table entry. They then pass the rest to the file-backed subclass, or wrap an input
 * stream. The instance fields hold one parsed cache and are filled by readCache from a
 * CCacheInputStream in a fixed order: version, optional delta time, principal, then credentials.
 * The static defaultPath is written as a side effect of the file loaders and creators and is read
 * back by getDefaultPath.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * This class implements the Credentials Cache. The Credentials Cache
 * provides a local cache to store all the service tickets clients
 * have acquired from the KDC.
 */
public abstract class CredentialsCache {
        /**
         * Starts at the same value that FileCredentialsCache.initialize picks when no usable
         * configured version exists (3 + 1280); readCache replaces it with the value read from the
         * stream.
         */
        public int version = 1283;
        /**
         * Non-null only after reading a version-1284 cache; for every other accepted version
         * readCache sets it to null.
         */
        public DeltaTime deltaTime;
        public PrincipalName principal;
        public Realm realm;
        /**
         * Raw Vector of Credential objects in the order they were read or appended; subclasses
         * cast each element when they read it.
         */
        public Vector credentials = new Vector();

        static CredentialsCache instance = null;
        /**
         * Shared by all instances and overwritten by each file load or create call, so it holds
         * the path resolved by the most recent such call, even when that call returned null.
         */
        static String defaultPath = null;
        /**
         * Message and prefix table filled once by the static initializer below; index 0 is the
         * cache-name prefix the factory methods strip.
         */
        private static final String strings[] = new String[7];

        static {
                // string table, each entry masked with a rotating XOR key
                String[] masked = { "]9\006n>", "x\023+Hl~^<Nvh\031%E*n\0369^tk\0378_a\177", "+\010", "F", "x\023+Hl~^:Ymu\023#[ew^'Bwv\021>Hl", "X\002/Oau\004#Jh;\023+Hl~P,Bh~P,Dvv\021>\013r~\0029BkuJj\033|", "X\002/Oau\004#Jhh3+Hl~P\021" };
                // Each entry is unmasked character by character: the XOR key is picked by the
                // character's index mod 5 from five fixed values, so indexes 0, 5, 10 share one
                // key, then the result is interned.
                for (int i = 0; i < masked.length; i++) {
                        char[] chars = masked[i].toCharArray();
                        for (int j = 0; j < chars.length; j++) {
                                int mask;
                                switch (j % 5) {
                                case 0:
                                        mask = 27;
                                        break;
                                case 1:
                                        mask = 112;
                                        break;
                                case 2:
                                        mask = 74;
                                        break;
                                case 3:
                                        mask = 43;
                                        break;
                                default:
                                        mask = 4;
                                        break;
                                }
                                chars[j] = (char) (chars[j] ^ mask);
                        }
                        strings[i] = new String(chars).intern();
                }
        }

        /**
         * Loads the default Credentials Cache.
         * @return the Credentials Cache
         */
        public static CredentialsCache loadFromPrincipal(PrincipalName aPrincipal) {
                // A null path makes loadFile resolve the default cache path; the given principal,
                // if non-null, must match the one stored in the file or the load yields null.
                return FileCredentialsCache.loadFile(aPrincipal, null);
        }

        /**
         * Loads a Credentials Cache associated with a given
         * credentials cache name.
         * @param cachename the name associated with the credentials cache
         * @return the Credentials Cache
         */
        public static CredentialsCache load(String cachename) {
                // Names of at least five characters whose first five match strings[0], ignoring
                // case, lose those five characters; for a 12-character name the last 7 become the
                // path. Other names are used whole. A null name throws NullPointerException here,
                // unlike the two-argument overload.
                if (cachename.length() >= 5
                                && cachename.substring(0, 5).equalsIgnoreCase(
                                                CredentialsCache.strings[0])) {
                        String path = cachename.substring(5);
                        return FileCredentialsCache.loadFile(null, path);
                }

                return FileCredentialsCache.loadFile(null, cachename);
        }

        /**
         * Same prefix stripping as load(String), but a null name skips the check and reaches
         * loadFile as null, which then resolves the default path.
         */
        public static CredentialsCache load(PrincipalName client, String cachename) {
                // strip a five-character scheme prefix, if present
                if (cachename != null
                                && cachename.length() >= 5
                                && cachename.regionMatches(true, 0, CredentialsCache.strings[0], 0, 5)) {
                        return FileCredentialsCache.loadFile(client, cachename.substring(5));
                }

                return FileCredentialsCache.loadFile(client, cachename);
        }

        /**
         * Loads the defaultCredentials Cache.
         * @return the Credentials Cache
         */
        public static CredentialsCache getDefault() {
                return FileCredentialsCache.loadDefaultFile();
        }

        /**
         * Loads a CredentialsCache from an InputStream
         * @return the Credentials Cache
         */
        public static CredentialsCache fromStream(PrincipalName principal,
                        InputStream in) throws IOException, KrbException {
                // Unlike the file-based loaders, which report failure by returning null,
                // IOException and KrbException from the stream reader reach the caller.
                return new StreamCredentialsCache(principal, in);
        }

        /**
         * Creates an empty credentials cache at the given path for the
         * given principal, or returns null if that fails.
         */
        public static CredentialsCache create(PrincipalName client,
                        String cachename) {
                // Strips the prefix as load does; createFile returns null when the path cannot be
                // canonicalized or when writing or reading back the header fails. A null name
                // throws NullPointerException.
                return cachename.length() >= 5
                                && cachename.regionMatches(true, 0, strings[0], 0, 5)
                                ? FileCredentialsCache.createFile(client, cachename
                                                .substring(5))
                                : FileCredentialsCache.createFile(client, cachename);
        }

        public static CredentialsCache createDefault(PrincipalName principal) {
                return FileCredentialsCache.createDefaultFile(principal);
        }

        /**
         * Returns the path of the cache most recently loaded or created.
         * @return the path of the cache, or null if none is set
         */
        public static String getDefaultPath() {
                // Reflects the last load or create call made through any instance, not necessarily
                // the cache the caller holds.
                return defaultPath;
        }

        /* Abstract methods */
        public abstract PrincipalName getPrincipal();

        public abstract void addCredential(Credential credential);

        public abstract void save() throws IOException, KrbException;

        public abstract Credential[] getCredentials();

        public abstract Credential getTgt();

        public abstract Credential getCredential(PrincipalName principal,
                        Realm realm);

        public abstract Credential getCredential(LoginOptions options,
                        PrincipalName principal, Realm realm);

        public abstract void destroy();

        /**
         * Expects the stream at the start of a cache. A principal set beforehand acts as a
         * required match, and every credential read is appended to the current Vector without
         * clearing it.
         */
        synchronized void readCache(CCacheInputStream cis) throws IOException,
                        KrbException {
                // Read in version number
                this.version = cis.readVersion();
                // The version is logged in hex, so the default 1283 prints as 503.
                if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                        new Krb5Debug(strings[6] + Thread.currentThread().getName()
                                        + strings[3]).out(Krb5Debug.CCACHE, strings[5]
                                        + Integer.toHexString(version));
                }

                // accepted file format versions
                if ((version != 1283)
                                && (version != 1284)
                                && (version != 1281)
                                && (version != 1282)) {
                        // Any version other than the four accepted (1281 to 1284) aborts the read
                        // with an IOException whose argument carries the version in hex.
                        I18NException.throwIOException(strings[1],
                                        new String[] { strings[2] + Integer.toHexString(version) });
                }

                // Only the 1284 layout has a delta-time field before the principal; reading it for
                // another version would shift every later field.
                if (this.version == 1284) {
                        this.deltaTime = cis.readDeltaTime();
                } else {
                        this.deltaTime = null;
                }

                PrincipalName p = cis.readPrincipal();
                // A principal preset by loadFile or initialize must match the one in the stream,
                // or an IOException is thrown; with none preset, the stream's principal is
                // adopted.
                if (this.principal != null) {
                        if (!this.principal.match(p)) {
                                I18NException.throwIOException(strings[4]);
                        }
                } else {
                        this.principal = p;
                }
                // The realm is always taken from the final principal, replacing any realm set
                // earlier.
                this.realm = principal.getRealm();

                // Reads until available() reports no bytes left; a null from readCredential is
                // skipped, so it never enters the list.
                while (cis.available() > 0) {
                        Credential cred = cis.readCredential();
                        if (cred != null) {
                                this.credentials.addElement(cred);
                        }
                }
        }
}
