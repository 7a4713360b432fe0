/*
 * Reports an ASN.1 decoding failure with a numeric code, which is passed to KrbException under the
 * fixed name "Asn1Exception".
 */
package com.ibm.security.krb5;

/**
 * A bad ASN.1 encoding (error code 906) or another ASN.1 fault.
 */
public class Asn1Exception extends KrbException {

    private static final long serialVersionUID = 8291288984575084132L;

    public Asn1Exception(int code) {
        super("Asn1Exception", code);
    }
}
