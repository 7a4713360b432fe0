/*
 * Tests PrincipalName parsing of a text name with an escaped @, its salt, and a DER round trip
 * through an explicit context tag, then the messages KrbException and Asn1Exception build from
 * error codes.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import org.junit.jupiter.api.Test;

class PrincipalNameTest {

    @Test
    void parsesEncodesAndParsesBack() throws Exception {
        // The backslash-escaped @ stays inside the second component, and the unescaped @ before
        // EXAMPLE.COM starts the realm.
        PrincipalName p = new PrincipalName("HTTP/www.example.com\\@x@EXAMPLE.COM", PrincipalName.KRB_NT_SRV_HST);
        assertArrayEquals(new String[] {"HTTP", "www.example.com@x"}, p.getNameStrings());
        assertEquals("EXAMPLE.COM", p.getRealmString());
        assertEquals("www.example.com@x", p.getInstanceComponent());
        // The salt is the realm followed by every component, with no separators.
        assertEquals("EXAMPLE.COMHTTPwww.example.com@x", p.getSalt());

        // as inside a message: explicitly tagged [1], the realm given apart
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), p.asn1Encode());
        // Reads tag [1] as required, since optional is false, and takes the realm from the
        // argument because the encoding is given without it.
        PrincipalName q = PrincipalName.parse(new DerInputStream(out.toByteArray()), (byte) 1, false, p.getRealm());
        assertEquals(p, q);
        assertEquals(PrincipalName.KRB_NT_SRV_HST, q.getNameType());
        // toString escapes the @ again, giving back the original input text.
        assertEquals("HTTP/www.example.com\\@x@EXAMPLE.COM", q.toString());
    }

    @Test
    void krbExceptionGivesTheMessageOfItsCode() {
        KrbException e = new KrbException(24);
        assertEquals(24, e.returnCode());
        assertEquals("Pre-authentication information was invalid", e.getMessage());
        assertEquals("KrbException: Pre-authentication information was invalid (error code 24)", e.toString());
        assertEquals("Asn1Exception: Bad ASN.1 encoding (error code 906)", new Asn1Exception(906).toString());
        // Code 30 gets no text, so toString shows only the code.
        assertEquals("KrbException: error code 30", new KrbException(30).toString());
    }
}
