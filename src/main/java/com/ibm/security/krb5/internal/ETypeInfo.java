package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.internal.util.KerberosString;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.nio.charset.Charset;

public class ETypeInfo
{

    private int etype;
    private String salt;
    private static final byte ETYPE_TAG = 0;
    private static final byte SALT_TAG = 1;
    Charset charset;
    private static final String strings[];

    private ETypeInfo()
    {
        salt = "";
        charset = Charset.forName(strings[0]);
    }

    public ETypeInfo(int i, String s)
    {
        salt = "";
        charset = Charset.forName(strings[0]);
        etype = i;
        salt = s;
    }

    public Object clone()
    {
        ETypeInfo etypeinfo = new ETypeInfo(etype, salt);
        return etypeinfo;
    }

    public ETypeInfo(DerValue dervalue)
        throws Asn1Exception, IOException
    {
        salt = "";
        charset = Charset.forName(strings[0]);
        DerValue dervalue1 = null;
        if((byte)dervalue.getTag() != 48)
            throw new Asn1Exception(906);
        dervalue1 = dervalue.getData().getDerValue();
        if((byte)(dervalue1.getTag() & 0x1f) == 0)
        {
            etype = dervalue1.getData().getBigInteger().intValue();
            if(dervalue.getData().available() > 0)
            {
                DerValue dervalue2 = dervalue.getData().getDerValue();
                if((byte)(dervalue2.getTag() & 0x1f) == 1)
                {
                    byte abyte0[] = dervalue2.getData().getOctetString();
                    if(abyte0 != null && abyte0.length > 0)
                    {
                        if(KerberosString.isUtf8())
                            charset = Charset.forName(strings[1]);
                        else
                            charset = Charset.forName(strings[0]);
                        salt = new String(abyte0, charset);
                    }
                }
            }
        } else
        {
            throw new Asn1Exception(906);
        }
        if(dervalue.getData().available() > 0)
            throw new Asn1Exception(906);
        else
            return;
    }

    public byte[] asn1Encode()
        throws Asn1Exception, IOException
    {
        DerOutputStream deroutputstream = new DerOutputStream();
        DerOutputStream deroutputstream1 = new DerOutputStream();
        deroutputstream1.putInteger(etype);
        deroutputstream.write(DerValue.createTag(Byte.MIN_VALUE, true, (byte)0), deroutputstream1);
        if(salt != null)
        {
            DerOutputStream deroutputstream2 = new DerOutputStream();
            if(KerberosString.isUtf8())
                charset = Charset.forName(strings[1]);
            else
                charset = Charset.forName(strings[0]);
            deroutputstream2.putOctetString(salt.getBytes(charset));
            deroutputstream.write(DerValue.createTag(Byte.MIN_VALUE, true, (byte)1), deroutputstream2);
        }
        DerOutputStream deroutputstream3 = new DerOutputStream();
        deroutputstream3.write((byte)48, deroutputstream);
        return deroutputstream3.toByteArray();
    }

    public int getEType()
    {
        return etype;
    }

    public String getSalt()
    {
        return salt;
    }

    static 
    {
        // decode the obfuscated charset names
        String encoded[] = { "\011[gT?x=\021T6", "\025\\nT?" };
        String decoded[] = new String[2];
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
                    key = 64;
                    break;

                case 1:
                    key = 8;
                    break;

                case 2:
                    key = 40;
                    break;

                case 3:
                    key = 121;
                    break;

                default:
                    key = 7;
                    break;
                }
                chars[index] = (char)(chars[index] ^ key);
                index++;
            } while(index < chars.length);
            decoded[n] = (new String(chars)).intern();
        }
        strings = decoded;
    }
}
