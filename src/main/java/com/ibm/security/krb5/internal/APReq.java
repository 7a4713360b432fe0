/*
 * Builds an AP-REQ from options, a ticket and an encrypted authenticator, or parses one from DER
 * and encodes it back. The parsing constructor checks version and type first, then decodes each
 * field in tag order. The authenticator stays encrypted here; getEncryptedAuthenticator hands it
 * on for decryption elsewhere.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * AP-REQ ::= [APPLICATION 14] SEQUENCE { pvno [0] INTEGER (5), msg-type [1] INTEGER (14),
 * ap-options [2] APOptions, ticket [3] Ticket, authenticator [4] EncryptedData }
 */
public class APReq {

    public int pvno;
    public int msgType;
    public APOptions apOptions;
    public Ticket ticket;
    public EncryptedData authenticator;

    public APReq(APOptions options, Ticket ticket, EncryptedData authenticator) {
        this.pvno = Krb5.PVNO;
        this.msgType = Krb5.KRB_AP_REQ;
        this.apOptions = options;
        this.ticket = ticket;
        this.authenticator = authenticator;
    }

    public APReq(byte[] data) throws Asn1Exception, RealmException, KrbApErrException, IOException {
        this(new DerValue(data));
    }

    public APReq(DerValue encoding) throws Asn1Exception, RealmException, KrbApErrException, IOException {
        // The [APPLICATION KRB_AP_REQ] tag must match exactly, so an AP-REP or other message is
        // refused here.
        DerValue seq = Asn1Tags.application(encoding, Krb5.KRB_AP_REQ);
        pvno = Asn1Tags.intField(seq, 0);
        // pvno and msg-type are checked before the ticket or authenticator is decoded, so a wrong
        // version never reaches those parsers.
        if (pvno != Krb5.PVNO) {
            throw new KrbApErrException(39);
        }
        msgType = Asn1Tags.intField(seq, 1);
        if (msgType != Krb5.KRB_AP_REQ) {
            throw new KrbApErrException(40);
        }
        // All three remaining fields are required and must come in tag order 2, 3, 4; end()
        // refuses anything after them.
        apOptions = new APOptions(Asn1Tags.field(seq, 2, false));
        ticket = new Ticket(Asn1Tags.field(seq, 3, false));
        authenticator = new EncryptedData(Asn1Tags.field(seq, 4, false));
        Asn1Tags.end(seq);
    }

    /**
     * Mirrors the parse order. Every field is required here, so a null options, ticket or
     * authenticator cannot be encoded.
     */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        Asn1Tags.putInt(out, 0, pvno);
        Asn1Tags.putInt(out, 1, msgType);
        Asn1Tags.put(out, 2, apOptions.asn1Encode());
        Asn1Tags.put(out, 3, ticket.asn1Encode());
        Asn1Tags.put(out, 4, authenticator.asn1Encode());
        return Asn1Tags.sequence(out, Krb5.KRB_AP_REQ);
    }

    public APOptions getOptions() {
        return apOptions;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public EncryptedData getEncryptedAuthenticator() {
        return authenticator;
    }
}
