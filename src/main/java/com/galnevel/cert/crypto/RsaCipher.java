/*
 * Performs RSA encryption with a public key and decryption with a private key through
 * javax.crypto.Cipher, shared as one instance. A new Cipher is created on every call, so the
 * instance holds no per-call state. Failures are logged and reported by returning null instead of
 * throwing.
 */
package com.galnevel.cert.crypto;

import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RsaCipher implements CipherProvider {

    private static final Logger logger = LogManager.getLogger(RsaCipher.class);

    private static final CipherAlgorithm algorithm = CipherAlgorithm.RSA;

    private static final RsaCipher instance = new RsaCipher();

    public static RsaCipher getInstance() {
        return instance;
    }

    /**
     * 使用提供的publicKey对data进行加密.
     *
     * @param data      明文
     * @param publicKey 公钥
     * @return 加密后的内容
     */
    @Override
    public byte[] encrypt(byte[] data, PublicKey publicKey) {
        try {
            // Only "RSA" is named, so mode and padding are the provider defaults, PKCS#1 v1.5 in
            // the standard JDK provider; with it a 2048-bit key takes at most 245 bytes, and
            // longer data makes doFinal throw, which ends in null.
            Cipher cipher = Cipher.getInstance(algorithm.getStandardName());
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return cipher.doFinal(data);
        } catch (Exception e) {
            logger.error("{} decrypt fail", algorithm, e);
            return null;
        }
    }

    /**
     * 使用提供的privateKey对data进行解密.
     *
     * @param data       需要被解密的数据
     * @param privateKey 私钥
     * @return 解密后的内容
     */
    @Override
    public byte[] decrypt(byte[] data, PrivateKey privateKey) {
        try {
            Cipher cipher = Cipher.getInstance(algorithm.getStandardName());
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return cipher.doFinal(data);
        } catch (Exception e) {
            logger.error("{} decrypt fail", algorithm, e);
            return null;
        }
    }

    @Override
    public String getAlgorithmName() {
        return algorithm.getStandardName();
    }

}
