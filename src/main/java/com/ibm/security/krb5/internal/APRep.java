/*
 * Builds an AP-REP around an encrypted part, or parses one from DER, and encodes it with the same
 * field tags. Parsing checks the protocol version and the message type.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * AP-REP ::= [APPLICATION 15] SEQUENCE { pvno [0] INTEGER (5), msg-type [1] INTEGER (15),
 * enc-part [2] EncryptedData -- EncAPRepPart }
 */
public class APRep {

    public int pvno;
    public int msgType;
    public EncryptedData encPart;

    public APRep(EncryptedData encPart) {
        this.pvno = Krb5.PVNO;
        this.msgType = Krb5.KRB_AP_REP;
        this.encPart = encPart;
    }

    public APRep(byte[] data) throws Asn1Exception, KrbApErrException, IOException {
        this(new DerValue(data));
    }

    public APRep(DerValue encoding) throws Asn1Exception, KrbApErrException, IOException {
        // Fields are read strictly in tag order. A wrong pvno or msg-type fails with
        // KrbApErrException before the encrypted part is read, and end() refuses trailing fields.
        DerValue seq = Asn1Tags.application(encoding, Krb5.KRB_AP_REP);
        pvno = Asn1Tags.intField(seq, 0);
        if (pvno != Krb5.PVNO) {
            throw new KrbApErrException(39);
        }
        msgType = Asn1Tags.intField(seq, 1);
        if (msgType != Krb5.KRB_AP_REP) {
            throw new KrbApErrException(40);
        }
        encPart = new EncryptedData(Asn1Tags.field(seq, 2, false));
        Asn1Tags.end(seq);
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        Asn1Tags.putInt(out, 0, pvno);
        Asn1Tags.putInt(out, 1, msgType);
        // Written in the order the parser reads them, inside [APPLICATION KRB_AP_REP].
        Asn1Tags.put(out, 2, encPart.asn1Encode());
        return Asn1Tags.sequence(out, Krb5.KRB_AP_REP);
    }
}
