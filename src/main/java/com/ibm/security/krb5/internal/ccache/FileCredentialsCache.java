/*
 * Stores a credentials cache in a file on disk. Loading resolves a path, either an explicit one
 * that is canonicalized or a default built from a privileged property lookup or from the user's
 * home directory. It records that path in the shared defaultPath and reads the file through
 * readCache. Creation picks a format version from configuration, writes a header-only file and
 * reads it back, so the new instance's state comes from what is on disk. addCredential and the
 * lookups work only on the in-memory list until save rewrites the whole file. destroy clears
 * memory and may delete the file. Load and create failures come back as null, not as exceptions.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;

/**
 * This class implements the Credentials Cache. The Credentials Cache
 * provides a local cache to store all the service tickets clients
 * have acquired from the KDC.
 */
public class FileCredentialsCache extends CredentialsCache implements
                CredentialsCacheStore {
        /**
         * Unmasked message table, built the same way as the base class's but with a different
         * five-value key.
         */
        private static final String strings[] = new String[15];
        /**
         * File this instance was read from and that save overwrites; set by loadFile and
         * initialize.
         */
        private String path;

        static {
                // string table, each entry masked with a rotating XOR key
                String[] masked = { "T\015>\024\023`\0016\024>f\0153\035#Q\0051\03152?", "O", "~\0150\0255t\005'\035$a", "q\0073\0228w;&\010 wD<\036$2\0277\005k2\021!\030>uD4\030<wD4\036\"\177\005&Q&w\026!\030?|Da", "G\027;\03772\007 \0244w\012&\0301~D1\0203z\001r\0279~\001r\027?`\0113\005pd\001 \0029}\012r", "q\0073\0228w;&\010 w", "[\012$\020<{\000r\0223s\007:\024\017f\035\"\024pd\005>\0045(D", "y\0260\0057fK", "V\0014\020%~\020r\022\"w\0007\037${\005>Q3s\007:\024pb\005&\031j2", "y\0260D3q", "^\0133\0259|\003r\0255t\005'\035$2\007 \0244w\012&\0301~D1\0203z\001r",
                                "T-\0364j", "V\001>\024$w\000r\022\"w\0007\037${\005>Q3s\007:\024pt\015>\024p", "@\001\"\0351q\015<\026pq\0267\0255|\020;\020<2\002=\003pf\0147Q#s\0117Q#w\026$\0303w", "S\0006\030>uD<\024'2\007 \0244w\012&\0301~D&\036pq\0051\0315" };
                for (int i = 0; i < masked.length; i++) {
                        char[] chars = masked[i].toCharArray();
                        for (int j = 0; j < chars.length; j++) {
                                int mask;
                                switch (j % 5) {
                                case 0:
                                        mask = 18;
                                        break;
                                case 1:
                                        mask = 100;
                                        break;
                                case 2:
                                        mask = 82;
                                        break;
                                case 3:
                                        mask = 113;
                                        break;
                                default:
                                        mask = 80;
                                        break;
                                }
                                chars[j] = (char) (chars[j] ^ mask);
                        }
                        strings[i] = new String(chars).intern();
                }
        }

        /**
         * Package-private; instances come from the static factories, which fill the fields after
         * construction.
         */
        FileCredentialsCache() {
        }

        /**
         * Load the credential cache from a given location.
         * Does not throw IOException due to missing or inaccessible cache path.
         *
         * @return null if the cache cannot be read for any reason including
         *               file not found.
         */
        public static FileCredentialsCache loadFile(PrincipalName aPrincipal,
                        String cachePath) {
                // Resolves the path first, then reads; every IOException or KrbException along the
                // way ends in a null return.
                try {
                        FileCredentialsCache credentialCache = new FileCredentialsCache();
                        if (cachePath == null) {
                                // With no path given, the default is resolved. Only a path found
                                // by the privileged lookup is canonicalized; the home-directory
                                // fallback is used as built.
                                CredentialsCache.defaultPath = defaultPath();
                                if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                                        Krb5Debug krbDebug = new Krb5Debug(
                                                        FileCredentialsCache.strings[0]
                                                                        + Thread
                                                                                        .currentThread().getName()
                                                                        + FileCredentialsCache.strings[1]);

                                        krbDebug.out(Krb5Debug.CCACHE,
                                                        FileCredentialsCache.strings[10]
                                                                        + CredentialsCache.defaultPath);
                                }
                        } else {
                                // canonicalPath yields null when neither the file nor its parent
                                // directory exists, so that case is caught by the existence check
                                // below.
                                CredentialsCache.defaultPath = canonicalPath(cachePath);
                        }
                        // A missing file returns null with no exception and no output; defaultPath
                        // still keeps the resolved path.
                        if (CredentialsCache.defaultPath == null
                                        || !new File(CredentialsCache.defaultPath).exists()) {
                                return null;
                        }

                        // Presetting the principal makes readCache reject a file whose stored
                        // principal does not match it.
                        if (aPrincipal != null) {
                                credentialCache.principal = aPrincipal;
                                credentialCache.realm = credentialCache.principal.getRealm();
                        }
                        credentialCache.path = CredentialsCache.defaultPath;
                        // try-with-resources closes the file stream even when readCache throws.
                        try (CCacheInputStream cis = new CCacheInputStream(new FileInputStream(
                                        CredentialsCache.defaultPath))) {
                                credentialCache.readCache(cis);
                        }
                        return credentialCache;
                } catch (IOException ioe) {
                        // Errors are printed to standard output and null is returned, so callers
                        // cannot tell a corrupt or mismatched file from a missing one.
                        System.out.println(ioe);
                } catch (KrbException ke) {
                        System.out.println(ke);
                }
                return null;
        }

        public static FileCredentialsCache loadDefaultFile() {
                return loadFile(null, null);
        }

        /**
         * On a null canonical path the method returns null and leaves defaultPath null as well.
         */
        static FileCredentialsCache createFile(PrincipalName client, String cachename) {
                try {
                        FileCredentialsCache cache = new FileCredentialsCache();
                        CredentialsCache.defaultPath = cachename;
                        CredentialsCache.defaultPath = canonicalPath(CredentialsCache.defaultPath);
                        if (CredentialsCache.defaultPath == null)
                                return null;
                        // initialize overwrites any existing file at this path with a header-only
                        // cache; failures are swallowed and give null.
                        cache.initialize(client, CredentialsCache.defaultPath);
                        return cache;
                } catch (IOException e) {
                        // ignore
                } catch (KrbException e) {
                        // ignore
                }
                return null;
        }

        static FileCredentialsCache createDefaultFile(PrincipalName principal) {
                try {
                        FileCredentialsCache credentialCache = new FileCredentialsCache();
                        // Unlike createFile, no canonical-path check is made here; a path that
                        // cannot be opened shows up as an IOException from initialize and gives
                        // null.
                        CredentialsCache.defaultPath = defaultPath();
                        credentialCache.initialize(principal, CredentialsCache.defaultPath);
                        return credentialCache;
                } catch (IOException e) {
                        // ignore
                } catch (KrbException e) {
                        // ignore
                }

                return null;
        }

        boolean fileExists(String path) {
                File file = new File(path);
                if (file.exists()) {
                        return true;
                }
                return false;
        }

        /**
         * client must be non-null, since its realm is read at once. The version stays -1 unless a
         * valid configured value in the range 1 to 4 is found.
         */
        synchronized void initialize(PrincipalName client, String cacheName)
                        throws IOException, KrbException {
                this.principal = client;
                this.realm = this.principal.getRealm();
                this.path = cacheName;
                int cc_version = -1;

                try {
                        // A value that is not a number makes parseInt throw NumberFormatException,
                        // which the catch below turns into the default.
                        Config c = Config.getInstance();
                        String ccVersionString = c.getDefault(
                                        FileCredentialsCache.strings[5], FileCredentialsCache.strings[2]);
                        if (ccVersionString != null) {
                                cc_version = Integer.parseInt(ccVersionString);

                                // only versions 1 to 4 are accepted
                                if ((cc_version < 1) || (cc_version > 4)) {
                                        // Out-of-range values, for example 0 or 5, are logged and
                                        // then treated as if none were configured.
                                        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                                                Krb5Debug krbDebug = new Krb5Debug(
                                                                FileCredentialsCache.strings[0]
                                                                                + Thread.currentThread().getName()
                                                                                + FileCredentialsCache.strings[1]);

                                                krbDebug.out(Krb5Debug.CCACHE,
                                                                FileCredentialsCache.strings[6]
                                                                                + cc_version);
                                        }
                                        cc_version = -1;
                                }
                        }
                } catch (Exception e) {
                        // ignore and use default
                        cc_version = -1;
                }

                if (cc_version == -1) // use default
                {
                        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                                Krb5Debug krbDebug = new Krb5Debug(FileCredentialsCache.strings[0]
                                                + Thread.currentThread().getName()
                                                + FileCredentialsCache.strings[1]);

                                krbDebug.out(Krb5Debug.CCACHE,
                                                FileCredentialsCache.strings[3]);
                        }

                        // Default format: version 3 mapped as 3 + 1280.
                        this.version = 1283;
                } else {
                        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                                Krb5Debug krbDebug = new Krb5Debug(FileCredentialsCache.strings[0]
                                                + Thread.currentThread().getName()
                                                + FileCredentialsCache.strings[1]);

                                krbDebug.out(Krb5Debug.CCACHE,
                                                FileCredentialsCache.strings[4] + cc_version);
                        }

                        // Maps the configured 1 to 4 onto 1281 to 1284; for example 4 gives 1284,
                        // which readCache then expects to carry a delta-time field.
                        this.version = cc_version + 1280;
                }
                // write out a blank cache file with the principal
                try (CCacheOutputStream cos = new CCacheOutputStream(new FileOutputStream(
                                cacheName), this.version)) {
                        // FileOutputStream truncates any existing file, so credentials already
                        // stored at this path are lost before the header is written.
                        cos.writeHeader(this.principal);
                }

                // read back in the blank cache file
                try (CCacheInputStream cis = new CCacheInputStream(new FileInputStream(
                                cacheName))) {
                        // Reading the header back runs readCache's principal match against the
                        // client just set and resets realm from it; with no credentials in the
                        // file the list stays empty.
                        readCache(cis);
                }
        }

        /**
         * Add a Credential into the Credentials Cache.
         * @param cred Credential to be added into the Credential Cache.
         */
        // The entries for the same service name and realm that are not newer
        // are removed and the new credential is appended once, unless a newer
        // entry is left; a credential of another service is appended.
        @Override
        public void addCredential(Credential cred) {
                // addAgain is set to false by every same-service entry and back to true each time
                // an entry is removed. Its value after the loop therefore depends on the last
                // matching entry: the new credential is appended only if that last match was
                // removed.
                boolean addAgain = true;

                // An empty cache takes the credential directly, with no name comparison.
                if (this.credentials.isEmpty()) {
                        this.credentials.addElement(cred);
                } else { // at least one entry in the cache existed
                        Credential tmpCred = null;
                        for (int i = 0; i < this.credentials.size(); i++) {
                                // A match means the same service name components and realm, both
                                // compared ignoring case; client name and ticket options play no
                                // part. Example: list [A(t=5), B, A(t=9)] plus A(t=7) removes
                                // A(t=5), keeps A(t=9) as the last match, and does not append,
                                // leaving [B, A(t=9)].
                                tmpCred = (Credential) this.credentials.elementAt(i);

                                // check for same name and realm
                                if ((sameNames(cred.serviceName.getNameStrings(),
                                                tmpCred.serviceName.getNameStrings()) && cred.serviceName
                                                .getRealmString()
                                                .equalsIgnoreCase(
                                                                (tmpCred.serviceName
                                                                                .getRealmString())))) {
                                        // found a name match, check timestamps
                                        addAgain = false; // found match so do not add at end
                                        // Equal times count as newer, so adding a credential with
                                        // the same time replaces the stored one.
                                        if (cred.ticketTime.getTime() >= tmpCred.ticketTime
                                                        .getTime()) {
                                                // replace existing ticket
                                                if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                                                        Krb5Debug krbDebug = new Krb5Debug(
                                                                        FileCredentialsCache.strings[0]
                                                                                        + Thread
                                                                                                        .currentThread()
                                                                                                        .getName()
                                                                                        + FileCredentialsCache.strings[1]);

                                                        krbDebug.out(
                                                                        Krb5Debug.CCACHE,
                                                                        FileCredentialsCache.strings[13]);
                                                }

                                                // Decrementing i after the removal makes the loop
                                                // re-examine the element that shifted into slot i,
                                                // so none is skipped.
                                                this.credentials.removeElementAt(i--);
                                                addAgain = true;
                                        }
                                }
                        }

                        // Appended at the end, where getTgt's backward scan reaches it first.
                        if (addAgain) {
                                if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                                        Krb5Debug krbDebug = new Krb5Debug(
                                                        FileCredentialsCache.strings[0]
                                                                        + Thread.currentThread().getName()
                                                                        + FileCredentialsCache.strings[1]);

                                        krbDebug.out(Krb5Debug.CCACHE,
                                                        FileCredentialsCache.strings[14]);
                                }
                                this.credentials.addElement(cred);
                        }
                }
        }

        /**
         * Gets the default principal name in this Credential Cache.
         * @return the default principal in this Credential Cache
         */
        @Override
        public PrincipalName getPrincipal() {
                return this.principal;
        }

        /**
         * Save the CredentialsCache into a file.
         *
         * @exception IOException
         * @exception Asn1Exception
         */
        @Override
        public synchronized void save() throws IOException, Asn1Exception {
                // Rewrites the file from scratch: the header with this instance's version and
                // principal, then each credential in list order. An empty list writes only the
                // header, since getCredentials returns null for it.
                try (CCacheOutputStream cos = new CCacheOutputStream(new FileOutputStream(
                                this.path), this.version)) {
                        cos.writeHeader(this.principal);
                        Credential[] c = null;
                        if ((c = getCredentials()) != null) {
                                for (int i = 0; i < c.length; i++) {
                                        cos.writeCredential(c[i]);
                                }
                        }
                }
        }

        /**
         * Names match only if they have the same number of components and each pair is equal
         * ignoring case; two empty arrays match.
         */
        boolean sameNames(String[] cName1, String[] cName2) {
                if (cName1.length != cName2.length) {
                        return (false);
                }

                for (int i = 0; i < cName1.length; i++) {
                        if (!cName1[i].equalsIgnoreCase(cName2[i])) {
                                return (false);
                        }
                }

                return (true);
        }

        /**
         * Gets a set of <code>Credential</code> in this Credential Cache.
         * @return the set of <code>Credential</code> in this Credential Cache
         */
        @Override
        public Credential[] getCredentials() {
                // Returns null rather than an empty array, and every caller in this class checks
                // for that; the returned array is new but shares the Credential objects.
                if (this.credentials.isEmpty()) {
                        return (null);
                }

                Credential[] ccreds = new Credential[this.credentials.size()];
                for (int i = 0; i < this.credentials.size(); i++) {
                        ccreds[i] = (Credential) this.credentials.elementAt(i);
                }

                return (ccreds);
        }

        /**
         * Gets the first <code>Credential</code> in the cache whose service
         * principal and realm match the given ones and whose options match
         * the given login options.
         *
         * @param principal the service principal
         * @param realm the service realm
         * @return the matching <code>Credential</code>, or null if it cannot be found
         */
        @Override
        public Credential getCredential(LoginOptions options,
                        PrincipalName principal, Realm realm) {
                // If we don't have any LoginOptions, just use the basic crawler...
                if (null == options) {
                        // A null options value falls back to the name-and-realm search, so login
                        // options are ignored there.
                        return (getCredential(principal, realm));
                }

                // Searches a snapshot array, so the list itself is not read again during the loop.
                Credential[] c = getCredentials();

                if (c == null) // no credentials in the cache
                {
                        return (null);
                }

                int i;
                for (i = 0; i < c.length; i++) {
                        // First entry in list order wins; the realm is compared by exact string
                        // equality, case included, unlike the case-insensitive comparison in
                        // addCredential.
                        if ((principal.match(c[i].serviceName))
                                        && realm.toString().equals(c[i].serviceRealm.toString())
                                        && c[i].loginOptions.match(options)) {
                                break;
                        }
                }
                // i equals c.length only when the loop ran to the end without a break, meaning no
                // entry matched.
                if (i < c.length) // exact list entry found
                {
                        return c[i];
                }

                return null;
        }

        /**
         * Gets the first <code>Credential</code> in the cache whose service
         * principal and realm match the given ones.
         *
         * @param principal the service principal
         * @param realm the service realm
         * @return the matching <code>Credential</code>, or null if it cannot be found
         */
        @Override
        public Credential getCredential(PrincipalName principal, Realm realm) {
                // Same search as the options overload, minus the login-options test.
                Credential[] c = getCredentials();

                if (c == null) // no credentials in the cache
                {
                        return (null);
                }

                int i;
                for (i = 0; i < c.length; i++) {
                        // The first match in list order is returned, so an older entry earlier in
                        // the list is preferred over a later duplicate.
                        if ((principal.match(c[i].serviceName))
                                        && realm.toString().equals(c[i].serviceRealm.toString())) {
                                break;
                        }
                }
                if (i < c.length) // exact list entry found
                {
                        return c[i];
                }

                return null;
        }

        /**
         * Returns the most recently added credential whose service name
         * has the expected prefix and whose second name component equals
         * its realm.
         * @return the matching Credential, or null
         */
        @Override
        public Credential getTgt() {
                // The credential's service name must start with strings[7], and its second name
                // component must equal its service realm exactly.
                Credential[] creds = getCredentials();
                if (creds == null) {
                        return (null);
                }

                // Scans from the end so the most recently appended matching credential is
                // returned.
                for (int i = creds.length - 1; i >= 0; i--) {
                        if (creds[i].serviceName.toString().startsWith(
                                        (FileCredentialsCache.strings[7]))) {
                                if (creds[i].serviceName.getNameStrings()[1].equals(creds[i].serviceRealm
                                                .toString())) {
                                        return (creds[i]);
                                }
                        }
                }

                return (null);
        }

        /**
         * Destroys the Credentials Cache, including the
         * memory instance and the copy on the disk.
         */
        @Override
        public void destroy() {
                // The in-memory fields are cleared before the file check, so this instance cannot
                // be used afterwards even when the file is kept; getCredentials would then fail on
                // the null list.
                this.credentials = null;
                this.principal = null;
                this.realm = null;
                // the cache file is only deleted if the privileged lookup allows it
                String cachename = AccessController.doPrivileged(new CacheDeleteCheckAction(
                                this));
                // The file is deleted only when the name returned by the privileged
                // CacheDeleteCheckAction starts with strings[11]. The file removed is the one at
                // the shared defaultPath. The result of delete() is not checked, and the log line
                // runs either way.
                if ((cachename != null) && cachename.startsWith(strings[11])) {
                        File file = new File(CredentialsCache.defaultPath);
                        if (file.exists()) {
                                file.delete();
                                if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                                        Krb5Debug krbDebug = new Krb5Debug(
                                                        FileCredentialsCache.strings[0]
                                                                        + Thread.currentThread().getName()
                                                                        + FileCredentialsCache.strings[1]);

                                        krbDebug.out(Krb5Debug.CCACHE,
                                                        FileCredentialsCache.strings[12]
                                                                        + CredentialsCache.defaultPath);
                                }
                        }
                }

        }

        /**
         * The path to the default credentials cache.
         * @return the path to the default credentials cache
         */

        public static String defaultPath() {
                // Base file name used when the path is built from the home directory.
                String head = FileCredentialsCache.strings[9];
                // A path found by this privileged lookup is canonicalized; if neither it nor its
                // parent directory exists it becomes null, and the home-directory fallback below
                // is used.
                String path = AccessController.doPrivileged(new CacheEnvPropertyAction());
                if (path != null) {
                        path = canonicalPath(path);
                }

                // otherwise build the path from the home directory and user name
                if (path == null) {
                        String username = AccessController.doPrivileged(new UserNamePropertyAction());
                        String homedir = AccessController.doPrivileged(new UserHomePropertyAction());
                        // A second privileged lookup supplies the directory when the first home
                        // lookup gives nothing.
                        if (homedir == null) {
                                homedir = AccessController.doPrivileged(new FallbackHomePropertyAction());
                        }
                        if (username != null) {
                                // For example, home directory H and user name U give H + separator
                                // + head + "_" + U; without a user name the suffix is left off.
                                path = homedir + File.separator + head + "_" + username;
                        } else {
                                path = homedir + File.separator + head;
                        }
                }

                if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                        Krb5Debug krbDebug = new Krb5Debug(FileCredentialsCache.strings[0]
                                        + Thread.currentThread().getName()
                                        + FileCredentialsCache.strings[1]);

                        krbDebug.out(Krb5Debug.CCACHE,
                                        FileCredentialsCache.strings[8] + path);
                }

                // Never null: either a canonical path from the lookup or the string built above,
                // which is not canonicalized.
                return path;
        }

        // Given a path convert the path to canonical form; return null if it
        // cannot be converted or if neither the file nor its parent directory
        // exists
        static String canonicalPath(String fileName) {
                // Null input gives null, which makes loadFile and createFile return null.
                if (fileName == null) {
                        return null;
                }

                String filePath = null;
                File file = new File(fileName);
                try {
                        filePath = file.getCanonicalPath();
                        // Accepts an existing file, or a file not yet created whose parent is an
                        // existing directory. A new file in an existing directory passes; one
                        // under a missing directory gives null.
                        if (!(new File(filePath)).exists()
                                        && !(new File((new File(filePath)).getParent()))
                                                        .isDirectory()) {
                                filePath = null;
                        }
                } catch (IOException e) {
                        // A path that cannot be resolved is reported as null, like one that fails
                        // the existence check.
                        filePath = null;
                }

                return filePath;
        }
}
