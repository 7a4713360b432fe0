/*
 * Holds a list of authorization entries and moves it between DER form, a credential-cache stream
 * and copies. The DerValue constructor reads a SEQUENCE of entries and asn1Encode writes them back
 * as a SEQUENCE. parse first unwraps an explicit context tag. clone and item return entry copies,
 * while the array constructors keep the caller's array. toString prefixes the entries with a fixed
 * label built in the static initializer.
 */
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

    /**
     * An empty decoded sequence leaves this null. Methods that read entry.length then throw
     * NullPointerException.
     */
    public AuthorizationDataEntry entry[];
    private static final String strings;

    private AuthorizationData()
    {
    }

    /**
     * Stores the given array itself, so later changes by the caller show through.
     */
    public AuthorizationData(AuthorizationDataEntry entries[])
    {
        entry = entries;
    }

    public AuthorizationData(AuthorizationDataEntry authorizationdataentry)
    {
        entry = new AuthorizationDataEntry[1];
        entry[0] = authorizationdataentry;
    }

    public Object clone()
    {
        AuthorizationData copy = new AuthorizationData();
        // Clones each entry into a new array for a deep copy. A null entry array stays null in the
        // copy.
        if(entry != null)
        {
            copy.entry = new AuthorizationDataEntry[entry.length];
            for(int i = 0; i < entry.length; i++)
                copy.entry[i] = (AuthorizationDataEntry)entry[i].clone();

        }
        return copy;
    }

    public AuthorizationData(DerValue encoding)
        throws Asn1Exception, IOException
    {
        Vector vector = new Vector();
        // Only a SEQUENCE tag is accepted; any other tag throws ASN1_BAD_ID.
        if(encoding.getTag() != DerValue.tag_Sequence)
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        // Reads one entry per element until the sequence content is used up.
        while(encoding.getData().available() > 0)
        {
            DerValue element = encoding.getData().getDerValue();
            vector.addElement(new AuthorizationDataEntry(element));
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
        // Encodes each entry separately and re-wraps it as a DerValue so putSequence can join them
        // under one SEQUENCE.
        DerValue elements[] = new DerValue[entry.length];
        for(int i = 0; i < entry.length; i++)
        {
            byte encoded[] = entry[i].asn1Encode();
            elements[i] = new DerValue(encoded);
        }
        deroutputstream.putSequence(elements);
        return deroutputstream.toByteArray();
    }

    public static AuthorizationData parse(DerInputStream data, byte explicitTag, boolean optional)
        throws Asn1Exception, IOException
    {
        // The low five bits of the next tag byte hold the context tag number. When the field is
        // optional and that number differs, this returns null without consuming input.
        if(optional && (byte)(data.peekByte() & 0x1f) != explicitTag)
            return null;
        DerValue der = data.getDerValue();
        // When the field is not optional, a mismatched tag throws instead of returning null.
        if(explicitTag != (der.getTag() & 0x1f))
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        DerValue subDer = der.getData().getDerValue();
        return new AuthorizationData(subDer);
    }

    public void writeAuth(CCacheOutputStream ccacheoutputstream)
        throws IOException
    {
        // Writes the entry count as a 32-bit value before the entries, so a reader knows how many
        // follow.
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
        // Returns a clone, so the caller cannot alter the held entry. i must be within 0 to
        // count()-1.
        return (AuthorizationDataEntry)entry[i].clone();
    }

    /**
     * Builds the toString label by XORing each character with a key that cycles through five
     * values by position.
     */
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
