package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KDCReq;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;

abstract class KdcReplyChecker
{
    static Krb5Debug debug;

    private static final String strings[];

    KdcReplyChecker()
    {
    }

    static void checkReply(KDCReq kdcreq, KDCRep kdcrep)
        throws KrbApErrException
    {
        KDCReqBody kdcreqbody = kdcreq.getRequestBody();
        if(kdcreqbody == null)
            I18NException.throwIllegalArgumentException(strings[5]);
        PrincipalName principalname = kdcreqbody.getClient();
        PrincipalName principalname1 = kdcrep.cname;
        if(!principalname.match(principalname1))
        {
            debug.out(9, strings[3] + principalname + strings[8] + principalname1);
            rejectReply(kdcrep);
        }
        principalname = kdcreqbody.getServer();
        principalname1 = kdcrep.encKDCRepPart.sname;
        if(!principalname.match(principalname1))
        {
            debug.out(9, strings[7] + principalname + strings[8] + principalname1);
            rejectReply(kdcrep);
        }
        Realm realm = kdcreqbody.getRealm();
        Realm realm1 = kdcrep.encKDCRepPart.srealm;
        if(!realm.equals(realm1))
        {
            debug.out(9, strings[1] + realm + strings[8] + realm1);
            rejectReply(kdcrep);
        }
        HostAddresses hostaddresses = kdcreqbody.getAddresses();
        HostAddresses hostaddresses1 = kdcrep.encKDCRepPart.caddr;
        if(hostaddresses != null && hostaddresses1 != null && !hostaddresses.equals(hostaddresses1))
        {
            debug.out(9, strings[4]);
            rejectReply(kdcrep);
        }
        KDCOptions kdcoptions = kdcreqbody.getOptions();
        for(int i = 1; i < 6; i++)
        {
            boolean flag = kdcoptions.get(i);
            boolean flag1 = kdcrep.encKDCRepPart.flags.get(i);
            if(flag != flag1)
            {
                debug.out(9, strings[2] + i + strings[6] + flag + strings[8] + flag1);
                rejectReply(kdcrep);
            }
        }

        boolean flag2 = kdcoptions.get(8);
        boolean flag3 = kdcrep.encKDCRepPart.flags.get(8);
        if(flag2 != flag3)
        {
            debug.out(9, strings[0] + flag2 + strings[8] + flag3);
            rejectReply(kdcrep);
        }
        KerberosTime kerberostime = kdcreqbody.getStartTime();
        if((kerberostime == null || kerberostime.isZero()) && kdcrep.encKDCRepPart.starttime != null && !kdcrep.encKDCRepPart.starttime.inClockSkew())
        {
            kdcrep.encKDCRepPart.key.destroy();
            throw new KrbApErrException(37);
        }
        if(kerberostime != null && !kerberostime.isZero() && kdcrep.encKDCRepPart.starttime != null && !kerberostime.equals(kdcrep.encKDCRepPart.starttime))
            rejectReply(kdcrep);
        KerberosTime kerberostime1 = kdcreqbody.getEndTime();
        if(!kerberostime1.isZero() && kdcrep.encKDCRepPart.endtime.greaterThan(kerberostime1))
            rejectReply(kdcrep);
        KerberosTime kerberostime2 = kdcreqbody.getRenewableTillTime();
        if(kdcoptions.get(8) && kerberostime2 != null && !kerberostime2.isZero() && (kdcrep.encKDCRepPart.renewTill == null || kdcrep.encKDCRepPart.renewTill.greaterThan(kerberostime2)))
            rejectReply(kdcrep);
        if(kdcoptions.get(27) && kdcrep.encKDCRepPart.flags.get(8))
            if(!kerberostime1.isZero() && (kdcrep.encKDCRepPart.renewTill == null || kdcrep.encKDCRepPart.renewTill.greaterThan(kerberostime1)))
                rejectReply(kdcrep);
    }

    private static void rejectReply(KDCRep kdcrep)
        throws KrbApErrException
    {
        kdcrep.encKDCRepPart.key.destroy();
        throw new KrbApErrException(41);
    }

    static 
    {
        // decode the obfuscated message strings
        String encoded[] = { "", "", "", "", "", "", "", "", "", "", "" };
        String decoded[] = new String[11];
        for(int n = 0; n < encoded.length; n++)
        {
            char chars[] = encoded[n].toCharArray();
            int index = 0;
            do
            {
                int key;
                switch(index % 5)
                {
                case 0:
                    key = 58;
                    break;

                case 1:
                    key = 46;
                    break;

                case 2:
                    key = 107;
                    break;

                case 3:
                    key = 22;
                    break;

                default:
                    key = 112;
                    break;
                }
                chars[index] = (char)(chars[index] ^ key);
                index++;
            } while(index < chars.length);
            decoded[n] = (new String(chars)).intern();
        }
        strings = decoded;
        debug = new Krb5Debug(strings[10] + Thread.currentThread().getName() + strings[9]);
    }
}
