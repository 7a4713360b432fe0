/*
 * Reads the Kerberos configuration file into nested hash tables and answers lookups from it,
 * letting system properties override the default realm and the KDC list. getInstance creates the
 * shared instance lazily and refresh replaces it. The constructor reads the file through parse,
 * which fills stanzaTable. Every lookup goes through getDefault or the private helpers values and
 * subsection, which return null rather than throwing when a section, key or string value is
 * absent. A missing file leaves stanzaTable empty, so every lookup then yields null or its stated
 * default.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The Kerberos configuration: krb5.conf (system property java.security.krb5.conf,
 * else /etc/krb5.conf) in MIT's format: [section] lines, "key = value" relations
 * (a key may repeat), "key = {" ... "}" subsections, '#' and ';' comment lines.
 * The system properties java.security.krb5.realm and java.security.krb5.kdc
 * override the default realm and the KDCs.
 */
public class Config {

    /**
     * Shared instance, guarded by the class lock through getInstance and refresh.
     */
    private static Config singleton;

    /** section name → (key → Vector of String values or Hashtable subsections) */
    private final Hashtable<String, Hashtable<String, Vector<Object>>> stanzaTable = new Hashtable<>();

    /**
     * Set only by resetDefaultRealm; it lives in this instance, so refresh discards it.
     */
    private String defaultRealm;

    private static Krb5Debug debug = new Krb5Debug("Config:");

    public static synchronized Config getInstance() throws KrbException {
        if (singleton == null) {
            singleton = new Config();
        }
        return singleton;
    }

    /** Reads the configuration again. */
    public static synchronized void refresh() throws KrbException {
        singleton = new Config();
    }

    private Config() throws KrbException {
        String fileName = System.getProperty("java.security.krb5.conf", "/etc/krb5.conf");
        File file = new File(fileName);
        if (!file.exists()) {
            if (Krb5Debug.on(Krb5Debug.CONFIG)) {
                debug.out(Krb5Debug.CONFIG, "no configuration file " + fileName);
            }
            return;
        }
        if (Krb5Debug.on(Krb5Debug.CONFIG)) {
            debug.out(Krb5Debug.CONFIG, "reading " + fileName);
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                                                                           StandardCharsets.UTF_8))) {
            parse(in, fileName);
        } catch (IOException e) {
            // Read failures become a KrbException carrying the file name and the cause text. The
            // singleton field then keeps its old value, since the assignment in getInstance or
            // refresh never runs.
            throw new KrbException("config.file.read", new Object[] { fileName, e.toString() });
        }
    }

    private void parse(BufferedReader in, String fileName) throws IOException, KrbException {
        // Stack of the tables being filled: index 0 is the current top-level section, each later
        // entry is a nested key = { subsection, and the last one receives new relations.
        Vector<Hashtable<String, Vector<Object>>> open = new Vector<>();
        String line;
        int lineNumber = 0;
        while ((line = in.readLine()) != null) {
            lineNumber++;
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            // Section headers are recognized only outside subsections; inside braces a bracketed
            // line falls through to relation parsing. Reopening an existing name appends to the
            // same table, so a section split across the file is merged.
            if (open.size() <= 1 && line.startsWith("[") && line.endsWith("]")) {
                String name = line.substring(1, line.length() - 1).trim();
                Hashtable<String, Vector<Object>> section = stanzaTable.get(name);
                if (section == null) {
                    section = new Hashtable<>();
                    stanzaTable.put(name, section);
                }
                open.clear();
                open.add(section);
                continue;
            }
            // A lone } only closes a subsection; at top level it falls through and fails as a line
            // without =.
            if (line.equals("}") && open.size() > 1) {
                open.remove(open.size() - 1);
                continue;
            }
            int eq = line.indexOf('=');
            // A line is rejected when it has no =, starts with =, or comes before any [section];
            // for example x = 1 as the first line throws config.line.bad with line number 1.
            if (eq <= 0 || open.isEmpty()) {
                if (eq < 0 && (line.startsWith("include") || line.startsWith("module"))) {
                    continue;  // MIT directives this reader does not follow
                }
                throw new KrbException("config.line.bad", new Object[] { fileName, lineNumber, line });
            }
            // Only the first = splits the line, so a value may itself contain =.
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            Hashtable<String, Vector<Object>> current = open.lastElement();
            Vector<Object> values = current.get(key);
            if (values == null) {
                values = new Vector<>();
                current.put(key, values);
            }
            // key = { adds a new table to the key's values and pushes it, so the following
            // relations land inside it until the matching }.
            if (value.equals("{")) {
                Hashtable<String, Vector<Object>> sub = new Hashtable<>();
                values.add(sub);
                open.add(sub);
            } else {
                // One pair of surrounding double quotes is stripped; a lone quote character is
                // kept because its length is 1.
                if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                values.add(value);
            }
        }
        // A subsection still open at end of file fails, reporting the last line number.
        if (open.size() > 1) {
            throw new KrbException("config.line.bad", new Object[] { fileName, lineNumber, "{" });
        }
    }

    /** The string values of key in a section (or a subsection), null if none. */
    private static Vector<String> values(Hashtable<String, Vector<Object>> section, String key) {
        // Subsection tables among the values are skipped, so a key holding only subsections yields
        // null, the same as a missing key.
        Vector<Object> v = section == null ? null : section.get(key);
        if (v == null) {
            return null;
        }
        Vector<String> result = new Vector<>();
        for (Object o : v) {
            if (o instanceof String) {
                result.add((String) o);
            }
        }
        return result.isEmpty() ? null : result;
    }

    /** The subsection key = { ... } of a top-level section, null if none. */
    @SuppressWarnings("unchecked")
    private Hashtable<String, Vector<Object>> subsection(String section, String key) {
        // Returns the first table among the key's values, so a repeated key = { block after the
        // first is never reached.
        Hashtable<String, Vector<Object>> s = stanzaTable.get(section);
        Vector<Object> v = s == null ? null : s.get(key);
        if (v != null) {
            for (Object o : v) {
                if (o instanceof Hashtable) {
                    return (Hashtable<String, Vector<Object>>) o;
                }
            }
        }
        return null;
    }

    /**
     * The value of name in [section], or in the [realms] subsection named section;
     * the values of a repeated key joined by spaces; null if none. In [domain_realm]
     * a host name also matches its ".domain" entries.
     */
    public String getDefault(String name, String section) {
        if (name == null || section == null) {
            return null;
        }
        // A name that is not a top-level section is tried as a realm under [realms], so
        // getDefault("kdc", realmName) reads that realm's block.
        Hashtable<String, Vector<Object>> s = stanzaTable.get(section);
        if (s == null) {
            s = subsection("realms", section);
        }
        Vector<String> v = values(s, name);
        if (v == null && section.equals("domain_realm")) {
            String host = name.toLowerCase();
            v = values(s, host);
            for (int dot = host.indexOf('.'); v == null && dot >= 0; dot = host.indexOf('.', dot + 1)) {
                v = values(s, host.substring(dot));
            }
        }
        if (v == null) {
            return null;
        }
        // Repeated values are joined with single spaces, so kdc = a and kdc = b give "a b".
        StringBuilder sb = new StringBuilder(v.get(0));
        for (int i = 1; i < v.size(); i++) {
            sb.append(' ').append(v.get(i));
        }
        return sb.toString();
    }

    /** The integer value of name in section, Integer.MIN_VALUE if none or not a number. */
    public int getDefaultIntValue(String name, String section) {
        String value = getDefault(name, section);
        if (value != null) {
            try {
                // A repeated key joins into a string such as "5 6", which fails to parse and also
                // gives Integer.MIN_VALUE.
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                if (Krb5Debug.on(Krb5Debug.CONFIG)) {
                    debug.out(Krb5Debug.CONFIG, name + " is not a number: " + value);
                }
            }
        }
        return Integer.MIN_VALUE;
    }

    /** True if name in section is true, yes, on or 1. */
    public boolean getDefaultBooleanValue(String name, String section) {
        return isTrue(getDefault(name, section));
    }

    private static boolean isTrue(String value) {
        // Matching ignores case except for 1; null or any other text counts as false.
        return value != null && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes")
                                 || value.equalsIgnoreCase("on") || value.equals("1"));
    }

    /**
     * The default realm: as reset, else java.security.krb5.realm, else
     * [libdefaults] default_realm; null if none.
     */
    public String getDefaultRealm() throws KrbException {
        if (defaultRealm != null) {
            return defaultRealm;
        }
        String realm = System.getProperty("java.security.krb5.realm");
        return realm != null ? realm : getDefault("default_realm", "libdefaults");
    }

    /** Sets the default realm in memory. */
    public void resetDefaultRealm(String realm) {
        defaultRealm = realm;
    }

    /**
     * The KDCs ("host[:port]") of a realm: java.security.krb5.kdc, else the kdc
     * entries of [realms] realm; null if none.
     */
    public String[] getKDCList(String realm) throws KrbException {
        String kdcs = System.getProperty("java.security.krb5.kdc");
        if (kdcs == null) {
            // With no realm given, the realm from getDefaultRealm is used; the kdc entries come
            // back in file order.
            Vector<String> v = values(subsection("realms", realm == null ? getDefaultRealm() : realm), "kdc");
            return v == null ? null : v.toArray(new String[v.size()]);
        }
        // The property is split on spaces and commas, so "k1, k2" gives two entries, and a value
        // made only of separators yields null.
        StringTokenizer st = new StringTokenizer(kdcs, " ,");
        String[] list = new String[st.countTokens()];
        for (int i = 0; i < list.length; i++) {
            list[i] = st.nextToken();
        }
        return list.length == 0 ? null : list;
    }

    /**
     * The intermediate realms of [capaths] from cRealm to sRealm, in order
     * ("." for none); null if the path is not configured.
     */
    public String[] getCapath(String cRealm, String sRealm) {
        // Reads the sRealm key in the cRealm block of [capaths]; every value is split on spaces
        // and commas and the pieces are concatenated in order, with "." kept as a token.
        Vector<String> v = values(subsection("capaths", cRealm), sRealm);
        if (v == null) {
            return null;
        }
        Vector<String> path = new Vector<>();
        for (String s : v) {
            StringTokenizer st = new StringTokenizer(s, " ,");
            while (st.hasMoreTokens()) {
                path.add(st.nextToken());
            }
        }
        return path.toArray(new String[path.size()]);
    }

    /** Whether requests carry the client addresses: [libdefaults] noaddresses (default true) is false. */
    public boolean useAddresses() {
        String value = getDefault("noaddresses", "libdefaults");
        // The setting is inverted: addresses are used only when noaddresses is present and not
        // true, so an absent setting gives false.
        return value != null && !isTrue(value);
    }

    /** Whether KDCs are looked up in DNS: [libdefaults] dns_lookup_kdc (default true). */
    public boolean useDNS_KDC() {
        String value = getDefault("dns_lookup_kdc", "libdefaults");
        // Absent means true here, unlike dns_lookup_realm, which goes through isTrue and is false
        // when absent.
        return value == null || isTrue(value);
    }

    /** Whether host realms are looked up in DNS: [libdefaults] dns_lookup_realm (default false). */
    public boolean useDNS_Realm() {
        return getDefaultBooleanValue("dns_lookup_realm", "libdefaults");
    }

    /** The number of an encryption type name (MIT names), -1 if unknown. */
    public static int getType(String input) {
        if (input == null) {
            return -1;
        }
        // Names are trimmed and compared in lower case; several aliases map to the same constant,
        // and anything else gives -1.
        String name = input.trim().toLowerCase();
        if (name.equals("null")) {
            return EncryptedData.ETYPE_NULL;
        } else if (name.equals("des-cbc-crc")) {
            return EncryptedData.ETYPE_DES_CBC_CRC;
        } else if (name.equals("des-cbc-md4")) {
            return EncryptedData.ETYPE_DES_CBC_MD4;
        } else if (name.equals("des-cbc-md5")) {
            return EncryptedData.ETYPE_DES_CBC_MD5;
        } else if (name.equals("des3-cbc-sha1") || name.equals("des3-hmac-sha1")
                   || name.equals("des3-cbc-sha1-kd")) {
            return EncryptedData.ETYPE_DES3_CBC_SHA1;
        } else if (name.equals("aes128-cts-hmac-sha1-96") || name.equals("aes128-cts")) {
            return EncryptedData.KERB_ETYPE_AES_HMAC_SHA1_128;
        } else if (name.equals("aes256-cts-hmac-sha1-96") || name.equals("aes256-cts")) {
            return EncryptedData.KERB_ETYPE_AES_HMAC_SHA1_256;
        } else if (name.equals("arcfour-hmac") || name.equals("rc4-hmac") || name.equals("arcfour-hmac-md5")) {
            return EncryptedData.KERB_ETYPE_RC4_HMAC;
        } else if (name.equals("arcfour-hmac-exp") || name.equals("rc4-hmac-exp")
                   || name.equals("arcfour-hmac-md5-exp")) {
            return EncryptedData.KERB_ETYPE_RC4_HMAC_EXP;
        }
        return -1;
    }
}
