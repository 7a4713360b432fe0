/*
 * Holds one etype-info2 entry, the encryption type with its optional salt and string-to-key
 * parameters, either parsed from DER or built directly; it has getters only and no encoder.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.internal.util.KerberosString;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * ETYPE-INFO2-ENTRY ::= SEQUENCE { etype [0] Int32, salt [1] KerberosString OPTIONAL,
 * s2kparams [2] OCTET STRING OPTIONAL }
 */
public class ETypeInfo2 {

    private int etype;
    private String salt;
    private byte[] s2kparams;

    public ETypeInfo2(int etype, String salt, byte[] s2kparams) {
        this.etype = etype;
        this.salt = salt;
        this.s2kparams = s2kparams;
    }

    public ETypeInfo2(DerValue encoding) throws Asn1Exception, IOException {
        // Unlike the application-tagged messages, the fields sit directly in a plain SEQUENCE,
        // read in order 0 to 2 before Asn1Tags.end; absent optional fields stay null.
        if (encoding.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        etype = Asn1Tags.intField(encoding, 0);
        DerValue der = Asn1Tags.field(encoding, 1, true);
        salt = der == null ? null : new KerberosString(der).toString();
        der = Asn1Tags.field(encoding, 2, true);
        s2kparams = der == null ? null : der.getOctetString();
        Asn1Tags.end(encoding);
    }

    public int getEType() {
        return etype;
    }

    /** The salt; null for the default salt. */
    public String getSalt() {
        return salt;
    }

    /** The string-to-key parameters; null if none. */
    public byte[] getParams() {
        return s2kparams;
    }
}
