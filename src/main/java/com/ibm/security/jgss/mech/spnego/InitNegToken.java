/*
 * Encodes and decodes a NegTokenInit. It is built either from its four fields or by parsing.
 * Encoding writes each non-null field under its explicit context tag inside one SEQUENCE. The
 * getters return whatever was given or parsed, and null for absent fields. The static helpers for
 * tags, octet fields and SEQUENCEs are package-visible.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * RFC 4178 NegTokenInit, explicitly tagged:
 * SEQUENCE { mechTypes [0] MechTypeList, reqFlags [1] ContextFlags OPTIONAL,
 * mechToken [2] OCTET STRING OPTIONAL, mechListMIC [3] OCTET STRING OPTIONAL }.
 * The [0] of the NegotiationToken CHOICE around it is the caller's. A null field is
 * left out.
 */
class InitNegToken {

    private MechTypeList mechTypes;
    private ContextFlags reqFlags;
    private byte[] mechToken;
    private byte[] mechListMIC;

    InitNegToken(MechTypeList mechTypes, ContextFlags reqFlags, byte[] mechToken,
            byte[] mechListMIC) {
        this.mechTypes = mechTypes;
        this.reqFlags = reqFlags;
        this.mechToken = mechToken;
        this.mechListMIC = mechListMIC;
    }

    /** Parses the SEQUENCE that comes next in data; fields of other tags are skipped. */
    InitNegToken(DerInputStream data) throws IOException {
        // Fields are matched by tag, not by position. A repeated tag keeps its last value, and a
        // field that is not present stays null.
        DerInputStream fields = sequence(data);
        while (fields.available() > 0) {
            DerValue field = fields.getDerValue();
            // For each explicit tag, getData() opens the wrapper, and the inner value is parsed
            // from it.
            if (field.isContextSpecific((byte) 0))
                mechTypes = new MechTypeList(field.getData());
            else if (field.isContextSpecific((byte) 1))
                reqFlags = new ContextFlags(field.getData().getDerValue());
            else if (field.isContextSpecific((byte) 2))
                mechToken = field.getData().getOctetString();
            else if (field.isContextSpecific((byte) 3))
                mechListMIC = field.getData().getOctetString();
        }
    }

    /** The DER SEQUENCE. */
    byte[] encode() throws IOException {
        DerOutputStream fields = new DerOutputStream();
        // Fields are written in tag order, 0 to 3, which is the order the SEQUENCE defines.
        if (mechTypes != null)
            fields.write(tag(0), mechTypes.encode());
        if (reqFlags != null)
            fields.write(tag(1), reqFlags.encode());
        putOctets(fields, 2, mechToken);
        putOctets(fields, 3, mechListMIC);
        return sequence(fields);
    }

    byte[] getMechToken() {
        return mechToken;
    }

    byte[] getMechListMIC() {
        return mechListMIC;
    }

    ContextFlags getContextFlags() {
        return reqFlags;
    }

    MechTypeList getMechTypeList() {
        return mechTypes;
    }

    /** The constructed context tag [n]. */
    static byte tag(int n) {
        // Constructed because each explicit tag wraps a complete inner encoding.
        return DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) n);
    }

    /** Writes [n] OCTET STRING unless octets is null. */
    static void putOctets(DerOutputStream out, int n, byte[] octets) throws IOException {
        if (octets != null) {
            DerOutputStream value = new DerOutputStream();
            value.putOctetString(octets);
            // The OCTET STRING is encoded first, so the tag wraps its whole encoding.
            out.write(tag(n), value);
        }
    }

    static byte[] sequence(DerOutputStream fields) throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, fields);
        return out.toByteArray();
    }

    /** The contents of the SEQUENCE that comes next in data. */
    static DerInputStream sequence(DerInputStream data) throws IOException {
        DerValue seq = data.getDerValue();
        // Anything other than a SEQUENCE is rejected with an IOException.
        if (seq.getTag() != DerValue.tag_Sequence)
            I18NException.throwIOException("spnego.sequence.expected");
        return seq.getData();
    }
}
