package com.ibm.security.krb5.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

// Each message is encoded, parsed back and (where it has one) its encrypted part decrypted.
class MessagesTest {

    static final EncryptionKey KEY = new EncryptionKey(17, new byte[16]);
    static final EncryptionKey SESSION = new EncryptionKey(18, new byte[32]);
    static final KerberosTime T0 = new KerberosTime(1700000000000L);
    static final KerberosTime T1 = new KerberosTime(1700036000000L);

    final PrincipalName client = new PrincipalName("user@EXAMPLE.COM");
    final PrincipalName tgs = new PrincipalName("krbtgt/EXAMPLE.COM@EXAMPLE.COM");
    final Ticket ticket = new Ticket(tgs.getRealm(), tgs, new EncryptedData(18, 2, new byte[40]));

    MessagesTest() throws Exception {
    }

    @Test
    void asReqAndTgsReq() throws Exception {
        KDCOptions options = new KDCOptions();
        options.set(1, true);
        options.set(8, true);
        byte[] ts = new EncryptedData(KEY, new PAEncTSEnc().asn1Encode(), 1).asn1Encode();
        HostAddresses addrs = new HostAddresses(new InetAddress[] {InetAddress.getByName("127.0.0.1")});
        KDCReqBody body = new KDCReqBody(options, client, client.getRealm(), tgs, null, new KerberosTime(0), T1,
                                         12345, new int[] {18, 17}, addrs, null, null);
        byte[] der = new ASReq(new PAData[] {new PAData(2, ts)}, body).asn1Encode();
        ASReq req = new ASReq(der);
        assertArrayEquals(der, req.asn1Encode());
        assertEquals(client, req.reqBody.getClient());
        assertEquals(tgs, req.reqBody.getServer());
        assertTrue(req.reqBody.getOptions().get(8) && !req.reqBody.getOptions().get(2));
        assertEquals(12345, req.reqBody.getNonce());
        assertArrayEquals(new int[] {18, 17}, req.reqBody.getEType());
        assertEquals(addrs, req.reqBody.getAddresses());
        assertEquals(T1, req.reqBody.getRenewableTillTime());
        EncryptedData enc = new EncryptedData(new DerValue(req.pAData[0].getValue()));
        PAEncTSEnc pa = new PAEncTSEnc(new DerValue(enc.decrypt(KEY, 1)));
        assertTrue(pa.pATimeStamp.inClockSkew());

        // a TGS-REQ sends no client name; a message of another type is refused
        TGSReq tgsReq = new TGSReq(new TGSReq(null, body).asn1Encode());
        assertNull(tgsReq.reqBody.getClient());
        assertNull(tgsReq.pAData);
        assertThrows(Asn1Exception.class, () -> new TGSReq(der));
    }

    @Test
    void tgsRepWithItsEncryptedPart() throws Exception {
        TicketFlags flags = new TicketFlags();
        flags.set(1, true);
        EncTGSRepPart part = new EncTGSRepPart(SESSION, new LastReq(new int[] {0}, new KerberosTime[] {T0}), 777,
                                               null, flags, T0, T0, T1, null, tgs, null);
        TGSRep rep = new TGSRep(new TGSRep(null, client, ticket, new EncryptedData(KEY, part.asn1Encode(), 8))
                                .asn1Encode());
        byte[] der = rep.asn1Encode();
        assertEquals(client, rep.cname);
        assertEquals(tgs, rep.ticket.getServer());
        // as KrbTgsRep reads it
        byte[] plain = rep.encPart.reset(rep.encPart.decrypt(KEY, 8), true);
        EncTGSRepPart back = new EncTGSRepPart(new DerValue(plain));
        assertEquals(SESSION, back.key);
        assertEquals(777, back.nonce);
        assertEquals(tgs, back.sname);
        assertEquals(T1, back.endtime);
        assertNull(back.renewTill);
        assertTrue(back.flags.get(1) && !back.flags.get(8));
        // RFC 4120 5.4.2: an EncTGSRepPart is accepted in an AS-REP too
        assertEquals(777, new EncASRepPart(new DerValue(plain)).nonce);
        assertThrows(Asn1Exception.class, () -> new ASRep(der));
    }

    @Test
    void apReqWithAuthenticatorAndApRep() throws Exception {
        AuthorizationData ad = new AuthorizationData(new AuthorizationDataEntry(1, new byte[] {5, 6}));
        Authenticator auth = new Authenticator(client.getRealm(), client, new Checksum(new byte[24], 0x8003),
                                               123456, T0, SESSION, 42, ad);
        APOptions options = new APOptions();
        options.set(2, true);
        APReq req = new APReq(new APReq(options, ticket, new EncryptedData(KEY, auth.asn1Encode(), 11))
                              .asn1Encode());
        assertTrue(req.getOptions().get(2));
        assertEquals(tgs, req.getTicket().getServer());
        Authenticator back = new Authenticator(req.getEncryptedAuthenticator().decrypt(KEY, 11));
        assertEquals(client, back.getClient());
        assertEquals(0x8003, back.getChecksum().getType());
        assertEquals(123456, back.getMicroSeconds());
        assertEquals(T0, back.getTime());
        assertEquals(SESSION, back.getSubKey());
        assertEquals(42, back.getSeqNumber());
        assertArrayEquals(new byte[] {5, 6}, back.getAuthzData().item(0).adData);

        EncAPRepPart part = new EncAPRepPart(T0, 123456, null, 43);
        APRep rep = new APRep(new APRep(new EncryptedData(KEY, part.asn1Encode(), 12)).asn1Encode());
        EncAPRepPart partBack = new EncAPRepPart(rep.encPart.decrypt(KEY, 12));
        assertEquals(43, partBack.getSeqNumber());
        assertNull(partBack.getSubKey());
        assertEquals(123456, partBack.getMicroSeconds());
    }

    @Test
    void krbErrorWithETypeInfo() throws Exception {
        DerOutputStream info2 = new DerOutputStream();
        info2.putSequence(new DerValue[] {new DerValue(new ETypeInfo2(18, "EXAMPLE.COMuser", new byte[] {0, 0, 16, 0})
                                                       .asn1Encode())});
        DerOutputStream info = new DerOutputStream();
        info.putSequence(new DerValue[] {new DerValue(new ETypeInfo(23, "").asn1Encode())});
        DerOutputStream methodData = new DerOutputStream();
        methodData.putSequence(new DerValue[] {new DerValue(new PAData(11, info.toByteArray()).asn1Encode()),
                                               new DerValue(new PAData(19, info2.toByteArray()).asn1Encode())});
        KRBError err = new KRBError(null, null, T0, 5, 25, client, tgs, "NEEDED_PREAUTH", methodData.toByteArray());
        KRBError back = new KRBError(err.asn1Encode());
        assertEquals(err, back);
        assertEquals("NEEDED_PREAUTH", back.eText);
        assertEquals(tgs.getRealm(), back.realm);
        assertEquals("Additional pre-authentication required", new KrbException(back.errorCode, back).getMessage());

        ETypeInfo2[] entries = PAData.getETypeInfo(back.getPA());
        assertEquals(18, entries[0].getEType());
        assertEquals("EXAMPLE.COMuser", entries[0].getSalt());
        assertArrayEquals(new byte[] {0, 0, 16, 0}, entries[0].getParams());
        // ETYPE-INFO only: its empty salt means the default salt
        ETypeInfo2 old = PAData.getETypeInfo(new PAData[] {back.getPA()[0]})[0];
        assertEquals(23, old.getEType());
        assertNull(old.getSalt());
    }

    @Test
    void krbCred() throws Exception {
        TicketFlags flags = new TicketFlags(new boolean[] {false, true, true});
        KrbCredInfo info = new KrbCredInfo(SESSION, client.getRealm(), client, flags, T0, null, T1, null,
                                           tgs.getRealm(), tgs, new HostAddresses((InetAddress[]) null));
        EncKrbCredPart part = new EncKrbCredPart(new KrbCredInfo[] {info}, T0, 99, 5,
                                                 new HostAddress(InetAddress.getLoopbackAddress()), null);
        KRBCred cred = new KRBCred(new KRBCred(new Ticket[] {ticket},
                                               new EncryptedData(EncryptionKey.NULL_KEY, part.asn1Encode(), 14))
                                   .asn1Encode());
        assertEquals(tgs, cred.tickets[0].getServer());
        EncKrbCredPart back = new EncKrbCredPart(cred.encPart.decrypt(EncryptionKey.NULL_KEY, 14));
        KrbCredInfo i = back.ticketInfo[0];
        assertEquals(SESSION, i.key);
        assertEquals(client, i.pname);
        assertEquals(tgs, i.sname);
        assertEquals(T1, i.endtime);
        assertNull(i.starttime);
        assertTrue(i.flags.get(2) && !i.flags.get(3));
        assertEquals(99, back.usec);
        assertEquals(InetAddress.getLoopbackAddress(), back.sAddress.getInetAddress());
        assertNull(back.rAddress);
    }
}
