package com.galnevel.cert.crypto;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Both operations always return null, so callers through CertificationManager always get
 * ENCRYPT_ERROR or DECRYPT_ERROR for SM2.
 */
public class SmCipher implements CipherProvider {

    private static final SmCipher instance = new SmCipher();

    public static SmCipher getInstance() {
        return instance;
    }

    /**
     * SM2加密尚未实现.
     *
     * @param data      明文
     * @param publicKey 公钥
     * @return 始终为null
     */
    @Override
    public byte[] encrypt(byte[] data, PublicKey publicKey) {
        return null;
    }

    /**
     * SM2解密尚未实现.
     *
     * @param data       需要被解密的数据
     * @param privateKey 私钥
     * @return 始终为null
     */
    @Override
    public byte[] decrypt(byte[] data, PrivateKey privateKey) {
        return null;
    }

    @Override
    public String getAlgorithmName() {
        return CipherAlgorithm.SM_2.getStandardName();
    }

}
