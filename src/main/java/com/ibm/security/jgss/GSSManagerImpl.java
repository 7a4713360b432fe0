package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class GSSManagerImpl extends GSSManager
{

	public static Oid MECH_TYPE_KRB5;

	public static Oid MECH_TYPE_KRB5_RFC1510;
	public static Oid MECH_TYPE_SPKM1;
	public static Oid MECH_TYPE_SPKM2;
	public static Oid MECH_TYPE_SPNEGO;
	public static final String GSS_PROVIDER_PROPERTY_PREFIX = "GssApiMechanism.";
	public static final int GSS_PROVIDER_PROPERTY_PREFIX_LEN = GSS_PROVIDER_PROPERTY_PREFIX
			.length();

	private MechanismManager mechManager = null;

	private static final String[] strings = new String[9];

	static {
		strings[0] = xorToString(xorToChars(
				"4s8\014\0036W8G\011\037u)V\002+m"));

		strings[1] = xorToString(xorToChars(
				"4s8\014\0036W%L\031<l>d\014:`%P\024"));

		strings[2] = xorToString(xorToChars(
				"4s8\014\0036Z+O\010\037u)V\002+m"));

		strings[3] = xorToString(xorToChars(
				"-f?G"));

		strings[4] = xorToString(xorToChars(
				"h:y\014Xw%d\027Ck"));

		strings[5] = xorToString(xorToChars(
				"h:y\014[w%d\027Cl:{\014\\"));

		strings[6] = xorToString(xorToChars(
				"h:y\014[w%d\027Cl:{\014_"));

		strings[7] = xorToString(xorToChars(
				"h:x\014Um$d\023\\j!\177\026Ch:x\014_"));

		strings[8] = xorToString(xorToChars(
				"h:y\014[w%d\027Cl:x"));

		try {
			MECH_TYPE_KRB5 = new Oid(strings[7]);
			MECH_TYPE_KRB5_RFC1510 = new Oid(strings[4]);
			MECH_TYPE_SPKM1 = new Oid(strings[5]);
			MECH_TYPE_SPKM2 = new Oid(strings[6]);
			MECH_TYPE_SPNEGO = new Oid(strings[8]);
		} catch (Exception e) {
			Debug debug = new Debug();
			debug.out(Debug.OPTS_CAT_CREDENTIAL, xorToString(xorToChars(
					"\032{?N\011yz%VM:f/C\031<4>J\010yy/A\0058z#Q\000y[\003f\036c4")) + e);
		}
	}

	public GSSManagerImpl(GSSCaller caller) throws GSSException {
		mechManager = new MechanismManager(caller);
	}

	/**
	 * Construct a new manager with no caller specified.
	 */
	public GSSManagerImpl() throws GSSException {
		mechManager = new MechanismManager(GSSCaller.CALLER_UNKNOWN);
	}

	/**
	 * Returns the available mechanisms
	 */
	public Oid[] getMechs() {
		return mechManager.getMechs();
	}

	/**
	 * Returns the set of mechanisms that support the supplied name type.
	 * 
	 * @param nameType
	 *            the Oid of the name type that the mechanism should support
	 * @return the mechanisms that support that name type.
	 */
	public Oid[] getMechsForName(Oid nameType) {

		if ((nameType != null)
				&& (nameType.equals(GSSNameImpl.legacyHostBasedNameType)))
			nameType = GSSName.NT_HOSTBASED_SERVICE;
		return mechManager.getMechsForName(nameType);
	}

	/**
	 * Returns the set of nametypes that a querying mechanism can support
	 * 
	 * @param mech
	 *            the Oid of the mechanism
	 * @return the set of supported name types
	 */
	public Oid[] getNamesForMech(Oid mech) throws GSSException {
		return mechManager.getNamesForMech(mech);
	}

	/**
	 * Create a name from a String
	 */
	public GSSName createName(String name, Oid nameType) throws GSSException {
		return new GSSNameImpl(this, name, nameType);
	}

	/**
	 * Create a name from a byte array
	 */
	public GSSName createName(byte[] name, Oid nameType) throws GSSException {
		return new GSSNameImpl(this, name, nameType);
	}

	/**
	 * Create a mechanism specific name from a String.
	 */
	public GSSName createName(String name, Oid nameType, Oid mech)
			throws GSSException {
		return new GSSNameImpl(this, name, nameType, mech);
	}

	/**
	 * Create a mechanism specific name from a Byte.
	 */
	public GSSName createName(byte[] name, Oid nameType, Oid mech)
			throws GSSException {
		return new GSSNameImpl(this, name, nameType, mech);
	}

	/**
	 * Create default credentials with the given usage
	 */
	public GSSCredential createCredential(int usage) throws GSSException {
		return new GSSCredentialImpl(this, usage);
	}

	/**
	 * Create a credential for the given mechanism
	 */
	public GSSCredential createCredential(GSSName aName, int lifetime,
			Oid mech, int usage) throws GSSException {
		return new GSSCredentialImpl(this, aName, lifetime, mech, usage);
	}

	/**
	 * Create a credential for the given mechanisms
	 */
	public GSSCredential createCredential(GSSName aName, int lifetime,
			Oid[] mechs, int usage) throws GSSException {
		return new GSSCredentialImpl(this, aName, lifetime, mechs, usage);
	}

	/**
	 * Create a security context beginning as the initiator
	 */
	public GSSContext createContext(GSSName peer, Oid mech,
			GSSCredential myCred, int lifetime) throws GSSException {
		return new GSSContextImpl(this, peer, mech, myCred, lifetime);
	}

	/**
	 * Create a security context beginning as the acceptor
	 */
	public GSSContext createContext(GSSCredential myCred) throws GSSException {
		return new GSSContextImpl(this, myCred);
	}

	public GSSContext createContext(byte[] interProcessToken)
			throws GSSException {
		return new GSSContextImpl(this, interProcessToken);
	}

	/**
	 * Provides a way to plugin a mechanism whose provider implementation is not
	 * in the system provider list. The mechanism is added at the front.
	 */
	public void addProviderAtFront(Provider p, Oid mech) throws GSSException {
		mechManager.addProviderAtFront(p, mech);
	}

	/**
	 * Provides a way to plugin a mechanism whose provider implementation is not
	 * in the system provider list. The mechanism is added at the end.
	 */
	public void addProviderAtEnd(Provider p, Oid mech) throws GSSException {
		mechManager.addProviderAtEnd(p, mech);
	}

	/**
	 * Returns whether to use only subject credentials to acquire a credential
	 * or use other credentials if found.
	 * 
	 * @return the flag which tells whether to use only subject credentials
	 */
	public static boolean useSubjectCredsOnly() {
		String val = AccessController
				.doPrivileged(new SubjectCredsPropertyAction());

		if (val == null)
			return true;

		else
			return new Boolean(val).booleanValue();
	}

	/*
	 * Returns the Kerberos 5 mechanism Oid
	 */
	static final Oid getKrb5Mech() {
		return MECH_TYPE_KRB5;
	}

	/*
	 * Returns the mechanism factory for the given mechanism type
	 */
	MechanismFactory getMechFactory(Oid mechOid) {
		return mechManager.getMechFactory(mechOid);
	}

	GSSNameSpi createNameSpiFromString(String name, Oid nameType, Oid mechOid)
			throws GSSException {
		MechanismFactory factory = getMechFactory(mechOid);
		if (factory == null)
			I18NException.throwGSSException(GSSException.BAD_MECH, 0,
					strings[2], new String[] { mechOid.toString() });
		return factory.getNameElement(name, nameType);
	}

	GSSNameSpi createNameSpiFromBytes(byte[] name, Oid nameType, Oid mechOid)
			throws GSSException {
		MechanismFactory factory = getMechFactory(mechOid);
		if (factory == null)
			I18NException.throwGSSException(GSSException.BAD_MECH, 0,
					strings[2], new String[] { mechOid.toString() });
		return factory.getNameElement(name, nameType);
	}

	public GSSCredentialSpi createMechCredential(GSSNameSpi namespi,
			int lifetime, int useLifetime, int usage, Oid mechOid)
			throws GSSException {
		MechanismFactory factory = getMechFactory(mechOid);
		if (factory == null)
			I18NException.throwGSSException(GSSException.BAD_MECH, 0,
					strings[0], new String[] { mechOid.toString() });
		return factory.getCredentialElement(namespi, lifetime, useLifetime,
				usage);
	}

	public GSSContextSpi createMechContext(GSSNameSpi namespi,
			GSSCredentialSpi credspi, int useLifetime, Oid mechOid)
			throws GSSException {
		MechanismFactory factory = getMechFactory(mechOid);
		if (factory == null)
			I18NException.throwGSSException(GSSException.BAD_MECH, 0,
					strings[1], new String[] { mechOid.toString() });
		return factory.getMechanismContext(namespi, credspi, useLifetime);
	}

	public GSSContextSpi createMechContext(GSSCredentialSpi credspi, Oid mechOid)
			throws GSSException {
		MechanismFactory factory = getMechFactory(mechOid);
		if (factory == null)
			I18NException.throwGSSException(GSSException.BAD_MECH, 0,
					strings[1], new String[] { mechOid.toString() });
		return factory.getMechanismContext(credspi);
	}

	public GSSContextSpi createMechContext(GSSCredentialSpi credspi,
			Oid mechOid, GSSContext caller) throws GSSException {
		MechanismFactory factory = getMechFactory(mechOid);
		if (factory == null)
			I18NException.throwGSSException(GSSException.BAD_MECH, 0,
					strings[1], new String[] { mechOid.toString() });
		return factory.getMechanismContext(credspi, caller);
	}

	public GSSContextSpi createMechContext(byte[] interProcessToken, Oid mechOid)
			throws GSSException {
		MechanismFactory factory = getMechFactory(mechOid);
		if (factory == null)
			I18NException.throwGSSException(GSSException.BAD_MECH, 0,
					strings[1], new String[] { mechOid.toString() });
		return factory.getMechanismContext(interProcessToken);
	}

	public GSSNameImpl createName(GSSNameSpi child) throws GSSException {
		return new GSSNameImpl(this, child);
	}

	GSSCredentialImpl createCredentialImpl(GSSCredentialSpi element)
			throws GSSException {
		return new GSSCredentialImpl(this, element);
	}

	/**
	 * Returns whether the property read by the privileged action is set to
	 * the expected value, ignoring case
	 */
	public static boolean useAllCreds() {
		String val = AccessController
				.doPrivileged(new AllCredsPropertyAction());
		if (val == null)
			return false;
		if (strings[3].equalsIgnoreCase(val))
			return true;
		return false;
	}

	// First decoding step for obfuscated string constants: only a
	// single-character input has its character changed.
	private static char[] xorToChars(String xor) {
		char[] result = xor.toCharArray();
		if (result.length == 1)
			result[0] ^= 109;
		return result;
	}

	// Second decoding step: every character is xored with a five-value key.
	private static String xorToString(char x[]) {
		int i = 0;
		do {
			int y;
			switch (i % 5) {
			case 0:
				y = 89;
				break;

			case 1:
				y = 20;
				break;

			case 2:
				y = 74;
				break;

			case 3:
				y = 34;
				break;

			default:
				y = 109;
				break;
			}
			x[i] ^= y;
		} while (x.length > ++i);
		return (new String(x)).intern();
	}

}
