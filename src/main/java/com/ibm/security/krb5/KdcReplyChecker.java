/*
 * Checks a KDC reply against the request that produced it. The client name, server name and realm,
 * addresses, a set of option flags, and the start, end and renew times must all agree. The first
 * mismatch destroys the session key carried in the reply and throws a KrbApErrException. Most
 * mismatches go through rejectReply with one code, but an unrequested start time outside clock
 * skew throws a different code. The debug messages and the debug object are built once in the
 * static initializer, before checkReply can run.
 */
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

    /**
     * Checks run in a fixed order and stop at the first failure, because rejectReply always
     * throws. The debug line written just before it shows which field differed. The request's
     * client, server, realm, options and end time are dereferenced without null checks, so they
     * must be present.
     */
    static void checkReply(KDCReq kdcreq, KDCRep kdcrep)
        throws KrbApErrException
    {
        KDCReqBody body = kdcreq.getRequestBody();
        // A missing request body is reported through I18NException with one of the decoded
        // messages.
        if(body == null)
            I18NException.throwIllegalArgumentException(strings[5]);
        PrincipalName requestedName = body.getClient();
        PrincipalName repliedName = kdcrep.cname;
        if(!requestedName.match(repliedName))
        {
            debug.out(9, strings[3] + requestedName + strings[8] + repliedName);
            rejectReply(kdcrep);
        }
        requestedName = body.getServer();
        repliedName = kdcrep.encKDCRepPart.sname;
        if(!requestedName.match(repliedName))
        {
            debug.out(9, strings[7] + requestedName + strings[8] + repliedName);
            rejectReply(kdcrep);
        }
        Realm requestedRealm = body.getRealm();
        Realm repliedRealm = kdcrep.encKDCRepPart.srealm;
        if(!requestedRealm.equals(repliedRealm))
        {
            debug.out(9, strings[1] + requestedRealm + strings[8] + repliedRealm);
            rejectReply(kdcrep);
        }
        HostAddresses requestedAddresses = body.getAddresses();
        HostAddresses repliedAddresses = kdcrep.encKDCRepPart.caddr;
        // Addresses are compared only when both request and reply carry a list. If either side is
        // null, this check is skipped.
        if(requestedAddresses != null && repliedAddresses != null && !requestedAddresses.equals(repliedAddresses))
        {
            debug.out(9, strings[4]);
            rejectReply(kdcrep);
        }
        KDCOptions options = body.getOptions();
        // Flag indices 1 through 5 must match exactly. For example, a request with index 2 true
        // and a reply with index 2 false is rejected.
        for(int i = 1; i < 6; i++)
        {
            boolean requestedFlag = options.get(i);
            boolean repliedFlag = kdcrep.encKDCRepPart.flags.get(i);
            if(requestedFlag != repliedFlag)
            {
                debug.out(9, strings[2] + i + strings[6] + requestedFlag + strings[8] + repliedFlag);
                rejectReply(kdcrep);
            }
        }

        // Index 8 is compared separately, so its mismatch gets its own debug message.
        boolean renewableRequested = options.get(8);
        boolean renewableReplied = kdcrep.encKDCRepPart.flags.get(8);
        if(renewableRequested != renewableReplied)
        {
            debug.out(9, strings[0] + renewableRequested + strings[8] + renewableReplied);
            rejectReply(kdcrep);
        }
        KerberosTime startTime = body.getStartTime();
        // If the request gave no start time (null or zero), a reply start time is accepted only
        // within clock skew. Otherwise the key is destroyed and code 37 is thrown, not
        // rejectReply's 41.
        if((startTime == null || startTime.isZero()) && kdcrep.encKDCRepPart.starttime != null && !kdcrep.encKDCRepPart.starttime.inClockSkew())
        {
            kdcrep.encKDCRepPart.key.destroy();
            throw new KrbApErrException(37);
        }
        // With an explicit start time, the reply must echo it exactly whenever the reply carries
        // one.
        if(startTime != null && !startTime.isZero() && kdcrep.encKDCRepPart.starttime != null && !startTime.equals(kdcrep.encKDCRepPart.starttime))
            rejectReply(kdcrep);
        KerberosTime endTime = body.getEndTime();
        // A zero requested end time means no limit. Otherwise the reply's end time must not be
        // later than the requested one.
        if(!endTime.isZero() && kdcrep.encKDCRepPart.endtime.greaterThan(endTime))
            rejectReply(kdcrep);
        KerberosTime renewTill = body.getRenewableTillTime();
        // When option 8 is set with a nonzero renew-till, the reply must carry renewTill no later
        // than the request's. A missing renewTill is rejected.
        if(options.get(8) && renewTill != null && !renewTill.isZero() && (kdcrep.encKDCRepPart.renewTill == null || kdcrep.encKDCRepPart.renewTill.greaterThan(renewTill)))
            rejectReply(kdcrep);
        // If option 27 was requested and the reply sets flag 8, the reply's renewTill must exist
        // and must not exceed the requested end time. A zero end time skips this check.
        if(options.get(27) && kdcrep.encKDCRepPart.flags.get(8))
            if(!endTime.isZero() && (kdcrep.encKDCRepPart.renewTill == null || kdcrep.encKDCRepPart.renewTill.greaterThan(endTime)))
                rejectReply(kdcrep);
    }

    /**
     * Destroys the reply's key before throwing, so a rejected reply leaves no usable key. It never
     * returns and always uses code 41.
     */
    private static void rejectReply(KDCRep kdcrep)
        throws KrbApErrException
    {
        kdcrep.encKDCRepPart.key.destroy();
        throw new KrbApErrException(41);
    }

    /**
     * Each string is XORed character by character with a key that cycles through five values by
     * position (index mod 5), then interned. The do-while touches index 0 before testing length,
     * so each string must be non-empty.
     */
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
        // This runs after strings is assigned because the prefix uses strings[10] and strings[9].
        // It also embeds the name of the thread that initializes the class.
        debug = new Krb5Debug(strings[10] + Thread.currentThread().getName() + strings[9]);
    }
}
