/*
 * Both methods delegate unchanged to SecurityAlgorithmPair, so valid codes and their names are
 * always the same in both classes.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * The RFC 1964 / RFC 4757 signing algorithms (SGN_ALG codes) ChecksumCalculator
 * computes; the codes and names are those of SecurityAlgorithmPair.
 */
class ChecksumTypes {

    static boolean isValidEncryptionType(int code) {
        return SecurityAlgorithmPair.isValidEncryptionType(code);
    }

    static String encryptionTypeName(int code) {
        return SecurityAlgorithmPair.encryptionTypeName(code);
    }
}
