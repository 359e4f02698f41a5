package com.galnevel.cert.crypto;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Implementations return null instead of throwing on failure; CertificationManager turns null into
 * an error code.
 */
public interface CipherProvider {

    /**
     * 使用加密公钥对指定的字节数组进行加密，并返回加密后的字节数组.
     *
     * @param data      明文
     * @param publicKey 公钥
     * @return 密文的字节数组
     */
    byte[] encrypt(byte[] data, PublicKey publicKey);

    /**
     * 使用私钥对指定的字节数组进行解密，并返回解密后的字节数组.
     *
     * @param data       密文
     * @param privateKey 私钥
     * @return 明文的字节数组
     */
    byte[] decrypt(byte[] data, PrivateKey privateKey);

    String getAlgorithmName();
}
