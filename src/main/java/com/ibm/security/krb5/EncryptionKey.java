/*
 * Holds one Kerberos key and converts it to and from its DER form. A key comes from raw bytes,
 * from a password through string-to-key, or from decoding. The constructors and clone copy the key
 * bytes, but getBytes hands out the stored array, so destroy zeros the bytes that every holder of
 * that array sees. findKey picks a key by type and version from a set of keys, and equals and
 * hashCode use the type and the bytes but never the version.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.crypto.EType;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Arrays;

/**
 * A Kerberos key (RFC 4120 EncryptionKey: key type and key value), with the
 * key version number it has in a key table or ticket, if known.
 */
public class EncryptionKey implements Cloneable {

    /** The etype 0 key: data "encrypted" with it stays in the clear. */
    public static final EncryptionKey NULL_KEY = new EncryptionKey(new byte[0], 0, null);

    /**
     * The encryption type number; 0 for NULL_KEY.
     */
    private int keyType;
    private byte[] keyValue;
    /**
     * Null when the version is unknown; findKey treats null as matching any version.
     */
    private Integer kvno;

    /**
     * Used only by clone, which fills in every field itself.
     */
    private EncryptionKey() {
    }

    public EncryptionKey(int keyType, byte[] keyValue) {
        this(keyValue, keyType, null);
    }

    public EncryptionKey(byte[] keyValue, int keyType, Integer kvno) {
        if (keyValue == null) {
            I18NException.throwIllegalArgumentException("crypto.key.null");
        }
        this.keyType = keyType;
        // Copied so that later changes the caller makes to its own array do not reach this key.
        this.keyValue = keyValue.clone();
        this.kvno = kvno;
    }

    /** String-to-key with no salt, for the first default encryption type. */
    public EncryptionKey(String password) throws KdcErrException, KrbCryptoException {
        this(password, null);
    }

    /** String-to-key for the first encryption type of [libdefaults] default_tkt_enctypes. */
    public EncryptionKey(String password, String salt) throws KdcErrException, KrbCryptoException {
        // Only the first configured default etype is used, so the kind of key depends on the order
        // of default_tkt_enctypes.
        this(password, salt, EType.getDefaults("default_tkt_enctypes")[0]);
    }

    public EncryptionKey(String password, String salt, int etype) throws KdcErrException, KrbCryptoException {
        // Passes no string-to-key parameters; stringToKey below is the form that takes ETYPE-INFO2
        // parameters.
        this(etype, EType.stringToKey(password.toCharArray(), salt, null, etype));
    }

    /**
     * String-to-key (RFC 3961) for etype; s2kparams, as ETYPE-INFO2 gives them,
     * may be null (for AES they hold the iteration count).
     */
    public static EncryptionKey stringToKey(char[] password, String salt, byte[] s2kparams, int etype)
        throws KdcErrException, KrbCryptoException {
        return new EncryptionKey(etype, EType.stringToKey(password, salt, s2kparams, etype));
    }

    /** Parses a DER EncryptionKey. */
    public EncryptionKey(DerValue encoding) throws Asn1Exception, IOException {
        // Expects SEQUENCE { keytype [0] INTEGER, keyvalue [1] OCTET STRING } in that order. A
        // wrong outer tag, a wrong field tag or an extra element raises ASN1_BAD_ID.
        if (encoding.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerValue der = encoding.getData().getDerValue();
        // Only the low five bits, which hold the tag number, are compared, so the class and
        // constructed bits of the field tag are not checked.
        if ((der.getTag() & 0x1F) != 0) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        // intValue keeps only the low 32 bits of the decoded INTEGER.
        keyType = der.getData().getBigInteger().intValue();
        der = encoding.getData().getDerValue();
        if ((der.getTag() & 0x1F) != 1) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        keyValue = der.getData().getOctetString();
        // The fields are read one after another through repeated getData calls, so once both have
        // been read, anything still available is an extra element.
        if (encoding.getData().available() > 0) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream bytes = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(keyType);
        // Each field gets an explicit context tag: [0] wraps the INTEGER and [1] wraps the OCTET
        // STRING. The true argument makes each tag constructed.
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), temp);
        temp = new DerOutputStream();
        temp.putOctetString(keyValue);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), temp);
        temp = new DerOutputStream();
        // The two tagged fields become the SEQUENCE contents; kvno is not part of the encoding.
        temp.write(DerValue.tag_Sequence, bytes);
        return temp.toByteArray();
    }

    /** Parses a key tagged [explicitTag]; null if it is optional and absent. */
    public static EncryptionKey parse(DerInputStream data, byte explicitTag, boolean optional)
        throws Asn1Exception, IOException {
        // An optional key counts as absent when the input is used up or the next tag number
        // differs. For example, a next byte of 0xA3 against explicitTag 2 gives 3 != 2, so the
        // method returns null and consumes nothing.
        if (optional && (data.available() == 0 || ((byte) data.peekByte() & 0x1F) != explicitTag)) {
            return null;
        }
        DerValue der = data.getDerValue();
        // A key that is present, or that is not optional, must carry exactly this tag number; a
        // mismatch raises ASN1_BAD_ID.
        if (explicitTag != (der.getTag() & 0x1F)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        // The contents of the explicit tag hold the SEQUENCE that the DerValue constructor parses.
        return new EncryptionKey(der.getData().getDerValue());
    }

    /**
     * The key of etype among keys whose version is kvno (any version when
     * kvno or the key's version is not known); null if there is none.
     */
    public static EncryptionKey findKey(int etype, Integer kvno, EncryptionKey[] keys) {
        if (keys == null) {
            return null;
        }
        // Returns the first match in array order and skips null entries. For example, with kvno
        // null and keys of versions 2 and 3 of the same etype, the key that comes first is
        // returned.
        for (EncryptionKey key : keys) {
            if (key != null && key.keyType == etype
                && (kvno == null || key.kvno == null || kvno.equals(key.kvno))) {
                return key;
            }
        }
        return null;
    }

    public Object clone() {
        EncryptionKey k = new EncryptionKey();
        k.keyType = keyType;
        // A deep copy of the key bytes, so destroying the clone leaves the original intact.
        k.keyValue = keyValue.clone();
        k.kvno = kvno;
        return k;
    }

    public int getEType() {
        return keyType;
    }

    public byte[] getBytes() {
        // Returns the stored array itself, not a copy, so writes through it change this key.
        return keyValue;
    }

    public Integer getKeyVersionNumber() {
        return kvno;
    }

    /** Overwrites the key value with zeros. */
    public void destroy() {
        if (keyValue != null) {
            // The type and the version are left as they are, so after destroy the key still
            // reports its etype.
            Arrays.fill(keyValue, (byte) 0);
        }
    }

    /** Same key type and key value. */
    public boolean equals(Object obj) {
        return obj instanceof EncryptionKey && keyType == ((EncryptionKey) obj).keyType
            && Arrays.equals(keyValue, ((EncryptionKey) obj).keyValue);
    }

    public int hashCode() {
        // Consistent with equals, since both use only the type and the bytes: keys that differ
        // only in kvno hash the same.
        return keyType * 31 + Arrays.hashCode(keyValue);
    }
}
