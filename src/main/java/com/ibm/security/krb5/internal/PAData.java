/*
 * Holds one pre-authentication entry as a type number and raw octets, and converts it to and from
 * DER. Lists of entries are parsed with parseSequence and written with encodeSequence, which
 * handle each entry in turn. getETypeInfo searches such a list for the KDC's encryption-type hints
 * and unpacks the octets of the chosen entry as a further DER sequence.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Vector;

/**
 * PA-DATA ::= SEQUENCE { padata-type [1] Int32, padata-value [2] OCTET STRING }
 */
public class PAData {

    private int pADataType;
    private byte[] pADataValue;

    public PAData(int type, byte[] value) {
        pADataType = type;
        pADataValue = value;
    }

    /**
     * Fields are read in order, [1] then [2], and the outer tag must be a plain SEQUENCE.
     */
    public PAData(DerValue encoding) throws Asn1Exception, IOException {
        if (encoding.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        pADataType = Asn1Tags.intField(encoding, 1);
        pADataValue = Asn1Tags.field(encoding, 2, false).getOctetString();
        Asn1Tags.end(encoding);
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        Asn1Tags.putInt(out, 1, pADataType);
        DerOutputStream temp = new DerOutputStream();
        temp.putOctetString(pADataValue);
        Asn1Tags.put(out, 2, temp.toByteArray());
        // Passing -1 gives a bare SEQUENCE with no APPLICATION wrapper, unlike Ticket, which
        // passes 1.
        return Asn1Tags.sequence(out, -1);
    }

    /** The PA-DATA of a SEQUENCE OF PA-DATA (METHOD-DATA). */
    public static PAData[] parseSequence(DerValue seq) throws Asn1Exception, IOException {
        DerValue[] der = Asn1Tags.elements(seq);
        PAData[] result = new PAData[der.length];
        for (int i = 0; i < der.length; i++) {
            result[i] = new PAData(der[i]);
        }
        return result;
    }

    static byte[] encodeSequence(PAData[] pa) throws Asn1Exception, IOException {
        byte[][] der = new byte[pa.length][];
        for (int i = 0; i < pa.length; i++) {
            der[i] = pa[i].asn1Encode();
        }
        // Entries keep their array order in the SEQUENCE OF.
        return Asn1Tags.sequenceOf(der);
    }

    /**
     * The etype, salt and s2kparams entries of the PA-ETYPE-INFO2 (19) in pa, else of
     * its PA-ETYPE-INFO (11), in the KDC's order of preference; null if there is neither.
     * An absent or empty ETYPE-INFO salt gives salt null (the default salt).
     */
    public static ETypeInfo2[] getETypeInfo(PAData[] pa) throws Asn1Exception, IOException {
        if (pa == null) {
            return null;
        }
        // ETYPE-INFO2 wins over ETYPE-INFO wherever it sits in the list. Only the first entry of
        // each type is looked at, and an entry holding an empty sequence yields an empty array,
        // not null.
        for (PAData p : pa) {
            if (p.pADataType == Krb5.PA_ETYPE_INFO2) {
                DerValue[] der = Asn1Tags.elements(new DerValue(p.pADataValue));
                ETypeInfo2[] result = new ETypeInfo2[der.length];
                for (int i = 0; i < der.length; i++) {
                    result[i] = new ETypeInfo2(der[i]);
                }
                return result;
            }
        }
        for (PAData p : pa) {
            if (p.pADataType == Krb5.PA_ETYPE_INFO) {
                Vector<ETypeInfo2> v = new Vector<>();
                for (DerValue der : Asn1Tags.elements(new DerValue(p.pADataValue))) {
                    ETypeInfo info = new ETypeInfo(der);
                    String salt = info.getSalt();
                    // Each entry is converted to ETYPE-INFO2 form so callers handle a single type.
                    // s2kparams is always null for these.
                    v.add(new ETypeInfo2(info.getEType(), salt == null || salt.length() == 0 ? null : salt, null));
                }
                return v.toArray(new ETypeInfo2[v.size()]);
            }
        }
        return null;
    }
}
