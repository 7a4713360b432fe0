/*
 * Wraps a non-empty realm string and encodes or parses it as a DER KerberosString. Both
 * constructors refuse an empty name with REALM_NULL, so a Realm never holds an empty string.
 * getRealmsList builds a cross-realm path from [capaths] in Config, and otherwise by walking
 * dotted realm names up to a shared suffix and back down.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.util.KerberosString;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Vector;

/**
 * A Kerberos realm (RFC 4120 Realm ::= KerberosString).
 */
public class Realm {

    /** When true, a realm filled in from the default realm needs no permission check. */
    public static boolean AUTODEDUCEREALM = false;

    private String realm;

    public Realm(String name) throws RealmException {
        if (name == null || name.length() == 0) {
            throw new RealmException(Krb5.REALM_NULL);
        }
        realm = name;
    }

    /** Parses a DER KerberosString. */
    public Realm(DerValue encoding) throws Asn1Exception, RealmException, IOException {
        realm = new KerberosString(encoding).toString();
        if (realm.length() == 0) {
            throw new RealmException(Krb5.REALM_NULL);
        }
    }

    public boolean equals(Object obj) {
        // Exact, case-sensitive comparison of the realm text.
        return obj instanceof Realm && realm.equals(((Realm) obj).realm);
    }

    public int hashCode() {
        return realm.hashCode();
    }

    public String toString() {
        return realm;
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        return new KerberosString(realm).toDerValue().toByteArray();
    }

    /**
     * Parses a realm tagged [explicitTag]; null if it is optional and absent.
     */
    public static Realm parse(DerInputStream data, byte explicitTag, boolean optional)
        throws Asn1Exception, IOException, RealmException {
        // Same absent-field rule as PrincipalName.parse: null without consuming, or ASN1_BAD_ID
        // when required.
        if (optional && (data.available() == 0 || ((byte) data.peekByte() & 0x1F) != explicitTag)) {
            return null;
        }
        DerValue der = data.getDerValue();
        if (explicitTag != (der.getTag() & 0x1F)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        return new Realm(der.getData().getDerValue());
    }

    /**
     * The realms a client of realm cRealm goes through to reach realm sRealm:
     * cRealm first, then the intermediate realms (sRealm itself not included).
     * The path comes from [capaths] of krb5.conf, else from the realm hierarchy.
     */
    public static String[] getRealmsList(String cRealm, String sRealm) throws KrbException {
        // Null when no path is needed or a realm is missing.
        if (cRealm == null || sRealm == null || cRealm.equals(sRealm)) {
            return null;
        }
        Vector<String> path = new Vector<>();
        path.add(cRealm);
        String[] capath = Config.getInstance().getCapath(cRealm, sRealm);
        if (capath != null) {
            for (String r : capath) {
                // "." entries, repeats and the service realm are dropped; cRealm stays first.
                if (!r.equals(".") && !path.contains(r) && !r.equals(sRealm)) {
                    path.add(r);
                }
            }
        } else {
            // up from the client realm to the common suffix, then down to the service realm
            String common = sRealm;
            // Shortens sRealm label by label until it equals cRealm or is a dot-suffix of it; null
            // means no shared suffix, leaving the path as just cRealm.
            while (common != null && !cRealm.equals(common) && !cRealm.endsWith("." + common)) {
                common = parent(common);
            }
            if (common != null) {
                // Climbs from cRealm's parent while the realm is still longer than the shared
                // suffix.
                for (String r = parent(cRealm); r != null && r.length() > common.length(); r = parent(r)) {
                    path.add(r);
                }
                if (!common.equals(cRealm) && !common.equals(sRealm)) {
                    path.add(common);
                }
                int up = path.size();
                for (String r = parent(sRealm); r != null && r.length() > common.length(); r = parent(r)) {
                    // Inserting every realm at the same index reverses the upward walk, so the
                    // path descends. For "A.B.C" to "F.E.D.C" this gives [A.B.C, B.C, C, D.C,
                    // E.D.C].
                    path.add(up, r);
                }
            }
        }
        return path.toArray(new String[path.size()]);
    }

    private static String parent(String realm) {
        // Drops the first label: "B.C" gives "C", and "C" gives null.
        int dot = realm.indexOf('.');
        return dot < 0 ? null : realm.substring(dot + 1);
    }
}
