/*
 * Turns the DER bytes of a KDC reply to a ticket-granting request into Credentials. If the bytes
 * do not parse as a TGS reply, they are parsed as a KRB-ERROR and thrown as a KrbException.
 * Otherwise the encrypted part is decrypted with the request's key and parsed, the reply is
 * checked against the request, and the credentials are built. The reply and the request's second
 * ticket are kept for toCredentialCache.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.EncTGSRepPart;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.TGSRep;
import com.ibm.security.krb5.internal.TGSReq;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.ccache.Credential;
import com.ibm.security.util.DerValue;

import java.io.IOException;

public class KrbTgsRep extends KrbKdcRep {
   private TGSRep tgsRep;
   private Credentials creds;
   /**
    * The second ticket from the request, which may be absent, stored alongside the reply for cache
    * conversion.
    */
   private Ticket ticket;

   KrbTgsRep(byte[] asn1Message, KrbTgsReq tgsReq) throws KrbException, IOException {
      DerValue encoding = new DerValue(asn1Message);
      TGSReq tgsReqMessage = tgsReq.getMessage();
      TGSRep tgsReplyMessage = null;

      try {
         tgsReplyMessage = new TGSRep(encoding);
      } catch (Asn1Exception e) {
         String detailMessage = null;
         KRBError krbError = new KRBError(encoding);
         detailMessage = "";
         if (krbError.eText != null && krbError.eText.length() > 0) {
            // Strips one trailing NUL from the error text; "abc\0" becomes "abc".
            if (krbError.eText.charAt(krbError.eText.length() - 1) == 0) {
               detailMessage = krbError.eText.substring(0, krbError.eText.length() - 1);
            } else {
               detailMessage = krbError.eText;
            }
         }

         StringBuffer errStrBuf = new StringBuffer(detailMessage);
         String errorDetailString = this.describeError(krbError.errorCode, tgsReq);
         if (errorDetailString != null) {
            errStrBuf.append(errorDetailString);
         }

         String errStr = errStrBuf.toString();
         // The message is empty only when there is no error text and the code is neither 6 nor 7;
         // then only the code is thrown.
         if ("".equals(errStr)) {
            throw new KrbException(krbError.errorCode);
         }

         throw new KrbException(krbError.errorCode, errStrBuf.toString(), true);
      }

      // Kerberos key usage 9 applies when the request used a subkey, and 8 applies to the session
      // key.
      byte[] enc_data = tgsReplyMessage.encPart.decrypt(tgsReq.tgsReqKey,
            (tgsReq.usedSubkey() ? 9 : 8));
      byte[] temp = tgsReplyMessage.encPart.reset(enc_data, true);
      DerValue encPartDer = new DerValue(temp);
      EncTGSRepPart enc_tgs_rep_part = new EncTGSRepPart(encPartDer);
      // Copies the ticket's realm onto its server principal, which carries none otherwise, before
      // that principal goes into the Credentials.
      tgsReplyMessage.ticket.getServer().setRealm(tgsReplyMessage.ticket.getRealm());
      // Attaches the decoded part before checkReply receives the reply.
      tgsReplyMessage.encKDCRepPart = enc_tgs_rep_part;
      checkReply(tgsReqMessage, tgsReplyMessage);
      this.creds = new Credentials(tgsReplyMessage.ticket, tgsReqMessage.getRequestBody().getClient(),
            tgsReplyMessage.ticket.getServer(), enc_tgs_rep_part.key, enc_tgs_rep_part.flags, enc_tgs_rep_part.authtime,
            enc_tgs_rep_part.starttime, enc_tgs_rep_part.endtime, enc_tgs_rep_part.renewTill, enc_tgs_rep_part.caddr);
      this.tgsRep = tgsReplyMessage;
      this.ticket = tgsReq.getSecondTicket();
   }

   public Credentials getCreds() {
      return this.creds;
   }

   Credential toCredentialCache() {
      return new Credential(this.tgsRep, this.ticket);
   }

   private String describeError(int errCode, KrbTgsReq tgsReq) {
      String errorDetailString = null;
      // Codes 6 and 7 are unknown client and unknown server principal; a colon and the matching
      // name are appended to the message.
      if (errCode == 6) {
         errorDetailString = (new StringBuffer(":")).append(tgsReq.getPrincName()).toString();
      } else if (errCode == 7) {
         errorDetailString = (new StringBuffer(":")).append(tgsReq.getServName()).toString();
      }

      return errorDetailString;
   }
}
