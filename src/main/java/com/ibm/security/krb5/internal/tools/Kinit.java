/*
 * Gets an initial ticket from the KDC and writes it to a credentials cache, all from the
 * constructor. The command line is parsed into KinitArguments. The principal's key then comes from
 * a keytab or from a password, which is prompted for when none was given. KDC options, the realm,
 * the service target and local addresses are applied to a KrbAsReqBuilder before the request runs.
 * The returned credential is added to a loaded or newly created cache file, which is saved and
 * then restricted to owner read and write. Finally the cache name is published as a system
 * property.
 */
package com.ibm.security.krb5.internal.tools;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.ccache.Credential;
import com.ibm.security.krb5.internal.ccache.CredentialsCache;
import com.ibm.security.krb5.internal.ktab.KeyTab;
import com.ibm.security.util.Password;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;

public class Kinit
{
    private KinitArguments arguments;
    /**
     * Built once when the class loads, so its prefix holds the name of the thread that loaded the
     * class, not of later callers.
     */
    private static Krb5Debug debug;
    private static final String[] strings;
    
    static {
        // Decodes the obfuscated string table
        final String[] array = new String[16];
        final String[] encoded = { "rVw\014:E\027j\007!\021gV1\034i\027i\007'\\^j\021<^YjYuDDp\0142\021]x\0244\037^vL\023X[|B%TEt\013&B^v\014u\\Rm\012:UD", "Z^w\013!\037Gk\0158AC7\0224BDn\015'U", "Z^w\013!\037Gk\013;R^i\0039\037Zp\021&XY~", "cRx\0168\013\027", "aEp\0146XGx\016o\021", "zR`\0264S\0159", "Z^w\013!\037Tx\001=T\031j\026:CR}", "bRw\006<_P9#\006\034e\\3", "Z^w\013!\037Sv\0140", "z^w\013!\021Tv\017%]Rm\007", "ZE{\0262E\030", "cRj\026'XTm\013;V\027z\0036YR9\004<]R9\0220CZp\021&XXw\021uEX9\026=T\027v\025;TE", "ze[W\026ryX/\020", "dDp\0142\021\\|\033!PU", "z^w\013!\021l", "l" };
        for (int n = 0; n < array.length; ++n) {
            final char[] charArray = encoded[n].toCharArray();
            // Each character is XORed with a key picked by its position modulo 5.
            for (int i = 0; i < charArray.length; ++i) {
                final int key;
                switch (i % 5) {
                    case 0: {
                        key = 49;
                        break;
                    }
                    case 1: {
                        key = 55;
                        break;
                    }
                    case 2: {
                        key = 25;
                        break;
                    }
                    case 3: {
                        key = 98;
                        break;
                    }
                    default: {
                        key = 85;
                        break;
                    }
                }
                charArray[i] ^= (char)key;
            }
            array[n] = new String(charArray).intern();
        }
        strings = array;
        Kinit.debug = new Krb5Debug(array[14] + Thread.currentThread().getName() + array[15]);
    }
    
    /**
     * The steps run in a fixed order: build the request, run it, read out the credential, destroy
     * the builder, then store the credential. Any failure is thrown to the caller and leaves the
     * cache untouched if it happens before addCredential.
     */
    public Kinit(final String[] args) throws IOException, RealmException, KrbException {
        final Config config;
        try {
            config = Config.getInstance();
        }
        catch (Exception ex) {
            // A configuration failure is rewrapped as a KrbException that carries the original
            // exception's text.
            throw new KrbException(ex.toString(), true);
        }
        // An empty or null argument array falls back to the default KinitArguments constructor.
        if (args == null || args.length == 0) {
            this.arguments = new KinitArguments();
        }
        else {
            this.arguments = new KinitArguments(args);
        }
        String name = null;
        final PrincipalName principal = this.arguments.getPrincipal();
        if (principal != null) {
            name = principal.toString();
        }
        // The principal is logged even when it is null, and both branches below reject a null
        // principal.
        Kinit.debug.out(Krb5Debug.TOOL, Kinit.strings[4] + principal);
        final String givenPassword = this.arguments.password;
        KrbAsReqBuilder krbAsReqBuilder;
        if (this.arguments.useKeytab()) {
            Kinit.debug.out(Krb5Debug.TOOL, Kinit.strings[13]);
            if (name == null) {
                throw new KrbException(Kinit.strings[2], null);
            }
            final String keytabName = this.arguments.getKeytabName();
            if (keytabName != null) {
                Kinit.debug.out(Krb5Debug.TOOL, Kinit.strings[5] + keytabName);
            }
            // With no keytab named, the default keytab path is used; both arms of the following
            // ternary then open the same file as tabName.
            final String tabName = (keytabName == null) ? KeyTab.getInstance().tabName() : keytabName;
            krbAsReqBuilder = new KrbAsReqBuilder(principal, (keytabName == null) ? javax.security.auth.kerberos.KeyTab.getInstance(new File(tabName)) : javax.security.auth.kerberos.KeyTab.getInstance(new File(keytabName)));
        }
        else {
            if (name == null) {
                throw new KrbException(Kinit.strings[2], null);
            }
            String password;
            // A null or empty password triggers a prompt on standard output, and the password is
            // then read from standard input.
            if ((password = givenPassword) == null || password.equals("")) {
                final PropertyResource prop = PropertyResource.getGeneralInstance();
                System.out.println(prop.getFormattedString(Kinit.strings[1], new String[] { name }));
                System.out.flush();
                final char[] passwordChars = Password.readPassword(System.in);
                if (passwordChars != null) {
                    password = new String(passwordChars);
                }
                else {
                    // A null result from readPassword, as opposed to an empty one, stops the login
                    // with this message key.
                    throw new KrbException("login.password.missing", null);
                }
            }
            krbAsReqBuilder = new KrbAsReqBuilder(principal, password.toCharArray());
        }
        final KDCOptions kdcOptions = new KDCOptions();
        // A value of 1 turns an option on, -1 turns it off, and any other value leaves the
        // KDCOptions default. Indices 1, 3 and 8 are the forwardable, proxiable and renewable flag
        // positions of Kerberos KDC options.
        setOption(1, this.arguments.forwardable, kdcOptions);
        setOption(3, this.arguments.proxiable, kdcOptions);
        setOption(8, this.arguments.renewable, kdcOptions);
        krbAsReqBuilder.setOptions(kdcOptions);
        // A realm given on the command line overrides the configured default realm.
        String realm = this.arguments.getRealm();
        if (realm == null) {
            realm = config.getDefaultRealm();
        }
        Kinit.debug.out(Krb5Debug.TOOL, Kinit.strings[3] + realm);
        // The target is a service-instance principal: a fixed prefix followed by the realm, with
        // its realm also set explicitly.
        final PrincipalName tgsName = new PrincipalName(Kinit.strings[10] + realm, PrincipalName.KRB_NT_SRV_INST);
        tgsName.setRealm(realm);
        krbAsReqBuilder.setTarget(tgsName);
        if (this.arguments.useAddresses()) {
            krbAsReqBuilder.setAddresses(HostAddresses.getLocalAddresses());
        }
        Kinit.debug.out(Krb5Debug.TOOL, Kinit.strings[7]);
        krbAsReqBuilder.action();
        final Credential cCreds = krbAsReqBuilder.getCCreds();
        // The credential is taken out before destroy, since the builder no longer has to hold key
        // material after this call.
        krbAsReqBuilder.destroy();
        final File file = new File(this.arguments.cacheName);
        // Loading uses the canonical path, but creating uses the name as given, so a relative name
        // is resolved only when loading.
        CredentialsCache credentialsCache = CredentialsCache.load(principal, file.getCanonicalPath());
        if (credentialsCache == null) {
            credentialsCache = CredentialsCache.create(principal, this.arguments.cacheName);
        }
        credentialsCache.addCredential(cCreds);
        // Permissions are restricted only after save, once the file is known to exist on disk.
        credentialsCache.save();
        if (file != null) {
            Kinit.debug.out(Krb5Debug.TOOL, Kinit.strings[11]);
            restrictFilePermissions(file);
        }
        // Messages go to the user only when no password came with the arguments, which covers both
        // the prompt case and the keytab case.
        if (this.arguments.password == null) {
            final PropertyResource prop = PropertyResource.getGeneralInstance();
            System.out.println(prop.getString(Kinit.strings[8]));
            System.out.println(prop.getFormattedString(Kinit.strings[6], new String[] { this.arguments.cacheName }));
        }
        Kinit.debug.out(Krb5Debug.TOOL, Kinit.strings[9]);
        // The cache name is published here so that code later in the same JVM can find the new
        // cache; the arguments are then dropped.
        System.setProperty(Kinit.strings[12], this.arguments.cacheName);
        this.arguments = null;
    }
    
    /**
     * Any exception, including one thrown by the constructor, is printed to standard error, and
     * main returns normally.
     */
    public static void main(final String[] array) {
        try {
            new Kinit(array);
        }
        catch (Exception ex) {
            System.err.println(ex.toString());
            System.out.flush();
        }
    }
    
    /**
     * Sets owner-only read and write with POSIX permissions first. Any failure, such as a file
     * system without POSIX support, falls back to java.io.File calls.
     */
    private static void restrictFilePermissions(final File file) throws KrbException {
        final Set<PosixFilePermission> set = new HashSet<PosixFilePermission>();
        set.add(PosixFilePermission.OWNER_READ);
        set.add(PosixFilePermission.OWNER_WRITE);
        try {
            Files.setPosixFilePermissions(file.toPath(), set);
        }
        catch (Exception ex2) {
            Kinit.debug.out(Krb5Debug.TOOL, Kinit.strings[0]);
            try {
                // Read, write and execute are first cleared for everyone, then read and write are
                // granted back to the owner only; reversing this order would remove the owner's
                // access as well.
                file.setReadable(false, false);
                file.setWritable(false, false);
                file.setExecutable(false, false);
                file.setReadable(true, true);
                file.setWritable(true, true);
            }
            catch (Exception ex3) {
                // Only an exception thrown by the fallback calls reaches the caller, wrapped as a
                // KrbException; the boolean results of these calls are not checked.
                throw new KrbException(ex3.toString(), true);
            }
        }
    }
    
    private static void setOption(final int option, final int value, final KDCOptions kdcOptions) {
        switch (value) {
            case 1: {
                kdcOptions.set(option, true);
                break;
            }
            case -1: {
                kdcOptions.set(option, false);
                break;
            }
        }
    }
}
