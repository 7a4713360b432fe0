/*
 * Holds one KDC reply to an AS-REQ. The constructor parses the reply, and callers read the
 * encryption type and the PA-DATA to build the client key. decrypt then fills in the credentials.
 * getCreds and getCCreds return null until decrypt has succeeded.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.ASRep;
import com.ibm.security.krb5.internal.EncASRepPart;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.ccache.Credential;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/** The KDC's reply to an AS-REQ, decrypted with the client's key and checked against the request. */
class KrbAsRep extends KrbKdcRep {

    private final ASRep rep;
    private Credentials creds;
    private Credential ccreds;

    /** Parses an AS-REP; a KRB-ERROR is thrown as a KrbException that holds it. */
    KrbAsRep(byte[] reply) throws KrbException, IOException {
        DerValue der = new DerValue(reply);
        try {
            // If the bytes do not parse as an AS-REP, they are parsed again as a KRB-ERROR. If
            // that parse also fails, its exception propagates.
            rep = new ASRep(der);
        } catch (Asn1Exception e) {
            KRBError error = new KRBError(der);
            throw new KrbException(error.errorCode, error);
        }
    }

    /** The encryption type of the encrypted part: the type of the client key it needs. */
    int getEType() {
        return rep.encPart.getEType();
    }

    /** The reply's pre-authentication data (the salt the key is made with), null if none. */
    PAData[] getPAData() {
        return rep.pAData;
    }

    /** Decrypts the reply with the client's key (key usage 3) and checks it against the request. */
    void decrypt(EncryptionKey key, KrbAsReq req) throws KrbException, IOException {
        byte[] data = rep.encPart.decrypt(key, 3);
        EncASRepPart part = new EncASRepPart(new DerValue(rep.encPart.reset(data, true)));
        // The ticket's server name takes the ticket's realm before checkReply compares the reply
        // with the request, and before the credentials are built from it.
        rep.ticket.getServer().setRealm(rep.ticket.getRealm());
        rep.encKDCRepPart = part;
        // creds and ccreds are set only after checkReply returns, so getCreds stays null if
        // checkReply throws.
        checkReply(req.getAsReq(), rep);
        creds = new Credentials(rep.ticket, rep.cname, rep.ticket.getServer(), part.key, part.flags, part.authtime,
                                part.starttime, part.endtime, part.renewTill, part.caddr);
        ccreds = new Credential(rep, null);
    }

    Credentials getCreds() {
        return creds;
    }

    Credential getCCreds() {
        return ccreds;
    }
}
