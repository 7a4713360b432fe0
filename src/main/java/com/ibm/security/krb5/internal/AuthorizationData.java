package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.internal.ccache.CCacheOutputStream;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Vector;

public class AuthorizationData
    implements Cloneable
{

    public AuthorizationDataEntry entry[];
    private static final String strings;

    private AuthorizationData()
    {
    }

    public AuthorizationData(AuthorizationDataEntry as[])
    {
        entry = as;
    }

    public AuthorizationData(AuthorizationDataEntry authorizationdataentry)
    {
        entry = new AuthorizationDataEntry[1];
        entry[0] = authorizationdataentry;
    }

    public Object clone()
    {
        AuthorizationData authorizationdata = new AuthorizationData();
        if(entry != null)
        {
            authorizationdata.entry = new AuthorizationDataEntry[entry.length];
            for(int i = 0; i < entry.length; i++)
                authorizationdata.entry[i] = (AuthorizationDataEntry)entry[i].clone();

        }
        return authorizationdata;
    }

    public AuthorizationData(DerValue dervalue)
        throws Asn1Exception, IOException
    {
        Vector vector = new Vector();
        if((byte)dervalue.getTag() != 48)
            throw new Asn1Exception(906);
        while(dervalue.getData().available() > 0)
        {
            DerValue dervalue1 = dervalue.getData().getDerValue();
            vector.addElement(new AuthorizationDataEntry(dervalue1));
        }
        if(vector.size() > 0)
        {
            entry = new AuthorizationDataEntry[vector.size()];
            vector.copyInto(entry);
        }
    }

    public byte[] asn1Encode()
        throws Asn1Exception, IOException
    {
        DerOutputStream deroutputstream = new DerOutputStream();
        DerValue adervalue[] = new DerValue[entry.length];
        for(int i = 0; i < entry.length; i++)
        {
            byte abyte1[] = entry[i].asn1Encode();
            adervalue[i] = new DerValue(abyte1);
        }
        deroutputstream.putSequence(adervalue);
        return deroutputstream.toByteArray();
    }

    public static AuthorizationData parse(DerInputStream derinputstream, byte byte0, boolean flag)
        throws Asn1Exception, IOException
    {
        if(flag && (byte)(derinputstream.peekByte() & 0x1f) != byte0)
            return null;
        DerValue dervalue = derinputstream.getDerValue();
        if(byte0 != (dervalue.getTag() & 0x1f))
            throw new Asn1Exception(906);
        DerValue dervalue1 = dervalue.getData().getDerValue();
        AuthorizationData authorizationdata = new AuthorizationData(dervalue1);
        return authorizationdata;
    }

    public void writeAuth(CCacheOutputStream ccacheoutputstream)
        throws IOException
    {
        ccacheoutputstream.write32(entry.length);
        for(int i = 0; i < entry.length; i++)
            entry[i].writeEntry(ccacheoutputstream);

    }

    public String toString()
    {
        String s = strings;
        for(int i = 0; i < entry.length; i++)
            s = s + entry[i].toString();

        return s;
    }

    public int count()
    {
        return entry.length;
    }

    public AuthorizationDataEntry item(int i)
    {
        AuthorizationDataEntry authorizationdataentry = (AuthorizationDataEntry)entry[i].clone();
        return authorizationdataentry;
    }

    static 
    {
        // decode the obfuscated string
        char chars[] = "E>n\012ev\"`\003~m$t&kp* h".toCharArray();
        int index = 0;
        do
        {
            int key;
            switch(index % 5)
            {
            case 0:
                key = 4;
                break;

            case 1:
                key = 75;
                break;

            case 2:
                key = 26;
                break;

            case 3:
                key = 98;
                break;

            default:
                key = 10;
                break;
            }
            chars[index] = (char)(chars[index] ^ key);
            index++;
        } while(index < chars.length);
        strings = (new String(chars)).intern();
    }
}
