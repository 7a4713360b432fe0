/*
 * Holds a principal as name components, a name type and an optional realm. It converts between the
 * "a/b@REALM" string, the DER PrincipalName and the realm-first salt string. String parsing
 * unescapes backslashes and splits on the first unescaped '@'. When there is no '@', the
 * configured default realm is filled in and marked as deduced. Equality and hashing go by
 * components and realm, never the name type; match() lets a missing realm on either side stand for
 * any realm. The DER form carries no realm, so the DER constructor and parse() take it from the
 * caller.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.util.KerberosString;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Vector;

/**
 * A Kerberos principal name with its realm (RFC 4120 PrincipalName):
 * name components written "a/b@REALM", '\' escaping '/', '@' and itself.
 */
public class PrincipalName {

    // Name types (RFC 4120 section 6.2)
    public static final int KRB_NT_UNKNOWN = 0;
    public static final int KRB_NT_PRINCIPAL = 1;
    public static final int KRB_NT_SRV_INST = 2;
    public static final int KRB_NT_SRV_HST = 3;

    /**
     * A first component equal to this, in a two-part name, marks a ticket-granting service name.
     */
    public static final String TGS_DEFAULT_SRV_NAME = "krbtgt";
    public static final char NAME_COMPONENT_SEPARATOR = '/';
    public static final char NAME_REALM_SEPARATOR = '@';

    private int nameType;
    private String[] nameStrings;
    private Realm nameRealm;
    /**
     * Set only by the string parser when the default realm was filled in; setRealm clears it.
     */
    private boolean realmDeduced;

    /**
     * name components of the given type; realm null when there is none.
     */
    public PrincipalName(String[] nameParts, int type, Realm realm) {
        // The array is cloned, so later changes to the caller's array do not reach this name.
        nameStrings = nameParts.clone();
        nameType = type;
        nameRealm = realm;
    }

    /** Parses "a/b[@REALM]"; with no realm, the default realm (if any) is taken. */
    public PrincipalName(String name, int type) throws RealmException {
        if (name == null) {
            I18NException.throwIllegalArgumentException("principal.null");
        }
        Vector<String> parts = new Vector<>();
        StringBuilder sb = new StringBuilder();
        String realm = null;
        // A backslash takes the next character literally ("a\/b" is one component "a/b"); a lone
        // trailing backslash has no next character and is kept. '/' splits components only before
        // the first '@'. After that '@' every character, '/' and '@' included, belongs to the
        // realm: "host/h@R" gives ["host","h"] with realm "R".
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '\\' && i + 1 < name.length()) {
                sb.append(name.charAt(++i));
            } else if (c == NAME_COMPONENT_SEPARATOR && realm == null) {
                parts.add(sb.toString());
                sb.setLength(0);
            } else if (c == NAME_REALM_SEPARATOR && realm == null) {
                parts.add(sb.toString());
                sb.setLength(0);
                // The empty string marks that '@' was seen, which turns off the two separator
                // branches above.
                realm = "";
            } else {
                sb.append(c);
            }
        }
        // Without '@' the buffer holds the last component; with it, the buffer holds the realm
        // text.
        if (realm == null) {
            parts.add(sb.toString());
        } else {
            realm = sb.toString();
        }
        nameStrings = parts.toArray(new String[parts.size()]);
        nameType = type;
        // "a@" leaves an empty realm, so the name gets no realm and no default lookup. Only a name
        // with no '@' takes the default realm, and a KrbException from the configuration leaves it
        // realmless.
        if (realm != null && realm.length() > 0) {
            nameRealm = new Realm(realm);
        } else if (realm == null) {
            try {
                String def = Config.getInstance().getDefaultRealm();
                if (def != null) {
                    nameRealm = new Realm(def);
                    realmDeduced = true;
                }
            } catch (KrbException e) {
                // no configuration: the name has no realm
            }
        }
    }

    /** Parses "a/b[@REALM]"; a "krbtgt/..." name is of type KRB_NT_SRV_INST, others KRB_NT_PRINCIPAL. */
    public PrincipalName(String name) throws RealmException {
        this(name, KRB_NT_PRINCIPAL);
        // Only an exact two-part "krbtgt/X" becomes KRB_NT_SRV_INST; "krbtgt" alone or
        // "krbtgt/X/Y" stays KRB_NT_PRINCIPAL.
        if (nameStrings.length == 2 && nameStrings[0].equals(TGS_DEFAULT_SRV_NAME)) {
            nameType = KRB_NT_SRV_INST;
        }
    }

    /** Parses a DER PrincipalName; its realm is given apart, as in the messages. */
    public PrincipalName(DerValue encoding, Realm realm) throws Asn1Exception, IOException {
        // Expects SEQUENCE { [0] INTEGER name type, [1] SEQUENCE OF KerberosString }, read in that
        // order. Fields are matched by tag number, the low five bits. The name type is taken with
        // no range check.
        if (encoding == null || encoding.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerValue der = encoding.getData().getDerValue();
        if ((der.getTag() & 0x1F) != 0) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        nameType = der.getData().getBigInteger().intValue();
        der = encoding.getData().getDerValue();
        if ((der.getTag() & 0x1F) != 1) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerValue seq = der.getData().getDerValue();
        if (seq.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        Vector<String> parts = new Vector<>();
        // An empty inner SEQUENCE yields zero components.
        while (seq.getData().available() > 0) {
            parts.add(new KerberosString(seq.getData().getDerValue()).toString());
        }
        // Anything after field [1] is refused.
        if (encoding.getData().available() > 0) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        nameStrings = parts.toArray(new String[parts.size()]);
        nameRealm = realm;
    }

    /**
     * Writes the same two tagged fields the DER constructor reads; the realm is not encoded.
     */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream bytes = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(nameType);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), temp);
        DerValue[] der = new DerValue[nameStrings.length];
        for (int i = 0; i < nameStrings.length; i++) {
            der[i] = new KerberosString(nameStrings[i]).toDerValue();
        }
        temp = new DerOutputStream();
        temp.putSequence(der);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), temp);
        temp = new DerOutputStream();
        temp.write(DerValue.tag_Sequence, bytes);
        return temp.toByteArray();
    }

    /**
     * Parses a principal name tagged [explicitTag], giving it realm;
     * null if it is optional and absent.
     */
    public static PrincipalName parse(DerInputStream data, byte explicitTag, boolean optional, Realm realm)
        throws Asn1Exception, IOException {
        // An absent optional field (no bytes left, or another tag number next) gives null without
        // consuming anything. A required field with the wrong tag throws ASN1_BAD_ID.
        if (optional && (data.available() == 0 || ((byte) data.peekByte() & 0x1F) != explicitTag)) {
            return null;
        }
        DerValue der = data.getDerValue();
        if (explicitTag != (der.getTag() & 0x1F)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        return new PrincipalName(der.getData().getDerValue(), realm);
    }

    /** Same name components, and same realm (or both none); the name type is not compared. */
    public boolean equals(Object obj) {
        if (!(obj instanceof PrincipalName)) {
            return false;
        }
        PrincipalName other = (PrincipalName) obj;
        return java.util.Arrays.equals(nameStrings, other.nameStrings)
            && (nameRealm == null ? other.nameRealm == null : nameRealm.equals(other.nameRealm));
    }

    public int hashCode() {
        // toString holds the escaped components and the realm, the same data equals compares, so
        // equal names hash alike.
        return toString().hashCode();
    }

    /** Same name components, and same realm where both have one. */
    public boolean match(PrincipalName other) {
        if (other == null || !java.util.Arrays.equals(nameStrings, other.nameStrings)) {
            return false;
        }
        // A null realm on either side matches any realm: "a@R" matches "a", but not "a@S".
        return nameRealm == null || other.nameRealm == null || nameRealm.equals(other.nameRealm);
    }

    public int getNameType() {
        return nameType;
    }

    public String[] getNameStrings() {
        // Returns a copy, so callers cannot alter the components.
        return nameStrings.clone();
    }

    /** The second name component (the realm of a "krbtgt/REALM" name), null if none. */
    public String getInstanceComponent() {
        // "a" gives null; "krbtgt/B" gives "B".
        return nameStrings.length >= 2 ? nameStrings[1] : null;
    }

    public Realm getRealm() {
        return nameRealm;
    }

    public String getRealmString() {
        return nameRealm == null ? null : nameRealm.toString();
    }

    public String getRealmAsString() {
        return getRealmString();
    }

    /** True when the realm was not in the name but taken from the default realm. */
    public boolean isRealmDeduced() {
        return realmDeduced;
    }

    /**
     * An explicitly set realm is never deduced; null leaves the name without a realm.
     */
    public void setRealm(Realm realm) throws RealmException {
        nameRealm = realm;
        realmDeduced = false;
    }

    public void setRealm(String realm) throws RealmException {
        // An empty string is turned down by the Realm constructor with RealmException.
        setRealm(realm == null ? null : new Realm(realm));
    }

    /** The name components, without the realm. */
    public String getNameString() {
        // Escapes each component the way the string parser unescapes it: component "a/b" prints as
        // "a\/b".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nameStrings.length; i++) {
            if (i > 0) {
                sb.append(NAME_COMPONENT_SEPARATOR);
            }
            for (char c : nameStrings[i].toCharArray()) {
                if (c == NAME_COMPONENT_SEPARATOR || c == NAME_REALM_SEPARATOR || c == '\\') {
                    sb.append('\\');
                }
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The whole name, "a/b@REALM". */
    public String getName() {
        return toString();
    }

    /** The default salt of RFC 3961: the realm followed by the name components. */
    public String getSalt() {
        // Concatenates with no separators or escaping: "svc/h@REALM" gives "REALMsvch"; with no
        // realm it is just the components.
        StringBuilder sb = new StringBuilder();
        if (nameRealm != null) {
            sb.append(nameRealm.toString());
        }
        for (String s : nameStrings) {
            sb.append(s);
        }
        return sb.toString();
    }

    public String toString() {
        // The realm text follows '@' unescaped.
        return nameRealm == null ? getNameString() : getNameString() + NAME_REALM_SEPARATOR + nameRealm;
    }
}
