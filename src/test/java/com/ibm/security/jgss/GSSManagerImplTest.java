/*
 * Tests how GSSManagerImpl builds its mechanism list from the providers' GssApiMechanism entries,
 * and how it rejects unusable entries and malformed exported names. Each test provider maps an OID
 * to a class that does not exist, so a mechanism can be listed yet fail when it is used. Changes
 * to the JVM-wide provider list are undone in finally blocks.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;

/** Mechanisms from the providers' GssApiMechanism entries; name and credential rules. */
class GSSManagerImplTest {

    /**
     * The anonymous subclass is needed because Provider's constructor is protected. The entry key
     * is the prefix followed by the dotted OID.
     */
    private static Provider provider(String name, String mech) {
        Provider p = new Provider(name, "1.0", "test") { };
        p.put("GssApiMechanism." + mech, "no.such.Factory");
        return p;
    }

    @Test
    void mechanismsFromInstalledProviders() throws Exception {
        Oid other = new Oid("1.2.3.4");
        // the JDK's own GSS provider has entries for the same OIDs: take it out
        List<Provider> installed = Arrays.asList(Security.getProviders());
        Provider jdk = Security.getProvider("SunJGSS");
        Security.removeProvider("SunJGSS");
        Security.insertProviderAt(provider("TestGss", "1.2.3.4"), 1);
        try {
            // IBMJGSSProvider is not installed: its own entries come last, Kerberos first
            GSSManagerImpl m = new GSSManagerImpl();
            // TestGss was inserted at position 1, so its OID comes before the built-in ones.
            assertEquals(List.of(other, GSSManagerImpl.MECH_TYPE_KRB5, GSSManagerImpl.MECH_TYPE_SPNEGO),
                    Arrays.asList(m.getMechs()));
            // an entry whose class is no factory gives no mechanism
            GSSException e = assertThrows(GSSException.class,
                    () -> m.createName("alice", GSSName.NT_USER_NAME, other));
            assertEquals(GSSException.BAD_MECH, e.getMajor());
        } finally {
            Security.removeProvider("TestGss");
            // insertProviderAt takes a 1-based position, so adding one to the 0-based index in the
            // saved list puts the JDK provider back where it was.
            if (jdk != null)
                Security.insertProviderAt(jdk, installed.indexOf(jdk) + 1);
        }
    }

    @Test
    void addProvider() throws Exception {
        GSSManagerImpl m = new GSSManagerImpl();
        Oid other = new Oid("1.2.3.5");
        // With a null mechanism the provider is accepted and its OID is listed last. Naming a
        // mechanism that this provider cannot serve fails with BAD_MECH instead.
        m.addProviderAtEnd(provider("Extra", "1.2.3.5"), null);
        Oid[] mechs = m.getMechs();
        assertEquals(other, mechs[mechs.length - 1]);
        GSSException e = assertThrows(GSSException.class,
                () -> m.addProviderAtFront(provider("Extra", "1.2.3.5"), GSSManagerImpl.MECH_TYPE_KRB5));
        assertEquals(GSSException.BAD_MECH, e.getMajor());
    }

    @Test
    void badExportedNames() throws Exception {
        GSSManagerImpl m = new GSSManagerImpl();
        byte[] negativeLength = HexFormat.of().parseHex("0401000b06092a864886f71201020280000000");
        // Each input breaks the export-name framing in a different way: a wrong second byte, an
        // OID length longer than the bytes that follow, a lone first byte, and the negativeLength
        // input. All of them must give BAD_NAME, not some other exception.
        for (byte[] bad : new byte[][] { { 4, 2, 0, 0 }, { 4, 1, 0, 9, 6 }, { 4 }, negativeLength }) {
            GSSException e = assertThrows(GSSException.class,
                    () -> m.createName(bad, GSSName.NT_EXPORT_NAME));
            assertEquals(GSSException.BAD_NAME, e.getMajor());
        }
    }
}
