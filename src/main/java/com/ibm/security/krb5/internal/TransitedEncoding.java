/*
 * Decodes the transited-realms field of a ticket into its type number and raw contents, and
 * rejects anything but a SEQUENCE.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * TransitedEncoding ::= SEQUENCE { tr-type [0] Int32, contents [1] OCTET STRING }
 */
public class TransitedEncoding {

    public int trType;
    public byte[] contents;

    public TransitedEncoding(DerValue encoding) throws Asn1Exception, IOException {
        if (encoding.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        trType = Asn1Tags.intField(encoding, 0);
        // The contents are kept as raw octets; their meaning depends on trType and is not decoded
        // here.
        contents = Asn1Tags.field(encoding, 1, false).getOctetString();
        Asn1Tags.end(encoding);
    }
}
