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
        String encoded[] = { "hK\005s\007[L\007sP\\B\012qPWG\030{\021NM\003,PHK\032c\025IZ\016rP", "iK\031`\025H\016\031s\021VCK{\031IC\012b\023R\024K", "qj(6\037JZ\002y\036\032", "yB\002s\036N\016\005w\035_\016\006\177\003WO\037u\030\000\016", "yB\002s\036N\016\012r\024HK\030e\025I\016\006\177\003WO\037u\030", "QJ\010d\025K\000\011y\024C\000\005c\034V", "\032C\002e\035[Z\010~J\032\\\016g\005_]\037s\024\032", "iK\031`\025H\016\005w\035_\016\006\177\003WO\037u\030\000\016", "\032\001Kd\025YK\002`\025^\016", "\000\016", "qJ\010D\025JB\022U\030_M\000s\002\000\016" };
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
