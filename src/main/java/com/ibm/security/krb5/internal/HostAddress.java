/*
 * Holds one Kerberos host address as a type code and raw bytes. It can be built from an
 * InetAddress, from a type and byte array, or from its DER SEQUENCE. asn1Encode writes the same
 * two context-tagged fields that the DER constructor reads. The static parse unwraps an explicit
 * outer tag and hands the inner SEQUENCE to that constructor. getInetAddress turns the bytes back
 * into an InetAddress only when the type and the length agree.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * A host address (RFC 4120 HostAddress: addr-type [0] Int32, address [1] OCTET STRING);
 * type 2 is IPv4, 24 IPv6.
 */
public class HostAddress {

    public static final int ADDRTYPE_INET = 2;
    public static final int ADDRTYPE_INET6 = 24;

    public int addrType;
    /**
     * Raw address bytes; null when built from a null InetAddress or a null array.
     */
    public byte[] address;

    /** The address of the local host. */
    public HostAddress() throws UnknownHostException {
        this(InetAddress.getLocalHost());
    }

    /** The address of new_address; type 0 and no address for null. */
    public HostAddress(InetAddress new_address) {
        if (new_address != null) {
            address = new_address.getAddress();
            // Any address that is not an Inet6Address is typed as IPv4, and getAddress gives 4 or
            // 16 bytes to match.
            addrType = new_address instanceof Inet6Address ? ADDRTYPE_INET6 : ADDRTYPE_INET;
        }
    }

    /** Parses a DER HostAddress. */
    public HostAddress(int type, byte[] addr) {
        addrType = type;
        // The array is cloned, so later changes by the caller do not alter this address, which
        // equals and hashCode depend on.
        address = addr == null ? null : addr.clone();
    }

    public HostAddress(DerValue encoding) throws Asn1Exception, IOException {
        if (encoding.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerValue der = encoding.getData().getDerValue();
        // Masking with 0x1F keeps the tag number and drops the class and constructed bits, so the
        // context tag [0], byte 0xA0, gives 0.
        if ((der.getTag() & 0x1F) != 0) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        addrType = der.getData().getBigInteger().intValue();
        der = encoding.getData().getDerValue();
        if ((der.getTag() & 0x1F) != 1) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        address = der.getData().getOctetString();
        // Any element after the two fields makes the encoding invalid.
        if (encoding.getData().available() > 0) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream bytes = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(addrType);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), temp);
        temp = new DerOutputStream();
        // A null address is written as an empty OCTET STRING, so the required field is always
        // present.
        temp.putOctetString(address == null ? new byte[0] : address);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), temp);
        temp = new DerOutputStream();
        temp.write(DerValue.tag_Sequence, bytes);
        return temp.toByteArray();
    }

    /** Parses an address tagged [explicitTag]; null if optional and absent. */
    public static HostAddress parse(DerInputStream data, byte explicitTag, boolean optional)
        throws Asn1Exception, IOException {
        // With optional set, an empty stream or a next tag number other than explicitTag means the
        // field is absent, and nothing is consumed.
        if (optional && (data.available() == 0 || ((byte) data.peekByte() & 0x1F) != explicitTag)) {
            return null;
        }
        DerValue der = data.getDerValue();
        if (explicitTag != (der.getTag() & 0x1F)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        return new HostAddress(der.getData().getDerValue());
    }

    /** The address as an InetAddress; null if it is not an IP address. */
    public InetAddress getInetAddress() throws UnknownHostException {
        // InetAddress.getByAddress accepts only 4 or 16 bytes, so the length must match the type;
        // a type 2 address of 16 bytes gives null rather than an IPv6 address.
        if ((addrType == ADDRTYPE_INET && address != null && address.length == 4)
            || (addrType == ADDRTYPE_INET6 && address != null && address.length == 16)) {
            return InetAddress.getByAddress(address);
        }
        return null;
    }

    public boolean equals(Object obj) {
        return obj instanceof HostAddress && addrType == ((HostAddress) obj).addrType
            && Arrays.equals(address, ((HostAddress) obj).address);
    }

    /**
     * Uses the same two fields as equals, so equal addresses hash alike; Arrays.hashCode gives 0
     * for a null array.
     */
    public int hashCode() {
        return addrType * 31 + Arrays.hashCode(address);
    }
}
