/*
 * Builds a pipe-separated fingerprint of the running gateway: the MD5 of its jar followed by six
 * settings read from AppConfig. It can also RSA-encrypt bytes into a cipher file under ./cfg/.
 * jarMd5 gets its file from findJarFile, which tries ./lib/ and then ./target/, and
 * buildFingerprint puts that hash first. loadPublicKey yields an RSA key that encryptToFile can
 * use to write cipherData.bin.
 */
package com.galnevel.compress;

import io.netty.buffer.ByteBufUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.galnevel.config.AppConfig;

/**
 * 程序运行期间和下次文件处理相关的运行参数信息的指纹，主要信息有：
 * 1.网关程序jar包md5
 * 2.网关管理线程池处理能力
 * 3.网关本地缓存行情最大回灌传输数量
 * 4.处理文件生成调度周期
 * 5.单文档控制行版本下发是否生效
 * 6.融合单文档控制行数据模板下发是否生效
 * 7.融合单文档控制行数据模板并发处理数量
 */
public class Fingerprint {

    private static final Logger logger = LogManager.getLogger(Fingerprint.class);
    /** 指纹参数分隔符 */
    private static final String SEPARATOR = "|";
    private static final String JAR_NAME = "mdgw-pg.jar";
    private static final String CFG_DIR = "./cfg/";

    /** RSA公钥文件 */
    private static final String PUBLIC_KEY_FILE = "InfoCollection.pub";
    /** 指纹字符串使用公钥加密后，封装得到的数据密文 */
    private static final String CIPHER_FILE = "cipherData.bin";

    public static PublicKey loadPublicKey()
            throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        // FileDumper.readBytes returns the whole key file, and those bytes must be an X.509 public
        // key encoding or generatePublic throws InvalidKeySpecException.
        byte[] pubData = FileDumper.readBytes(CFG_DIR + PUBLIC_KEY_FILE);
        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(pubData);
        // hardcode "rsa" algorithm.
        KeyFactory keyFactory = KeyFactory.getInstance("rsa");
        return keyFactory.generatePublic(x509EncodedKeySpec);
    }

    public static void encryptToFile(final byte[] data, final PublicKey publicKey)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException, IOException {
        // The transformation is only the key's algorithm name, so for an RSA key the provider's
        // default mode and padding apply. Because doFinal runs once over all of data, the input
        // has to fit in a single RSA block for that key size.
        Cipher cipher = Cipher.getInstance(publicKey.getAlgorithm());
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] bytesEncrypted = cipher.doFinal(data);
        FileDumper.writeBytes(CFG_DIR, CIPHER_FILE, bytesEncrypted, false);
    }

    /**
     * 计算程序jar包文件的md5值
     * @return 返回md5值的16进制形式字符串
     */
    private static String jarMd5() throws NoSuchAlgorithmException, IOException {
        // findJarFile can return a ./target/ path that does not exist, so the existence check
        // below is what turns a missing jar into an IOException.
        File jarFile = findJarFile("./lib/");

        if (!jarFile.exists()) {
            logger.error("not found {}", JAR_NAME);
            throw new IOException("not found " + JAR_NAME);
        }

        try (InputStream jarIn = new FileInputStream(jarFile)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int byteLen = 1024;

            byte[] bytes = new byte[byteLen];
            int len;
            while ((len = jarIn.read(bytes, 0, byteLen)) != -1) {
                // Only the len bytes actually read are hashed, so a short final read adds no stale
                // buffer content.
                digest.update(bytes, 0, len);
            }
            // hexDump renders the 16-byte MD5 digest as 32 hex characters.
            return ByteBufUtil.hexDump(digest.digest());
        }
    }

    /**
     * 尝试查找网关jar包
     * @param prefixPath    jar包前缀路径
     */
    private static File findJarFile(String prefixPath) {
        File jarFile = new File(prefixPath + JAR_NAME);
        if (jarFile.exists()) {
            return jarFile;
        }

        logger.warn("not found " + JAR_NAME + " in {}, ", prefixPath + JAR_NAME);
        prefixPath = "./target/";
        return new File(prefixPath + JAR_NAME);
    }

    public static String buildFingerprint() throws NoSuchAlgorithmException, IOException {
        StringBuilder params = new StringBuilder();
        // The field order is fixed and every field, the last one included, is followed by
        // SEPARATOR. The result therefore has seven fields and ends with '|'; with a pool capacity
        // of 8 it starts '<32 hex chars>|8|'.
        params.append(jarMd5()).append(SEPARATOR);
        params.append(AppConfig.getMsgProcessPoolCapacity()).append(SEPARATOR);
        params.append(AppConfig.getCacheBackflowLimit()).append(SEPARATOR);
        params.append(AppConfig.getMdFileSchedulePeriod()).append(SEPARATOR);
        params.append(AppConfig.getSingleCtrl()).append(SEPARATOR);
        params.append(AppConfig.isEnableMultiThreadTemplate()).append(SEPARATOR);
        params.append(AppConfig.getMultiThreadTemplateNum()).append(SEPARATOR);
        return params.toString();
    }

}
