/*
 * Builds the Kerberos mechanism's form of a GSS name: a PrincipalName plus the name-type Oid it
 * was created with, made from a string, from bytes, or from an existing principal. String input
 * goes through initName, which checks the type and calls canonicalizeName. That step qualifies
 * host-based service names (qualifyName, then deduceRealm), adds the default realm to user names,
 * checks realm permission and builds the principal. Export writes the principal's text as bytes
 * and parseExportName reads such bytes back. A static initializer fills the shared strings table,
 * used for charset names, error keys and debug text, and the list of supported name types.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSNameImpl;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.util.EncodingUtil;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.security.Provider;

import javax.security.auth.kerberos.ServicePermission;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * The only per-instance state is principal and nameType; equals, export, toString and getRealm
 * each check for a null principal before using it.
 */
class Krb5GSSName
		implements GSSNameSpi {

	private PrincipalName principal = null;
	private Debug debug = new Debug();
	/**
	 * The Oid reported by getStringNameType: the caller's Oid (NT_USER_NAME when none is given),
	 * kerberosNameOid for imported export names, or the value mapped from the principal's numeric
	 * type.
	 */
	private Oid nameType = null;

	/**
	 * Static and shared by every instance: set in the static initializer from strings[30], then
	 * set again on each export call.
	 */
	private static Charset charset;

	/**
	 * Parsed from strings[33] in the static initializer and left null if that parse throws.
	 */
	private static Oid kerberosNameOid;

	@Override
	public Provider getProvider() {
		return Krb5MechFactory.getProviderInstance();
	}

	@Override
	public boolean equals(GSSNameSpi other) throws GSSException {
		// Anonymous names never compare equal, not even to themselves, and a name from any other
		// GSSNameSpi class is never equal to this one.
		if (other == null || !(other instanceof Krb5GSSName) || isAnonymousName() || (other.isAnonymousName()))
			return false;

		Krb5GSSName krb5Other = (Krb5GSSName) other;

		if ((this.principal == null) || (krb5Other.principal == null)) {
			return false;
		}

		return this.principal.equals(krb5Other.principal);
	}

	@Override
	public byte[] export() throws GSSException {
		// A name with no principal exports as an empty array rather than failing.
		if (principal == null) {
			return new byte[0];
		}

		try {
			String principalName = principal.toString();

			// The charset is chosen on every call by EncodingUtil, and the choice is stored in the
			// static field, not a local one.
			if (EncodingUtil.useAlternateCharset()) {
				charset = Charset.forName(strings[6]);
			} else {
				charset = Charset.forName(strings[30]);
			}

			byte[] pName = principalName.getBytes(charset);
			int len = pName.length;

			// the name bytes (GSSNameImpl puts the length in front)
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Only the raw name bytes are written here; parseExportName treats the whole array it
			// gets as the name text.
			bos.write(pName, 0, len);

			return bos.toByteArray();
		} catch (Exception e) {
			// Any failure, including a charset lookup error, becomes BAD_NAME with the exception
			// text as the message argument.
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[31], new String[] { e.toString() });
		}

		return null;
	}

	@Override
	public Oid getMechanism() {
		return Krb5MechFactory.getMechOid();
	}

	@Override
	public String toString() {
		// A missing principal gives null, not the text "null".
		return this.principal != null ? this.principal.toString() : null;
	}

	@Override
	public boolean isAnonymousName() {
		// A name built from a PrincipalName can't be anonymous, because oidForNameType only yields
		// NT_USER_NAME or NT_HOSTBASED_SERVICE.
		return nameType != null && nameType.equals(GSSName.NT_ANONYMOUS);
	}

	static Oid[] getSupportedNameTypes() {
		return SUPPORTED_NAME_TYPES;
	}

	/**
	 * Decodes the whole array as the principal text, using the same alternate-or-default charset
	 * choice as the byte constructor, and parses it with no explicit name type.
	 */
	private PrincipalName parseExportName(byte[] externalName) throws GSSException {
		int pos = 0;
		int nameLen = externalName.length;

		if (nameLen == 0) {
			// Empty input is rejected before decoding, and the length (0) is passed as the message
			// argument.
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[4], new Integer[] { new Integer(externalName.length) });
		}

		byte[] nameBytes = new byte[nameLen];
		System.arraycopy(externalName, pos, nameBytes, 0, nameLen);

		String name = null;
		try {
			if (EncodingUtil.useAlternateCharset())
				name = new String(nameBytes, strings[6]);
			else
				name = new String(nameBytes, strings[3]);
		} catch (Exception e) {
			// Any decoding failure, such as an unsupported charset name, falls back to the
			// platform default charset.
			name = new String(nameBytes);
		}

		this.debug.out(5, strings[1] + name);

		try {
			return new PrincipalName(name);
		} catch (KrbException e) {
			// Kerberos errors keep their return code as the minor status; every other exception
			// gets minor status 0.
			I18NException.throwGSSException(GSSException.BAD_NAME, e.returnCode(), strings[5], new String[] { e.toString() });
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[2], new String[] { e.toString() });
		}

		return null;
	}

	/**
	 * A null type becomes NT_USER_NAME and a type outside SUPPORTED_NAME_TYPES is BAD_NAMETYPE;
	 * the checked Oid is stored before canonicalizeName uses it to pick its branch.
	 */
	private void initName(String name, Oid nameTypeOid) throws GSSException {
		if (name == null) {
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[22]);
		}

		if (nameTypeOid == null) {
			nameTypeOid = GSSName.NT_USER_NAME;
		} else if (!nameTypeOid.containedIn(getSupportedNameTypes())) {
			I18NException.throwGSSException(GSSException.BAD_NAMETYPE, 0, strings[24],
					new String[] { nameTypeOid.toString() });
		}

		this.nameType = nameTypeOid;
		canonicalizeName(name, nameTypeOid);
	}

	Krb5GSSName(String name, Oid nameTypeOid) throws GSSException {
		initName(name, nameTypeOid);
	}

	/**
	 * An export-name type takes the parseExportName path; every other type decodes the bytes to
	 * text and then follows the same path as the string constructor.
	 */
	Krb5GSSName(byte[] externalName, Oid nameTypeOid) throws GSSException {
		if (externalName == null) {
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[22]);
		}

		if ((nameTypeOid != null) && (nameTypeOid.equals(GSSName.NT_EXPORT_NAME))) {
			this.principal = parseExportName(externalName);
			// The recorded type is kerberosNameOid, so getStringNameType on an imported name
			// doesn't report NT_EXPORT_NAME.
			this.nameType = kerberosNameOid;
			return;
		}

		String name = null;
		try {
			if (EncodingUtil.useAlternateCharset())
				name = new String(externalName, strings[6]);
			else
				name = new String(externalName, strings[3]);
		} catch (UnsupportedEncodingException e) {
			name = new String(externalName);
		}

		initName(name, nameTypeOid);
	}

	/**
	 * The principal is adopted as given; its numeric type is mapped to an Oid, and an unmapped
	 * type such as KRB_NT_SRV_INST leaves nameType null instead of failing construction.
	 */
	Krb5GSSName(PrincipalName name) throws GSSException {
		if (name == null) {
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[22]);
		}

		this.principal = name;
		if (this.principal != null)
			try {
				int nameTypeCode = this.principal.getNameType();
				this.debug.out(5, strings[23] + nameTypeCode);
				this.nameType = oidForNameType(nameTypeCode);
			} catch (Exception e) {
				this.nameType = null;
			}
	}

	private void canonicalizeName(String name, Oid nameTypeOid)
			throws GSSException {
		String nameStr = null;
		String origStr = name;

		if ((nameTypeOid.equals(GSSName.NT_HOSTBASED_SERVICE)) || (nameTypeOid
				.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743))) {
			this.debug.out(5, strings[13] + name);
			// A name already shaped like service/host@realm is kept as given, skipping DNS and
			// realm deduction.
			if (isServicePrincipal(name)) {
				this.debug.out(5, name + strings[7]);
				nameStr = name;
			} else {
				nameStr = qualifyName(name);
				this.debug.out(5, strings[8] + nameStr);

				int k = nameStr.indexOf('@');
				if (k == -1) {
					String st = strings[9];

					I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[12],
							new String[] { st, nameStr });
				}

				// This turns service@host into service/host; replace keeps all indices, so k still
				// marks the separator.
				nameStr = nameStr.replace('@', '/');

				String hostString = nameStr.substring(k + 1);

				// The port is dropped only for the realm lookup; k > 0 keeps a leading ':' from
				// emptying the host.
				k = hostString.lastIndexOf(':');
				if (k > 0) {
					hostString = hostString.substring(0, k);
				}

				this.debug.out(5, strings[11] + hostString);

				String realm = deduceRealm(hostString);
				if (realm == null) {
					I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[10],
							new String[] { nameStr });
				}
				this.debug.out(5, strings[14] + realm);

				// origStr gets the realm-less form, so the permission check below runs before the
				// deduced realm is appended.
				origStr = nameStr;
				nameStr = nameStr + "@" + realm;
			}
		} else if (nameTypeOid.equals(GSSName.NT_USER_NAME)) {
			String realm = getDefaultRealm();

			// A user name that has no '@' gets the default realm; if there is no default realm it
			// stays unqualified.
			if (name.indexOf('@') == -1 && realm != null) {
				nameStr = name + "@" + realm;
			} else {
				nameStr = name;
			}
		} else {
			// Every other supported type, such as the UID types or kerberosNameOid, is used
			// exactly as given.
			nameStr = name;
		}

		int nameType = nameTypeCode(nameTypeOid);
		try {
			// Any failure here, including the FAILURE that checkRealmPermission throws, is
			// rewrapped as FAILURE with the exception text.
			checkRealmPermission(new PrincipalName(origStr, nameType));
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[2], new String[] { e.toString() });
		}
		try {
			this.principal = new PrincipalName(nameStr, nameType);
		} catch (KrbException e) {
			I18NException.throwGSSException(GSSException.BAD_NAME, e.returnCode(), strings[5], new String[] { e.toString() });
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[2], new String[] { e.toString() });
		}

		this.debug.out(5, strings[15] + this.principal.toString());
	}

	/**
	 * Checks only when PrincipalName filled in the realm itself, Realm.AUTODEDUCEREALM is off and
	 * a SecurityManager is installed; then the caller needs a ServicePermission on "@" plus the
	 * realm with action "-".
	 */
	private void checkRealmPermission(PrincipalName pn)
			throws GSSException {
		if (!pn.isRealmDeduced()) {
			return;
		}
		if (Realm.AUTODEDUCEREALM) {
			return;
		}

		SecurityManager sm = System.getSecurityManager();
		if (sm == null) {
			return;
		}
		try {
			sm.checkPermission(new ServicePermission("@" + pn.getRealmAsString(), "-"));
		} catch (SecurityException se) {
			// The SecurityException's detail is dropped; callers see a plain FAILURE.
			throw new GSSException(GSSException.FAILURE);
		}
	}

	@Override
	public Oid getStringNameType() {
		return this.nameType;
	}

	/**
	 * Maps KRB_NT_PRINCIPAL and KRB_NT_UNKNOWN to NT_USER_NAME and KRB_NT_SRV_HST to
	 * NT_HOSTBASED_SERVICE; KRB_NT_SRV_INST and any other code fall to BAD_NAMETYPE.
	 */
	private static Oid oidForNameType(int type) throws GSSException
			{
		Oid nameType = null;
		switch (type) {
			case PrincipalName.KRB_NT_PRINCIPAL:
			case PrincipalName.KRB_NT_UNKNOWN:
				nameType = GSSName.NT_USER_NAME;
				break;
			case PrincipalName.KRB_NT_SRV_HST:
				nameType = GSSName.NT_HOSTBASED_SERVICE;
				break;
			case PrincipalName.KRB_NT_SRV_INST:
			default:
				I18NException.throwGSSException(GSSException.BAD_NAMETYPE, 0, strings[0], new Integer[] { new Integer(type) });
		}

		return nameType;
	}

	/**
	 * Both host-based Oids map to KRB_NT_SRV_HST, user names and kerberosNameOid map to
	 * KRB_NT_PRINCIPAL, and every other Oid maps to KRB_NT_UNKNOWN.
	 */
	private static int nameTypeCode(Oid oid) throws GSSException {
		if ((oid.equals(GSSName.NT_USER_NAME)) || (oid.equals(kerberosNameOid))) {
			return PrincipalName.KRB_NT_PRINCIPAL;
		}
		if ((oid.equals(GSSName.NT_HOSTBASED_SERVICE)) || (oid.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743))) {
			return PrincipalName.KRB_NT_SRV_HST;
		}

		return PrincipalName.KRB_NT_UNKNOWN;
	}

	/**
	 * "HTTP/host@REALM" is true; "/host@R" is false because the slash is at index 0; "HTTP/host"
	 * is false, and so is "a@b/c", because no '@' follows the slash.
	 */
	private boolean isServicePrincipal(String name) {
		int index = name.indexOf('/');
		if (index <= 0) {
			return false;
		}

		// The search starts at the slash itself, so any hit is greater than index and the test
		// just means an '@' follows.
		if (name.indexOf('@', index) > index) {
			return true;
		}

		return false;
	}

	/**
	 * Order of sources: the configuration value looked up for this host under key strings[28],
	 * then the default realm, then the host's domain in upper case.
	 */
	private String deduceRealm(String hostName)
			throws GSSException {
		Config theConfig = null;
		try {
			theConfig = Config.getInstance();
		} catch (KrbException e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[29], new String[] { e.toString() });
		}

		String realm = theConfig.getDefault(hostName, strings[28]);
		if (realm == null) {
			realm = getDefaultRealm();
		}
		if (realm != null) {
			return realm;
		}

		// Fall back to the upper-cased domain part of the host name
		String domain = null;
		this.debug.out(5, strings[27]);

		int k = hostName.indexOf('.');
		if (k != -1) {
			domain = hostName.substring(k);
		}
		if (domain != null) {
			this.debug.out(5, strings[26] + domain);
		}

		if ((realm == null) && (domain != null)) {
			this.debug.out(5, strings[25]);

			realm = domain.substring(1).toUpperCase();
		}

		return realm;
	}

	/**
	 * Splits service@host, using the local host name when there is no '@' ("HTTP" becomes "HTTP@"
	 * plus that name), optionally canonicalizes the host through DNS, and lower-cases only the
	 * host.
	 */
	private String qualifyName(String name) throws GSSException {
		try {
			String separator = new Character('@').toString();

			int k = name.indexOf('@');

			String hostName;
			String service;
			if (k == -1) {
				hostName = InetAddress.getLocalHost().getHostName();
				service = name;
			} else {
				if ((name.startsWith(separator)) || (name.endsWith(separator))) {
					I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[21],
							new String[] { name, separator });
				}

				// The startsWith test above ensures k > 0, so k - 1 is in range; an '@' preceded
				// by a backslash is rejected.
				if (name.charAt(k - 1) == '\\') {
					I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[20],
							new String[] { name, separator });
				}

				if (name.indexOf('@', k + 1) != -1) {
					I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[19],
							new String[] { name, separator });
				}

				hostName = name.substring(k + 1);
				service = name.substring(0, k);
			}

			if (Config.getInstance().useDNS_Realm()) {
				String hostFullName;
				try {
					// The host is resolved to an address and that address's text is looked up
					// again, so getHostName does a reverse lookup; any failure keeps the host as
					// given.
					InetAddress primaryAddress = InetAddress.getByName(hostName);

					InetAddress givenAddress = InetAddress.getByName(primaryAddress.getHostAddress());

					hostFullName = givenAddress.getHostName();
					this.debug.out(5, strings[17] + hostFullName);
				} catch (Exception e) {
					this.debug.out(5, strings[16]);
					hostFullName = null;
				}
				if (hostFullName != null) {
					hostName = hostFullName;
				}
			}

			return service + separator + hostName.toLowerCase();
		} catch (GSSException e) {
			// GSSExceptions from the checks above pass through unchanged; anything else, such as a
			// local host lookup or configuration error, becomes FAILURE.
			throw e;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[18],
					new String[] { e.toString() });
		}

		return null;
	}

	/**
	 * Uses the principal's realm, falling back to the configured default realm; the result can
	 * still be null.
	 */
	String getRealm() {
		String realm = null;

		if (this.principal != null) {
			realm = this.principal.getRealmString();
		}

		if (realm == null) {
			realm = getDefaultRealm();
		}

		return realm;
	}

	PrincipalName getPrincipalName() {
		return this.principal;
	}

	static String formatPrincipal(String name)
			throws GSSException {
		PrincipalName prin = parsePrincipal(name);
		return prin.toString();
	}

	/**
	 * Names are parsed as host-based services, so they are qualified and given a realm unless
	 * already in service/host@realm form; a null name is replaced by strings[32].
	 */
	static PrincipalName parsePrincipal(String name)
			throws GSSException {
		String prin = name;
		if (prin == null) {
			prin = strings[32];
		}

		Krb5GSSName krb5Name = new Krb5GSSName(prin, GSSName.NT_HOSTBASED_SERVICE);

		return krb5Name.getPrincipalName();
	}

	/**
	 * A configuration error yields null instead of throwing, and so does a missing default realm.
	 */
	static String getDefaultRealm() {
		Config config = null;
		try {
			config = Config.getInstance();
		} catch (KrbException e1) {
			return null;
		}
		String defaultRealm = null;
		try {
			defaultRealm = config.getDefaultRealm();
		} catch (KrbException e) {
		}
		return defaultRealm;
	}

	/**
	 * Holds eight entries checked by initName; the last is kerberosNameOid.
	 */
	private static final Oid[] SUPPORTED_NAME_TYPES;

	/**
	 * Holds 34 entries, each indexed by position across this class, so adding or reordering
	 * entries shifts every use.
	 */
	private static final String[] strings;

	// Decodes the string table, then sets up the charset and the supported name types
	static {
		// A state machine: xorIndex starts at -1, so the default case fills slot 0, and each
		// numbered case n fills slot n+1 and loads the next input; case 32 fills slot 33, then
		// sets up the dependent static fields and exits.
		String[] table = new String[34];
		String[] s = table;
		int cursor = 0;
		String str = "x\003^d/r\034Y\177#r\025w##G\010L4";
		int xorIndex = -1;
		decode:
		while (true)
			switch (xorIndex) {
				case 0:
					s[cursor] = decryptString(xorChars(str));
					s = table;
					cursor = 2;
					str = "x\003^d/r\034Y\177\"a\024]%$U\020U=$w";
					xorIndex = 1;
					break;
				case 1:
					s[cursor] = decryptString(xorChars(str));
					s = table;
					cursor = 3;
					str = "Z\"s|y+D\005|p";
					xorIndex = 2;
					break;
				case 2:
					s[cursor] = decryptString(xorChars(str));
					s = table;
					cursor = 4;
					str = "x\003^d/r\034Y\177$k\001S#5@\031S#5";
					xorIndex = 3;
					break;
				case 3:
					s[cursor] = decryptString(xorChars(str));
					s = table;
					cursor = 5;
					str = "x\003^d/r\034Y\177(}\007]=(w";
					xorIndex = 4;
					break;
				case 4:
					s[cursor] = decryptString(xorChars(str));
					s = table;
					cursor = 6;
					str = "F%z|y";
					xorIndex = 5;
					break;
				case 5:
					s[cursor] = decryptString(xorChars(str));
					s = table;
					cursor = 7;
					str = "3\030Oq \177\003Y0%jQ]q'f\035Pq2v\003J8\"vQL#(}\022U! \177";
					xorIndex = 6;
					break;
				case 6:
					s[cursor] = decryptString(xorChars(str));
					s = table;
					cursor = 8;
					str = "B\004]=(u\030Y5a{\036O%lq\020O4%3\037]<$)Q";
					xorIndex = 7;
					break;
				case 7:
					s[cursor] = decryptString(xorChars(str));
					s = table;
					cursor = 9;
					str = "\022";
					xorIndex = 8;
					break;
				case 8:
					s[cursor] = decryptString(xorChars(str));
					s = table;
					cursor = 10;
					str = "x\003^d/r\034Y\177/|#Y0-~";
					xorIndex = 9;
					break;
				case 9:
					s[cursor] = decryptString(xorChars(str));
					s = table;
					cursor = 11;
					str = "[\036O%au\036Nq3v\020P<a\177\036S:4cK\034";
					xorIndex = 10;
					break;
				case 10:
					s[cursor] = decryptString(xorChars(str));
					s = table;
					cursor = 12;
					str = "x\003^d/r\034Y\177/|\"Y! a\020H>3";
					xorIndex = 11;
					break;
				case 11:
					s[cursor] = decryptString(xorChars(str));
					s = table;
					cursor = 13;
					str = "P\020R>/z\022]=(i\030R6a{\036O%lq\020O4%3\002Y#7z\022Yq/r\034Yka";
					xorIndex = 12;
					break;
				case 12:
					s[cursor] = decryptString(xorChars(str));
					s = table;
					cursor = 14;
					str = "A\024]=,)Q";
					xorIndex = 13;
					break;
				case 13:
					s[cursor] = decryptString(xorChars(str));
					s = table;
					cursor = 15;
					str = "X\024N3$a\036Oq1a\030R2(c\020Pka";
					xorIndex = 14;
					break;
				case 14:
					s[cursor] = decryptString(xorChars(str));
					s = table;
					cursor = 16;
					str = "P\036I=%3\037S%aa\024O>-e\024\034%)vQ_0/|\037U2 \177QT>2gQR0,v";
					xorIndex = 15;
					break;
				case 15:
					s[cursor] = decryptString(xorChars(str));
					s = table;
					cursor = 17;
					str = "P\020R>/z\022]=a{\036O%a}\020Q4{3";
					xorIndex = 16;
					break;
				case 16:
					s[cursor] = decryptString(xorChars(str));
					s = table;
					cursor = 18;
					str = "x\003^d/r\034Y\1770f\020P8'j7]8-v\025";
					xorIndex = 17;
					break;
				case 17:
					s[cursor] = decryptString(xorChars(str));
					s = table;
					cursor = 19;
					str = "x\003^d/r\034Y\177,f\035H8\022v\001";
					xorIndex = 18;
					break;
				case 18:
					s[cursor] = decryptString(xorChars(str));
					s = table;
					cursor = 20;
					str = "x\003^d/r\034Y\177$`\022]!$w\"Y!";
					xorIndex = 19;
					break;
				case 19:
					s[cursor] = decryptString(xorChars(str));
					s = table;
					cursor = 21;
					str = "x\003^d/r\034Y\177$w\026Y\002$c";
					xorIndex = 20;
					break;
				case 20:
					s[cursor] = decryptString(xorChars(str));
					s = table;
					cursor = 22;
					str = "x\003^d/r\034Y\177/f\035P";
					xorIndex = 21;
					break;
				case 21:
					s[cursor] = decryptString(xorChars(str));
					s = table;
					cursor = 23;
					str = "C\003U?\"z\001]=a}\020Q4ag\010L4{3";
					xorIndex = 22;
					break;
				case 22:
					s[cursor] = decryptString(xorChars(str));
					s = table;
					cursor = 24;
					str = "x\003^d/r\034Y\1774}\002I!1|\003H4%G\010L4";
					xorIndex = 23;
					break;
				case 23:
					s[cursor] = decryptString(xorChars(str));
					s = table;
					cursor = 25;
					str = "F\002U?&3\005T4af\001L43>\022]\"$wQX>,r\030Rq `QN4 \177\034";
					xorIndex = 24;
					break;
				case 24:
					s[cursor] = decryptString(xorChars(str));
					s = table;
					cursor = 26;
					str = "W\036Q0(}K\034";
					xorIndex = 25;
					break;
				case 25:
					s[cursor] = decryptString(xorChars(str));
					s = table;
					cursor = 27;
					str = "]\036\034#$r\035Qq'|\004R5au\036Nq5{\024\0349.`\005\007q5a\010U?&3\030H\"aw\036Q0(}";
					xorIndex = 26;
					break;
				case 26:
					s[cursor] = decryptString(xorChars(str));
					s = table;
					cursor = 28;
					str = "w\036Q0(}.N4 \177\034";
					xorIndex = 27;
					break;
				case 27:
					s[cursor] = decryptString(xorChars(str));
					s = table;
					cursor = 29;
					str = "x\003^d/r\034Y\177\"|\037Z8&";
					xorIndex = 28;
					break;
				case 28:
					s[cursor] = decryptString(xorChars(str));
					s = table;
					cursor = 30;
					str = "Z\"s|y+D\005|p";
					xorIndex = 29;
					break;
				case 29:
					s[cursor] = decryptString(xorChars(str));
					s = table;
					cursor = 31;
					str = "x\003^d/r\034Y\177$k\001S#5U\020U=$w";
					xorIndex = 30;
					break;
				case 30:
					s[cursor] = decryptString(xorChars(str));
					s = table;
					cursor = 32;
					str = "{\036O%";
					xorIndex = 31;
					break;
				case 31:
					s[cursor] = decryptString(xorChars(str));
					s = table;
					cursor = 33;
					str = "\"_\016\177y'A\022`p D\011eo\"_\016\177s=@";
					xorIndex = 32;
					break;
				case 32:
					s[cursor] = decryptString(xorChars(str));
					strings = table;
					// The initial charset comes from the same table slot as export's default
					// branch.
					charset = Charset.forName(strings[30]);
					try {
						kerberosNameOid = new Oid(strings[33]);
					} catch (Exception ex) {
						// A failed Oid parse is only logged; class loading goes on with
						// kerberosNameOid null.
						new Debug().out(5, decryptString(xorChars("P\020R?.gQ_#$r\005Yq5{\024\034\032$a\023Y#.`QL#(}\022U! \177QR0,vQs\030\005)Q")) + ex);
					}
					SUPPORTED_NAME_TYPES = new Oid[] { GSSName.NT_HOSTBASED_SERVICE, GSSName.NT_USER_NAME,
							GSSName.NT_MACHINE_UID_NAME, GSSName.NT_STRING_UID_NAME, GSSName.NT_EXPORT_NAME,
							GSSName.NT_ANONYMOUS, GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743, kerberosNameOid };
					break decode;
				default:
					s[cursor] = decryptString(xorChars(str));
					s = table;
					cursor = 1;
					str = "Z\034L>3g\024Xq$k\001S#5v\025\034? ~\024\006q";
					xorIndex = 0;
			}
	}

	// First decoding stage: single-character strings get their character flipped
	private static char[] xorChars(String s)
	{
		char[] str = s.toCharArray();
		char[] current = str;
		int len;
		char[] chars;
		do
		{
			len = current.length;
			chars = str;
			// Inputs of two or more characters return the array from toCharArray untouched, and
			// decryptString then rewrites that array in place.
			if (len >= 2) {
				return chars;
			}
			str = chars;
			current = chars;
		}
		while (len == 0);
		chars = str;
		current[0] ^= 0x41;
		return chars;
	}

	// Second decoding stage: XOR each character with a repeating five-value key
	private static String decryptString(char[] strChars)
	{
		int i = strChars.length;
		int j = 0;
		int len = i;
		char[] arr = strChars;
		// For length 1, flag starts false, so the single character is XORed before the first
		// length check.
		boolean flag = i > 1;
		while (true)
		{
			if (flag) {
				if (len <= j) {
					return new String(arr).intern();
				}
				flag = false;
				continue;
			}
			char[] arrayOfChar = arr;
			int index = j;
			while (true)
			{
				char n = arrayOfChar[index];
				int k;
				// The key depends on position modulo 5: 0 uses 19, 1 uses 113, 2 uses 60, 3 uses
				// 81 and 4 uses 65; so the character at index 7 (7 % 5 = 2) is XORed with 60.
				switch (j % 5)
				{
				default:
					k = 65;
					break;
				case 3:
					k = 81;
					break;
				case 2:
					k = 60;
					break;
				case 1:
					k = 113;
					break;
				case 0:
					k = 19;
				}
				arrayOfChar[index] = ((char)(n ^ k));
				j++;
				// After each character, flag goes back to true so the outer loop checks the length
				// before moving on; the result is interned once every position is processed.
				if (len != 0) {
					flag = true;
					break;
				}
				arrayOfChar = arr;
				index = len;
			}
		}
	}
}
