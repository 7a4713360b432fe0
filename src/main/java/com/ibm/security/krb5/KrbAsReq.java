/*
 * Builds a Kerberos AS request ready for ASN.1 encoding. The constructor rejects some KDC option
 * bits and drops the start and renew times unless their option bits are set. It adds an
 * encrypted-timestamp pre-authentication entry when a key is given, then fills in defaults and
 * wraps a request body with a fresh nonce in an ASReq. The static `strings` table must be filled
 * before the constructor runs, which class initialisation guarantees, since the constructor builds
 * its debug text, errors and default service name from it.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.PAEncTSEnc;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.Nonce;

import java.io.IOException;

public class KrbAsReq {
    private ASReq asReq;

    /**
     * A null `options` becomes an empty KDCOptions, so the bit checks below still run. `cname`
     * must not be null, because its realm is read before any other use.
     */
    public KrbAsReq(EncryptionKey key, KDCOptions options, PrincipalName cname, PrincipalName sname, KerberosTime from, KerberosTime till, KerberosTime rtime, int[] eTypes, HostAddresses addresses) throws KrbException, IOException {
        Krb5Debug dbg = new Krb5Debug(strings[9] + Thread.currentThread().getName() + strings[7]);
        if (options == null) {
            options = new KDCOptions();
        }
        // A request with any of option bits 2, 4, 28, 30 or 31 set is refused before any other
        // work. The debug line names each set bit with its own suffix string, and the KrbException
        // then carries KRB_AP_ERR_REQ_OPTIONS.
        if (options.get(2) || options.get(4) || options.get(28) || options.get(30) || options.get(31)) {
            dbg.out(4, strings[0] + (options.get(2) ? strings[1] : "") + (options.get(4) ? strings[2] : "") + (options.get(28) ? strings[10] : "") + (options.get(30) ? strings[5] : "") + (options.get(31) ? strings[3] : ""));
            throw new KrbException(Krb5.KRB_AP_ERR_REQ_OPTIONS);
        }
        // `from` survives only when option bit 6 is set, and `rtime` only when bit 8 is set.
        // Otherwise each is quietly cleared, not rejected.
        if (!options.get(6) && from != null) from = null;
        if (!options.get(8) && rtime != null) rtime = null;
        PAData[] paData = null;
        // With a key, a PAEncTSEnc is ASN.1-encoded, encrypted under that key and encoded again.
        // The result becomes the single PA_ENC_TIMESTAMP entry. Without a key, `paData` stays null
        // and the request carries no pre-authentication.
        if (key != null) {
            dbg.out(4, strings[8]);
            PAEncTSEnc encPaTS = new PAEncTSEnc();
            byte[] temp = encPaTS.asn1Encode();
            EncryptedData encTS = new EncryptedData(key, temp, 1);
            temp = encTS.asn1Encode();
            paData = new PAData[1];
            paData[0] = new PAData(Krb5.PA_ENC_TIMESTAMP, temp);
        }
        // A missing client realm fails here with REALM_NULL. This check comes after the
        // pre-authentication work, so encryption errors surface first.
        if (cname.getRealm() == null) throw new RealmException(Krb5.REALM_NULL, strings[6]);
        dbg.out(4, strings[4]);

        // Local host addresses are fetched only when the caller passed none and the configuration
        // enables addresses. Otherwise a null `addresses` stays null.
        if ((addresses == null) && (Config.getInstance().useAddresses())) {
            addresses = HostAddresses.getLocalAddresses();
        }
        // With no service name, one is built from a fixed prefix joined to the client's realm,
        // typed KRB_NT_SRV_INST.
        if (sname == null) {
            sname = new PrincipalName(strings[11] + cname.getRealmAsString(), PrincipalName.KRB_NT_SRV_INST);
        }
        // A null end time is replaced by KerberosTime(0L), so the body always has a `till` value.
        if (till == null) till = new KerberosTime(0L);
        // The client realm goes in as the request realm, and each construction draws a new nonce.
        // The two trailing nulls leave the body's last two fields empty.
        KDCReqBody body = new KDCReqBody(options, cname, cname.getRealm(), sname, from, till, rtime, Nonce.value(), eTypes, addresses, null, null);
        this.asReq = new ASReq(paData, body);
    }

    /**
     * Re-encodes the stored ASReq on every call, without caching.
     */
    byte[] encodeAsReq() throws IOException, Asn1Exception {
        return this.asReq.asn1Encode();
    }

    ASReq getAsReq() {
        return this.asReq;
    }

    private static final String[] strings = new String[12];
    // Each entry is stored XOR-encoded with a repeating five-value key.
    static {
        for (int nIdx = 0; nIdx < strings.length; nIdx++)   {
            String sForDecoding = "";
            switch (nIdx)   {
                      case 0:
                               sForDecoding = "C9WNjx\011}\001k{]z\001q(\034x\002j\177\030pNlf]u\000%I.4\034`y\010q\035q2";
                               break;
                      case 1:
                               sForDecoding = "(;[<RI/P+A";
                               break;
                      case 2:
                               sForDecoding = "(-F!]Q";
                               break;
                      case 3:
                               sForDecoding = "(+U\"LL<@+";
                               break;
                      case 4:
                               sForDecoding = "J\010}\002aa\023sND[PF+T";
                               break;
                      case 5:
                               sForDecoding = "(/Q @_";
                               break;
                      case 6:
                               sForDecoding = " \036x\007`f\0114\000de\030=";
                               break;
                      case 7:
                               sForDecoding = "2]";
                               break;
                      case 8:
                               sForDecoding = "I\031p\007ko]D/(M3WCQA0Q=QI0DNuz\0309\017p|\025q\000qa\036u\032lg\023";
                               break;
                      case 9:
                               sForDecoding = "C\017v/vZ\030eT%";
                               break;
                      case 10:
                               sForDecoding = "(8Z-(\\6@CLFPG%@Q";
                               break;
                      case 11:
                               sForDecoding = "c\017v\032b|R";
                               break;
            }
            char[] chars = sForDecoding.toCharArray();

            for (int j = 0; j < chars.length; j++) {
                    int nX;
                    switch (j % 5) {
                    case 0:
                            nX = 8;
                            break;
                    case 1:
                            nX = 125;
                            break;
                    case 2:
                            nX = 20;
                            break;
                    case 3:
                            nX = 110;
                            break;
                    default:
                            nX = 5;
                    }
                    chars[j] = (char) (nX ^ chars[j]);
            }
            strings[nIdx] = new String(chars).intern();
        }
}
}
