/*
 * Represents one authorization-data element, a type number and an opaque byte payload. It moves
 * the element between DER, a copied clone and the credentials cache layout; the DER constructor
 * and asn1Encode both use SEQUENCE { [0] INTEGER, [1] OCTET STRING }.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.internal.ccache.CCacheOutputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * One entry of AuthorizationData (RFC 4120: ad-type [0] Int32, ad-data [1] OCTET STRING).
 */
public class AuthorizationDataEntry implements Cloneable {

    public int adType;
    public byte[] adData;

    public AuthorizationDataEntry(int new_adType, byte[] new_adData) {
        adType = new_adType;
        adData = new_adData;
    }

    /** Parses a DER entry. */
    public AuthorizationDataEntry(DerValue encoding) throws Asn1Exception, IOException {
        if (encoding.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerValue der = encoding.getData().getDerValue();
        // Masking with 0x1F keeps the low five bits of the tag, the context tag number, so [0]
        // must come first and [1] second.
        if ((der.getTag() & 0x1F) != 0) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        // intValue keeps only the low 32 bits of the decoded integer.
        adType = der.getData().getBigInteger().intValue();
        der = encoding.getData().getDerValue();
        if ((der.getTag() & 0x1F) != 1) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        adData = der.getData().getOctetString();
        // Any bytes left after [1] mean an extra field, which is rejected with ASN1_BAD_ID.
        if (encoding.getData().available() > 0) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
    }

    public Object clone() {
        // The payload array is copied, so the clone and the original never share it.
        return new AuthorizationDataEntry(adType, adData == null ? null : adData.clone());
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream bytes = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(adType);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), temp);
        temp = new DerOutputStream();
        temp.putOctetString(adData);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), temp);
        temp = new DerOutputStream();
        temp.write(DerValue.tag_Sequence, bytes);
        return temp.toByteArray();
    }

    /** Writes the entry in the credentials cache format: 16-bit type, 32-bit length, data. */
    public void writeEntry(CCacheOutputStream cos) throws IOException {
        // adType goes out through write16 and the payload length through write32, both ahead of
        // the payload bytes.
        cos.write16(adType);
        cos.write32(adData.length);
        cos.write(adData, 0, adData.length);
    }

    public String toString() {
        return "adType=" + adType + " adData=" + adData.length + " bytes\n";
    }
}
