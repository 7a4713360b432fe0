/*
 * Builds a complete TGS-REQ in the constructor from a TGT's credentials, and sendAndGetCreds sends
 * it. The constructor first picks the reply key (subkey or session key) and the realm of the KDC
 * to ask. It then encodes the request body and checksums those bytes with the TGT session key.
 * That checksum goes into an authenticator, which is placed in an AP-REQ with the TGT. The reply
 * is handed to KrbTgsRep together with this object, whose package accessors expose the message,
 * the key choice, the second ticket and the names.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.TGSReq;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.crypto.EType;
import com.ibm.security.krb5.internal.crypto.Nonce;

import java.io.IOException;

/**
 * A TGS-REQ (RFC 4120 section 3.3): the request body, with a checksum of it (key usage 6)
 * in an authenticator (key usage 7) of an AP-REQ with the TGT, in PA-TGS-REQ. It goes to
 * the KDC of the realm the TGT is for.
 */
public class KrbTgsReq {

    private final PrincipalName princName;
    private final PrincipalName servName;
    private final TGSReq tgsReqMessage;
    private final Ticket secondTicket;
    private final boolean useSubkey;
    private final String kdcRealm;
    /** The key of the reply: the subkey, else the TGT's session key. */
    EncryptionKey tgsReqKey;

    public KrbTgsReq(KDCOptions options, Credentials asCreds, PrincipalName sname, KerberosTime from,
                     KerberosTime till, KerberosTime rtime, int[] eTypes, HostAddresses addresses,
                     AuthorizationData authorizationData, Ticket[] additionalTickets, EncryptionKey subKey)
        throws KrbException, IOException {
        princName = asCreds.getClient();
        servName = sname;
        // Only the first additional ticket is kept; a null or empty array leaves no second ticket.
        secondTicket = additionalTickets == null || additionalTickets.length == 0 ? null : additionalTickets[0];
        useSubkey = subKey != null;
        EncryptionKey sessionKey = asCreds.getSessionKey();
        tgsReqKey = useSubkey ? subKey : sessionKey;
        String[] tgs = asCreds.getServer().getNameStrings();
        // A two-part "krbtgt/X" server name means the TGT is for realm X, so the request goes to
        // X: a TGT named krbtgt/B@A sends it to B. Any other server name uses its own realm.
        kdcRealm = tgs.length == 2 && tgs[0].equals(PrincipalName.TGS_DEFAULT_SRV_NAME) ? tgs[1]
            : asCreds.getServer().getRealmString();
        // A null eTypes is replaced by the configured default_tgs_enctypes list.
        if (eTypes == null) {
            eTypes = EType.getDefaults("default_tgs_enctypes");
        }
        // Authorization data is sealed under the reply key, with usage 5 when a subkey is given
        // and usage 4 with the session key.
        EncryptedData authz = authorizationData == null ? null
            : new EncryptedData(tgsReqKey, authorizationData.asn1Encode(), useSubkey ? 5 : 4);
        // The body names the service's realm, a null till becomes KerberosTime(0), and every
        // request gets a fresh nonce.
        KDCReqBody body = new KDCReqBody(options, princName, sname.getRealm(), sname, from,
                                         till == null ? new KerberosTime(0) : till, rtime, Nonce.value(),
                                         eTypes, addresses, authz, additionalTickets);
        byte[] bodyBytes = body.asn1Encode(Krb5.KRB_TGS_REQ);  // no client name
        // The checksum is keyed with the session key even when a subkey exists, and it covers
        // these exact bytes, so the body must not change after this point.
        Checksum cksum = checksum(bodyBytes, sessionKey);
        // One clock reading supplies both the microseconds and the time of the authenticator;
        // subKey is null when none was given.
        KerberosTime now = new KerberosTime(true);
        Authenticator auth = new Authenticator(princName.getRealm(), princName, cksum, now.getMicroSeconds(), now,
                                               subKey, null, null);
        EncryptedData encAuth = new EncryptedData(sessionKey, auth.asn1Encode(), 7);
        APReq apReq = new APReq(new APOptions(), asCreds.getTicket(), encAuth);
        tgsReqMessage = new TGSReq(new PAData[] { new PAData(Krb5.PA_TGS_REQ, apReq.asn1Encode()) }, body);
    }

    /** A keyed checksum of the request body in the session key's family. */
    private static Checksum checksum(byte[] data, EncryptionKey key) throws KrbException {
        // The checksum type follows the session key's encryption type, each keyed with usage 6.
        // Any other type falls to RSA-MD5-DES through the constructor that takes no usage.
        switch (key.getEType()) {
        case EncryptedData.ETYPE_DES3_CBC_SHA1:
            return new Checksum(Checksum.CKSUMTYPE_HMAC_SHA1_DES3, data, key, 6);
        case EncryptedData.KERB_ETYPE_AES_HMAC_SHA1_128:
            return new Checksum(Checksum.CKSUMTYPE_HMAC_SHA1_96_AES128, data, key, 6);
        case EncryptedData.KERB_ETYPE_AES_HMAC_SHA1_256:
            return new Checksum(Checksum.CKSUMTYPE_HMAC_SHA1_96_AES256, data, key, 6);
        case EncryptedData.KERB_ETYPE_RC4_HMAC:
        case EncryptedData.KERB_ETYPE_RC4_HMAC_EXP:
            return new Checksum(Checksum.CKSUMTYPE_HMAC_MD5, data, key, 6);
        default:
            return new Checksum(Checksum.CKSUMTYPE_RSA_MD5_DES, data, key);
        }
    }

    /** Sends the request and returns the ticket of the checked reply. */
    public Credentials sendAndGetCreds() throws KrbException, IOException {
        // The reply is fetched from a KDC of kdcRealm, and KrbTgsRep checks it against this
        // request before its credentials are returned.
        return new KrbTgsRep(KdcComm.send(kdcRealm, tgsReqMessage.asn1Encode()), this).getCreds();
    }

    TGSReq getMessage() {
        return tgsReqMessage;
    }

    boolean usedSubkey() {
        return useSubkey;
    }

    Ticket getSecondTicket() {
        return secondTicket;
    }

    PrincipalName getPrincName() {
        return princName;
    }

    PrincipalName getServName() {
        return servName;
    }
}
