/*
 * Holds an AS or TGS request, made of version, message type, optional pre-authentication data and
 * body, and encodes it to DER. The message type is passed down to the body encoder, which decides
 * from it whether the client name is sent.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * KDC-REQ ::= SEQUENCE { pvno [1] INTEGER (5), msg-type [2] INTEGER (10 -- AS -- | 12 -- TGS --),
 * padata [3] SEQUENCE OF PA-DATA OPTIONAL, req-body [4] KDC-REQ-BODY },
 * inside [APPLICATION msg-type].
 */
public class KDCReq {

    public int pvno;
    public int msgType;
    public PAData[] pAData;
    public KDCReqBody reqBody;

    public KDCReq(PAData[] pAData, KDCReqBody reqBody, int msgType) {
        this.pvno = Krb5.PVNO;
        this.msgType = msgType;
        this.pAData = pAData;
        this.reqBody = reqBody;
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        // Context tags here start at 1, unlike the body and the reply, following the schema above.
        Asn1Tags.putInt(out, 1, pvno);
        Asn1Tags.putInt(out, 2, msgType);
        Asn1Tags.put(out, 3, pAData == null ? null : PAData.encodeSequence(pAData));
        Asn1Tags.put(out, 4, reqBody.asn1Encode(msgType));
        // The message type also selects the APPLICATION tag that wraps the SEQUENCE.
        return Asn1Tags.sequence(out, msgType);
    }

    public KDCReqBody getRequestBody() {
        return reqBody;
    }
}
