/*
 * Holds the four optional fields of an SPNEGO response token and converts them to and from DER.
 * One constructor takes the fields as given and the other reads them from a stream. encode writes
 * back only the non-null fields, in tag order, inside a SEQUENCE built with the InitNegToken
 * helpers, so a parsed token re-encodes to the same fields. The getters return the stored objects
 * themselves, arrays included.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

import org.ietf.jgss.Oid;

/**
 * RFC 4178 NegTokenResp, explicitly tagged:
 * SEQUENCE { negState [0] ENUMERATED (0 accept-completed, 1 accept-incomplete, 2 reject,
 * 3 request-mic) OPTIONAL, supportedMech [1] MechType OPTIONAL,
 * responseToken [2] OCTET STRING OPTIONAL, mechListMIC [3] OCTET STRING OPTIONAL }.
 * The [1] of the NegotiationToken CHOICE around it is the caller's. A null field is
 * left out.
 */
class TargNegToken {

    /**
     * Null when negState is absent; it is boxed so that absence stays distinct from 0
     * (accept-completed).
     */
    private Integer negResult;
    private Oid supportedMech;
    private byte[] responseToken;
    private byte[] mechListMIC;

    TargNegToken(Integer negResult, Oid supportedMech, byte[] responseToken,
            byte[] mechListMIC) {
        this.negResult = negResult;
        this.supportedMech = supportedMech;
        this.responseToken = responseToken;
        this.mechListMIC = mechListMIC;
    }

    /** Parses the SEQUENCE that comes next in data; fields of other tags are skipped. */
    TargNegToken(DerInputStream data) throws IOException {
        // fields is a stream over the SEQUENCE contents returned by InitNegToken.sequence, so the
        // loop stops at the end of this token and not at the end of data.
        DerInputStream fields = InitNegToken.sequence(data);
        while (fields.available() > 0) {
            DerValue field = fields.getDerValue();
            // Each field is an explicit tag around its value, so the value is read from the tag's
            // contents. A repeated tag overwrites the earlier value, and a tag above 3 is read and
            // dropped.
            if (field.isContextSpecific((byte) 0))
                negResult = field.getData().getDerValue().getEnumerated();
            else if (field.isContextSpecific((byte) 1))
                supportedMech = field.getData().getDerValue().getOID();
            else if (field.isContextSpecific((byte) 2))
                responseToken = field.getData().getOctetString();
            else if (field.isContextSpecific((byte) 3))
                mechListMIC = field.getData().getOctetString();
        }
    }

    /** The DER SEQUENCE. */
    byte[] encode() throws IOException {
        DerOutputStream fields = new DerOutputStream();
        if (negResult != null) {
            DerOutputStream value = new DerOutputStream();
            value.putEnumerated(negResult);
            // Wraps the ENUMERATED in explicit tag [0]. The writes run in the order the SEQUENCE
            // defines, [0] through [3], and changing that order would change the encoding.
            fields.write(InitNegToken.tag(0), value);
        }
        if (supportedMech != null) {
            DerOutputStream value = new DerOutputStream();
            value.putOID(supportedMech);
            fields.write(InitNegToken.tag(1), value);
        }
        InitNegToken.putOctets(fields, 2, responseToken);
        InitNegToken.putOctets(fields, 3, mechListMIC);
        return InitNegToken.sequence(fields);
    }

    Integer getNegResult() {
        return negResult;
    }

    Oid getSupportedMech() {
        return supportedMech;
    }

    byte[] getResponseToken() {
        return responseToken;
    }

    byte[] getMechListMIC() {
        return mechListMIC;
    }

    @Override
    public String toString() {
        // Prints only the sizes of the byte fields, never their contents, for example
        // "responseToken 40 bytes", or "none" when the field is null.
        return "NegTokenResp: negState " + negResult + ", supportedMech " + supportedMech
                + ", responseToken " + length(responseToken) + ", mechListMIC "
                + length(mechListMIC);
    }

    private static String length(byte[] b) {
        return b == null ? "none" : b.length + " bytes";
    }
}
