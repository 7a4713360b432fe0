/*
 * A caller builds this with a client and a password or a keytab, optionally sets the options,
 * target and addresses, calls action, and then reads the credentials; getCreds and getCCreds need
 * a successful action first. action keeps the default etypes the client can make keys for and
 * sends the request through KdcComm. On PREAUTH_REQUIRED it derives a key from the KDC's hints and
 * sends once more. The reply is then decrypted with a key of the reply's own etype.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.ETypeInfo2;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.ccache.Credential;
import com.ibm.security.krb5.internal.crypto.EType;

import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

/**
 * Gets an initial ticket (a TGT unless another target is set) with a password or a keytab.
 * The first AS-REQ goes without pre-authentication; when the KDC answers PREAUTH_REQUIRED,
 * the second carries PA-ENC-TIMESTAMP in the key of the etype, salt and string-to-key
 * parameters the KDC names in ETYPE-INFO2 (else ETYPE-INFO; else the default salt).
 */
public class KrbAsReqBuilder {

    private final PrincipalName client;
    /**
     * A private copy of the caller's password; null when a keytab is used and after destroy.
     */
    private char[] password;
    private KeyTab keytab;
    private KDCOptions options;
    private PrincipalName target;
    private HostAddresses addresses;
    /**
     * Null until action has received a reply and decrypted it.
     */
    private KrbAsRep rep;

    private static final Krb5Debug debug = new Krb5Debug("KrbAsReqBuilder: ");

    public KrbAsReqBuilder(PrincipalName client, char[] password) {
        this.client = client;
        // Cloned so that destroy clears only this copy and leaves the caller's array untouched.
        this.password = password.clone();
    }

    public KrbAsReqBuilder(PrincipalName client, KeyTab keytab) {
        this.client = client;
        this.keytab = keytab;
    }

    public void setOptions(KDCOptions options) {
        this.options = options;
    }

    /** The service of the ticket; krbtgt/REALM@REALM of the client's realm when not set. */
    public void setTarget(PrincipalName target) {
        this.target = target;
    }

    public void setAddresses(HostAddresses addresses) {
        this.addresses = addresses;
    }

    /** Sends the AS-REQ (twice when the KDC asks for pre-authentication) and keeps the checked reply. */
    public KrbAsReqBuilder action() throws KrbException, IOException {
        Vector<Integer> v = new Vector<>();
        for (int e : EType.getDefaults("default_tkt_enctypes")) {
            // With a password, every supported default etype qualifies; with a keytab, only the
            // etypes it holds a key for. For example, defaults [18, 17, 23] and a keytab holding
            // only 17 give etypes [17].
            if (EType.isSupported(e) && (password != null || keytabKey(e) != null)) {
                v.add(e);
            }
        }
        int[] etypes = v.stream().mapToInt(Integer::intValue).toArray();
        if (etypes.length == 0) {
            throw new KrbException(14);  // KDC_ERR_ETYPE_NOSUPP
        }
        EncryptionKey preauthKey = null;
        PAData[] hints = null;
        while (true) {
            // The first pass sends no pre-authentication key. The loop runs at most twice, because
            // a second PREAUTH_REQUIRED is rethrown.
            KrbAsReq req = new KrbAsReq(preauthKey, options, client, target, null, null, null, etypes, addresses);
            try {
                rep = new KrbAsRep(KdcComm.send(client.getRealmString(), req.encodeAsReq()));
            } catch (KrbException e) {
                // Any other error, a second demand for pre-authentication, or an exception that
                // carries no KRB-ERROR goes straight to the caller.
                if (e.returnCode() != Krb5.KDC_ERR_PREAUTH_REQUIRED || preauthKey != null || e.getError() == null) {
                    throw e;
                }
                hints = e.getError().getPA();
                // The hints are kept so that they can still be used if the reply itself carries no
                // PA-DATA.
                preauthKey = key(hints, etypes);
                if (Krb5Debug.on(Krb5Debug.AS)) {
                    debug.out(Krb5Debug.AS, "pre-authentication with etype " + preauthKey.getEType());
                }
                continue;
            }
            int etype = rep.getEType();
            // The pre-authentication key is reused only when the reply uses the same etype.
            // Otherwise a key for the reply's etype is made from the reply's PA-DATA, or failing
            // that, from the error's hints.
            EncryptionKey key = preauthKey != null && preauthKey.getEType() == etype ? preauthKey
                : key(rep.getPAData() != null ? rep.getPAData() : hints, new int[] { etype });
            rep.decrypt(key, req);
            return this;
        }
    }

    /**
     * The client's key of the first etype of the KDC's ETYPE-INFO2 / ETYPE-INFO hints that is
     * among etypes (else etypes[0]), with the salt (else the default salt) and string-to-key
     * parameters the hints give for it.
     */
    private EncryptionKey key(PAData[] hints, int[] etypes) throws KrbException, IOException {
        // etypes[0] is the fallback; the first hint whose etype is in etypes replaces it, together
        // with that hint's salt and params. For example, etypes [17] and hints for 18 and then 17
        // give etype 17 with the second hint's salt.
        int etype = etypes[0];
        String salt = null;
        byte[] params = null;
        ETypeInfo2[] infos = PAData.getETypeInfo(hints);
        for (ETypeInfo2 info : infos == null ? new ETypeInfo2[0] : infos) {
            if (Arrays.stream(etypes).anyMatch(e -> e == info.getEType())) {
                etype = info.getEType();
                salt = info.getSalt();
                params = info.getParams();
                break;
            }
        }
        // When no hint matches, or the matching hint has no salt, the client's default salt is
        // used.
        if (salt == null) {
            salt = client.getSalt();
        }
        if (password != null) {
            return EncryptionKey.stringToKey(password, salt, params, etype);
        }
        EncryptionKey key = keytabKey(etype);
        // A keytab with no key of the chosen etype cannot produce the key the KDC asked for.
        if (key == null) {
            throw new KrbException(14);  // KDC_ERR_ETYPE_NOSUPP
        }
        return key;
    }

    /** The keytab's key of etype for the client, null if none. */
    private EncryptionKey keytabKey(int etype) {
        // Keys are looked up under the client's text form, and the first key of the etype is
        // returned whatever its version.
        for (KerberosKey k : keytab.getKeys(new KerberosPrincipal(client.toString()))) {
            if (k.getKeyType() == etype) {
                return new EncryptionKey(k.getEncoded(), etype, k.getVersionNumber());
            }
        }
        return null;
    }

    public Credentials getCreds() {
        return rep.getCreds();
    }

    /** The ticket as a credentials cache entry. */
    public Credential getCCreds() {
        return rep.getCCreds();
    }

    /** Forgets the password. */
    public void destroy() {
        if (password != null) {
            // The characters are overwritten before the reference is dropped, so they do not stay
            // behind in this array.
            Arrays.fill(password, ' ');
            password = null;
        }
    }
}
