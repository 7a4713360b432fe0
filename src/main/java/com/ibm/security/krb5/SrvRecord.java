package com.ibm.security.krb5;

import java.util.StringTokenizer;

/**
 * Parses a space-separated record of priority, weight, port and host into numbers and a
 * "host:port" string. It orders records by priority, placing zero-weight records ahead of weighted
 * ones of equal priority.
 */
class SrvRecord
    implements Comparable
{
    int priority;
    int weight;
    int runningWeight;
    String hostPort;

    /**
     * Any token count other than four throws IllegalArgumentException, and a non-numeric priority
     * or weight throws NumberFormatException. For example, "10 5 88 h" gives hostPort "h:88".
     */
    SrvRecord(String record)
        throws Exception
    {
        StringTokenizer tokens = new StringTokenizer(record, " ");
        if(tokens.countTokens() == 4)
        {
            priority = Integer.parseInt(tokens.nextToken());
            weight = Integer.parseInt(tokens.nextToken());
            String port = tokens.nextToken();
            hostPort = tokens.nextToken() + ":" + port;
        } else
        {
            throw new IllegalArgumentException();
        }
    }

    public int compareTo(Object obj)
    {
        SrvRecord other = (SrvRecord)obj;
        if(priority > other.priority)
            return 1;
        if(priority < other.priority)
            return -1;
        if(weight == 0 && other.weight != 0)
            return -1;
        // Both weights zero, or both nonzero, compare equal, so weight sets no further order.
        return weight == 0 || other.weight != 0 ? 0 : 1;
    }
}
