/*
 * Carries a failed cryptographic operation as a KrbException, with its message either given
 * literally or looked up from the exception bundle.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

/**
 * A failure of a cryptographic operation.
 */
public class KrbCryptoException extends KrbException {

    private static final long serialVersionUID = -1657367919979982250L;

    /** text is the message itself when literal, else a key of the exception bundle. */
    public KrbCryptoException(String text, boolean literal) {
        // The crypto code in this package passes true with the text of a caught
        // GeneralSecurityException.
        super("KrbCryptoException", text, literal);
    }

    /** A message from the exception bundle. */
    public KrbCryptoException(String key, Object[] args) {
        super("KrbCryptoException", key, args);
    }
}
