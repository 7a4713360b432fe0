/*
 * Keeps an array of HostAddress values. The array is built from given addresses, from InetAddress
 * values, from DNS lookups of a service's host or of the local host, or from DER. The array is
 * copied when a HostAddress array is passed in and on getAddresses, and asn1Encode writes it back
 * as a SEQUENCE OF. equals compares the lists by length and membership, ignoring order, which
 * matches the order-free sum in hashCode.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Vector;

/**
 * A list of host addresses (RFC 4120 HostAddresses ::= SEQUENCE OF HostAddress).
 */
public class HostAddresses {

    private HostAddress[] addresses;

    public HostAddresses(HostAddress[] new_addresses) {
        // A null argument becomes an empty list, so no other method ever meets a null array.
        addresses = new_addresses == null ? new HostAddress[0] : new_addresses.clone();
    }

    /** The addresses of inetAddresses (none for null). */
    public HostAddresses(InetAddress[] inetAddresses) {
        // A null argument gives length zero, so the loop adds nothing.
        addresses = new HostAddress[inetAddresses == null ? 0 : inetAddresses.length];
        for (int i = 0; i < addresses.length; i++) {
            addresses[i] = new HostAddress(inetAddresses[i]);
        }
    }

    /** The addresses of the host of a service name ("service/host"). */
    public HostAddresses(PrincipalName serverPrincipal) throws UnknownHostException, KrbException {
        String host = serverPrincipal.getInstanceComponent();
        if (host == null) {
            // A principal with no instance part has no host to look up; the exception message
            // carries the principal's text.
            throw new KrbException(60, "no host in " + serverPrincipal, true);
        }
        // Every address the host name resolves to is kept; if the name does not resolve,
        // UnknownHostException reaches the caller.
        InetAddress[] inet = InetAddress.getAllByName(host);
        addresses = new HostAddresses(inet).addresses;
    }

    /** Parses a DER SEQUENCE OF HostAddress. */
    public HostAddresses(DerValue encoding) throws Asn1Exception, IOException {
        if (encoding.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        Vector<HostAddress> v = new Vector<>();
        // Reads HostAddress elements until the SEQUENCE contents are used up, so an empty SEQUENCE
        // gives an empty list.
        while (encoding.getData().available() > 0) {
            v.add(new HostAddress(encoding.getData().getDerValue()));
        }
        addresses = v.toArray(new HostAddress[v.size()]);
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerValue[] der = new DerValue[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            // Each element is turned back into a DerValue from its own encoding so that
            // putSequence can write them all.
            der[i] = new DerValue(addresses[i].asn1Encode());
        }
        DerOutputStream out = new DerOutputStream();
        out.putSequence(der);
        return out.toByteArray();
    }

    /** Parses the addresses tagged [explicitTag]; null if optional and absent. */
    public static HostAddresses parse(DerInputStream data, byte explicitTag, boolean optional)
        throws Asn1Exception, IOException {
        // Same absence rule as EncryptionKey.parse: with no input left, or with a different next
        // tag number, an optional list gives null and nothing is read.
        if (optional && (data.available() == 0 || ((byte) data.peekByte() & 0x1F) != explicitTag)) {
            return null;
        }
        DerValue der = data.getDerValue();
        if (explicitTag != (der.getTag() & 0x1F)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        // The contents of the explicit tag hold the SEQUENCE OF that the DerValue constructor
        // parses.
        return new HostAddresses(der.getData().getDerValue());
    }

    /** The addresses of the local host. */
    public static HostAddresses getLocalAddresses() throws IOException, KrbException {
        InetAddress local = InetAddress.getLocalHost();
        // The set drops duplicates and keeps insertion order, so the getLocalHost address comes
        // first even when the name lookup returns it again.
        LinkedHashSet<InetAddress> all = new LinkedHashSet<>();
        all.add(local);
        all.addAll(Arrays.asList(InetAddress.getAllByName(local.getHostName())));
        return new HostAddresses(all.toArray(new InetAddress[all.size()]));
    }

    public boolean inList(HostAddress addr) {
        for (HostAddress a : addresses) {
            if (a.equals(addr)) {
                return true;
            }
        }
        return false;
    }

    public HostAddress[] getAddresses() {
        return addresses.clone();
    }

    /** The IP addresses in the list. */
    public InetAddress[] getInetAddresses() {
        // Keeps only the entries that map to an InetAddress. An entry giving null or
        // UnknownHostException is left out, so the result can be shorter than the list.
        Vector<InetAddress> v = new Vector<>();
        for (HostAddress a : addresses) {
            try {
                InetAddress inet = a.getInetAddress();
                if (inet != null) {
                    v.add(inet);
                }
            } catch (UnknownHostException e) {
                // not an IP address
            }
        }
        return v.toArray(new InetAddress[v.size()]);
    }

    /** The same addresses, in any order. */
    public boolean equals(Object obj) {
        if (!(obj instanceof HostAddresses)) {
            return false;
        }
        HostAddresses other = (HostAddresses) obj;
        // The lengths are checked first, then every address here must appear in the other list.
        // For example, [A, B] equals [B, A].
        if (addresses.length != other.addresses.length) {
            return false;
        }
        for (HostAddress a : addresses) {
            if (!other.inList(a)) {
                return false;
            }
        }
        return true;
    }

    public int hashCode() {
        int h = 0;
        for (HostAddress a : addresses) {
            // A sum, so the order of the addresses does not change the hash, as equals requires.
            h += a.hashCode();
        }
        return h;
    }
}
