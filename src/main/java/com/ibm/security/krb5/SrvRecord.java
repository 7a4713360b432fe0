package com.ibm.security.krb5;

import java.util.StringTokenizer;

class SrvRecord
    implements Comparable
{
    int priority;
    int weight;
    int port;
    String hostPort;

    SrvRecord(String s)
        throws Exception
    {
        StringTokenizer stringtokenizer = new StringTokenizer(s, " ");
        if(stringtokenizer.countTokens() == 4)
        {
            priority = Integer.parseInt(stringtokenizer.nextToken());
            weight = Integer.parseInt(stringtokenizer.nextToken());
            String s1 = stringtokenizer.nextToken();
            hostPort = stringtokenizer.nextToken() + ":" + s1;
        } else
        {
            throw new IllegalArgumentException();
        }
    }

    public int compareTo(Object obj)
    {
        SrvRecord srvrecord = (SrvRecord)obj;
        if(priority > srvrecord.priority)
            return 1;
        if(priority < srvrecord.priority)
            return -1;
        if(weight == 0 && srvrecord.weight != 0)
            return -1;
        return weight == 0 || srvrecord.weight != 0 ? 0 : 1;
    }
}
