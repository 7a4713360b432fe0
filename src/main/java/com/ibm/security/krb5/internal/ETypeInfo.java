/*
 * Pairs an encryption type number with a salt string and converts the pair to and from a DER
 * SEQUENCE. Context tag 0 holds the type and optional context tag 1 holds the salt as an octet
 * string. Salt bytes are turned into text with one of two charsets chosen by
 * KerberosString.isUtf8. The same choice is made again when encoding. The charset names come from
 * the static initializer.
 */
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
    /**
     * Starts as strings[0]. Decoding and encoding reassign it to the charset they last chose.
     */
    Charset charset;
    private static final String strings[];

    private ETypeInfo()
    {
        // Reads strings[0], which is already set because the static initializer runs before any
        // instance exists.
        salt = "";
        charset = Charset.forName(strings[0]);
    }

    public ETypeInfo(int etype, String salt)
    {
        // The empty default is overwritten by the argument, which may be null. A null salt makes
        // asn1Encode omit tag 1.
        this.salt = "";
        charset = Charset.forName(strings[0]);
        this.etype = etype;
        this.salt = salt;
    }

    public Object clone()
    {
        return new ETypeInfo(etype, salt);
    }

    public ETypeInfo(DerValue encoding)
        throws Asn1Exception, IOException
    {
        salt = "";
        charset = Charset.forName(strings[0]);
        DerValue der = null;
        if(encoding.getTag() != DerValue.tag_Sequence)
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        der = encoding.getData().getDerValue();
        // The first element must carry context tag 0; anything else throws ASN1_BAD_ID.
        if((byte)(der.getTag() & 0x1f) == ETYPE_TAG)
        {
            // Read through BigInteger.intValue, so a value beyond int range keeps only its low 32
            // bits.
            etype = der.getData().getBigInteger().intValue();
            if(encoding.getData().available() > 0)
            {
                DerValue saltDer = encoding.getData().getDerValue();
                // A second element not tagged 1 has already been consumed and is ignored.
                if((byte)(saltDer.getTag() & 0x1f) == SALT_TAG)
                {
                    byte saltBytes[] = saltDer.getData().getOctetString();
                    // A null or empty octet string leaves salt as the empty string.
                    if(saltBytes != null && saltBytes.length > 0)
                    {
                        if(KerberosString.isUtf8())
                            charset = Charset.forName(strings[1]);
                        else
                            charset = Charset.forName(strings[0]);
                        salt = new String(saltBytes, charset);
                    }
                }
            }
        } else
        {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        // Any element remaining after type and salt makes decoding fail.
        if(encoding.getData().available() > 0)
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        else
            return;
    }

    public byte[] asn1Encode()
        throws Asn1Exception, IOException
    {
        DerOutputStream bytes = new DerOutputStream();
        DerOutputStream etypeOut = new DerOutputStream();
        etypeOut.putInteger(etype);
        // Writes the INTEGER under constructed context tag 0.
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, ETYPE_TAG), etypeOut);
        // Only a null salt is omitted. An empty salt is still written as an empty octet string
        // under tag 1.
        if(salt != null)
        {
            DerOutputStream saltOut = new DerOutputStream();
            if(KerberosString.isUtf8())
                charset = Charset.forName(strings[1]);
            else
                charset = Charset.forName(strings[0]);
            saltOut.putOctetString(salt.getBytes(charset));
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, SALT_TAG), saltOut);
        }
        DerOutputStream out = new DerOutputStream();
        // Wraps the tagged fields in an outer SEQUENCE, matching what the DerValue constructor
        // expects.
        out.write(DerValue.tag_Sequence, bytes);
        return out.toByteArray();
    }

    public int getEType()
    {
        return etype;
    }

    public String getSalt()
    {
        return salt;
    }

    /**
     * Builds both charset names by XORing each character with a key that cycles through five
     * values by position.
     */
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
