/*
 * Keeps the ordered list of mechanism OIDs a SPNEGO initiator offers, and converts it to and from
 * DER.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

import org.ietf.jgss.Oid;

/**
 * RFC 4178 MechTypeList: SEQUENCE OF MechType (OBJECT IDENTIFIER). Its DER encoding is
 * what mechListMIC covers.
 */
class MechTypeList {

    private final Oid[] mechTypes;

    MechTypeList(Oid[] mechTypes) {
        // Stores the array as given; its order is the preference order that encode() writes.
        this.mechTypes = mechTypes;
    }

    /** Parses the SEQUENCE OF that comes next in data. */
    MechTypeList(DerInputStream data) throws IOException {
        DerValue[] values = data.getSequence(4);
        mechTypes = new Oid[values.length];
        // Element order is kept as received, since the MIC covers these bytes in that order.
        for (int i = 0; i < values.length; i++)
            mechTypes[i] = values[i].getOID();
    }

    Oid[] getMechTypes() {
        return mechTypes;
    }

    byte[] encode() throws IOException {
        DerOutputStream oids = new DerOutputStream();
        // Array order is kept: reordering would change the encoding, and so the bytes that
        // mechListMIC covers. An empty array encodes as an empty SEQUENCE.
        for (Oid mech : mechTypes)
            oids.putOID(mech);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, oids);
        return out.toByteArray();
    }
}
