/*
 * Lists the signature algorithms a certificate can use, each with a byte code and the name passed
 * to Signature.getInstance, which toString also returns. fromName expects the constant name, such
 * as SHA256_RSA, and valueOf throws on any other.
 */
package com.galnevel.cert;

public enum SignAlgorithm {

    SHA256_RSA((byte) 0x00, "SHA256withRSA"),

    SM3_SM2((byte) 0x01, "SM3withSM2");

    public static SignAlgorithm fromName(String name) {
        return SignAlgorithm.valueOf(SignAlgorithm.class, name);
    }

    private final byte type;
    private final String standardName;

    SignAlgorithm(byte type, String standardName) {
        this.type = type;
        this.standardName = standardName;
    }

    public byte getType() {
        return type;
    }

    public String getStandardName() {
        return standardName;
    }

    @Override
    public String toString() {
        return standardName;
    }

}
