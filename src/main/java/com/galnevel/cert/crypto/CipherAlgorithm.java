/*
 * Lists cipher algorithms with a byte code, used as the CipherRegistry key, and a standard name,
 * which RsaCipher passes to Cipher.getInstance. getBoxedType returns the code as a Byte for map
 * lookups; fromName takes the constant name, such as SM_2.
 */
package com.galnevel.cert.crypto;

public enum CipherAlgorithm {

    RSA((byte) 0x00, "RSA"),

    SM_2((byte) 0x01, "SM2");

    public static CipherAlgorithm fromName(String name) {
        return CipherAlgorithm.valueOf(CipherAlgorithm.class, name);
    }

    private final byte type;
    private final String standardName;

    CipherAlgorithm(byte type, String standardName) {
        this.type = type;
        this.standardName = standardName;
    }

    public Byte getBoxedType() {
        return type;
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
