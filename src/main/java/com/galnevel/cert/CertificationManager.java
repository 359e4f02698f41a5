/*
 * Keeps the single process-wide certificate and uses it to sign, encrypt, decrypt and supply
 * certificate bytes. init must run first: it fills the device chain, loads a certificate, stores
 * it, proves the private key with a test signature and publishes the device type and identifier to
 * MdgwAppQuota. refreshDeviceType later walks the chain again and swaps the certificate in, or
 * clears it when loading fails. sign, getCertContent, encrypt and decrypt each read the atomic
 * reference once into a local, so a concurrent refresh cannot switch certificates partway through
 * one call, and each of them reports failure only as a CertificationException with an error code.
 */
package com.galnevel.cert;

import com.galnevel.exception.CertificationException;
import com.galnevel.cert.crypto.CipherProvider;
import com.galnevel.cert.device.DeviceType;
import com.galnevel.config.AppConfig;
import com.galnevel.stats.MdgwAppQuota;

import java.security.Signature;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class CertificationManager {

    private static final Logger logger = LogManager.getLogger(CertificationManager.class);

    /**
     * Eager singleton; with the private constructor this is the only instance, so the certificate
     * state below is shared by the whole process.
     */
    public static final CertificationManager instance = new CertificationManager();

    /**
     * Each call to init registers the three default devices again, splicing a second set in ahead
     * of the CacheDevice.
     */
    private final DeviceChain deviceChain = new DeviceChain();

    /**
     * Null until init stores a certificate, and null again after a failed refresh; while null,
     * sign and getCertContent throw INIT_ERROR and encrypt and decrypt throw ENCRYPT_ERROR or
     * DECRYPT_ERROR.
     */
    private final AtomicReference<Certification> currentCertification = new AtomicReference<>(null);

    private CertificationManager() {
    }

    /**
     * 初始化证书和证书管理器.
     *
     * @throws CertificationException 证书获取或测试签名失败时抛出
     */
    public void init() throws CertificationException {

        // 注册可用证书设备.
        deviceChain.registerDefaultDevices();

        // 遍历设备链，获取可用证书.
        Certification certification = deviceChain.getCertification();

        // Stored before the test signature because sign reads the certificate from this reference;
        // if getCertification throws, the reference is left unchanged.
        currentCertification.set(certification);

        logger.info("{} used.", certification.getCertIdentifier());

        // A key that cannot sign makes init throw SIGN_ERROR here; the certificate stays stored,
        // but MdgwAppQuota is not updated.
        this.sign("PreTestSign", "testPin".getBytes(AppConfig.getDefaultCharset()));

        MdgwAppQuota.getInstance().setCertDeviceType(currentCertification.get().getDeviceType());

        MdgwAppQuota.getInstance().setCertIdentifier(currentCertification.get().getCertIdentifier());

    }

    /**
     * 检测当前可用证书类型.
     *
     * @return 当前证书类型，默认为 DeviceType.NOT_FOUND
     */
    public DeviceType refreshDeviceType() {

        // getCertification wraps every loading failure in CertificationException, so any failure
        // lands in the catch below and clears the state.
        try {

            Certification newCertification = deviceChain.getCertification();

            // Only a change of identifier is logged; the first load after a cleared state has no
            // previous certificate and logs nothing.
            if (null != currentCertification.get()
                    && !currentCertification.get().getCertIdentifier().equals(newCertification.getCertIdentifier())) {

                logger.info(
                        "Certification changed from {} to {}",
                        currentCertification.get().getCertIdentifier(),
                        newCertification.getCertIdentifier()
                );
            }

            // Replaced even when the identifier is unchanged, so freshly loaded key objects always
            // take over.
            currentCertification.set(newCertification);

            MdgwAppQuota.getInstance().setCertDeviceType(newCertification.getDeviceType());

            MdgwAppQuota.getInstance().setCertIdentifier(currentCertification.get().getCertIdentifier());

            return newCertification.getDeviceType();

        } catch (Exception e) {
            logger.error("check certification fail.", e);

            MdgwAppQuota.getInstance().setCertDeviceType(DeviceType.NOT_FOUND);

            MdgwAppQuota.getInstance().setCertIdentifier("Certification Not Found.");

            // From here until a later refresh succeeds, every operation fails because no
            // certificate is held.
            currentCertification.set(null);

            return DeviceType.NOT_FOUND;
        }
    }

    /**
     * 对传入数据进行数字签名.
     *
     * @param tag  打印日志tag
     * @param data 待签名数据
     * @return 签名后数据，为null时系统异常
     * @throws CertificationException when Certification is not initialed
     */
    public byte[] sign(String tag, byte[] data) throws CertificationException {

        Certification certification = currentCertification.get();

        // A null data array also ends at the INIT_ERROR below; its message tells the cases apart,
        // for example "X sign with invalid param. certification is null false" means the
        // certificate was present and data was null.
        if (null != certification && null != data) {

            try {
                SignAlgorithm algorithm = certification.getSignAlgorithm();

                // The name comes from SignAlgorithm, e.g. "SHA256withRSA"; a name no installed
                // provider supplies throws NoSuchAlgorithmException, which the catch turns into
                // SIGN_ERROR.
                Signature signature = Signature.getInstance(algorithm.getStandardName());

                signature.initSign(certification.getPrivateKey());

                signature.update(data);

                final byte[] signatureBytes = signature.sign();

                if (null != signatureBytes) {
                    return signatureBytes;
                }

                // This exception is thrown inside the try, so the catch below wraps it again; the
                // caller sees "tag sign failed" with this one as the cause.
                String errorMsg = tag + " sign with " + algorithm.getStandardName() + " failed ";
                logger.error("{}", errorMsg);
                throw new CertificationException(errorMsg, CertificationException.ErrorCode.SIGN_ERROR);

            } catch (Exception e) {
                String errorMsg = tag + " sign failed ";
                logger.error("{}", errorMsg);
                throw new CertificationException(errorMsg, CertificationException.ErrorCode.SIGN_ERROR, e);
            }
        }

        String errorMsg = tag + " sign with invalid param. certification is null " + (null == certification);
        logger.error("{}", errorMsg);
        throw new CertificationException(errorMsg, CertificationException.ErrorCode.INIT_ERROR);

    }

    /**
     * 获取证书文件.
     *
     * @param tag 打印日志tag
     * @return 获取到的证书文件，为null时系统异常
     * @throws CertificationException when Certification is not initialed
     */
    public byte[] getCertContent(String tag) throws CertificationException {

        Certification certification = currentCertification.get();

        if (null == certification) {
            // INIT_ERROR is used here, distinct from CERT_CONTENT_ERROR, which means a certificate
            // is loaded but has no bytes.
            String errorMsg = tag + " certification is null ";
            logger.error("{}", errorMsg);
            throw new CertificationException(errorMsg, CertificationException.ErrorCode.INIT_ERROR);
        }

        byte[] certContent = certification.getCertContent();
        if (null == certContent) {
            String errorMsg = tag + " fetch cert content failed ";
            logger.error("{}", errorMsg);
            throw new CertificationException(errorMsg, CertificationException.ErrorCode.CERT_CONTENT_ERROR);
        }

        // The same array held by the Certification, not a copy.
        return certContent;
    }

    /**
     * 对传入数据进行加密.
     *
     * @param tag      打印日志tag
     * @param data     待加密数据
     * @param provider 加密算法提供类
     * @return 加密后数据
     * @throws CertificationException 当传入数据或provider为null时抛出；加密时出错时抛出
     */
    public byte[] encrypt(String tag, byte[] data, CipherProvider provider) throws CertificationException {

        Certification certification = currentCertification.get();

        // Encryption uses the public key; a null data, provider or certificate skips to the
        // ENCRYPT_ERROR below, whose message shows the provider's toString or "null".
        if (null != data && null != provider && null != certification) {
            try {
                byte[] encryptedData = provider.encrypt(data, certification.getPublicKey());
                // RsaCipher reports failure by returning null rather than throwing, so this check
                // is where such failures are caught; the exception thrown next is rewrapped by the
                // catch below and logged twice.
                if (null != encryptedData) {
                    return encryptedData;
                }
                String errorMsg = tag + " encrypt with " + provider.getAlgorithmName() + " failed ";
                logger.error("{}", errorMsg);
                throw new CertificationException(errorMsg, CertificationException.ErrorCode.ENCRYPT_ERROR);

            } catch (Exception e) {
                String errorMsg = tag + " encrypt with " + provider.getAlgorithmName() + " failed ";
                logger.error("{}", errorMsg, e);
                throw new CertificationException(errorMsg, CertificationException.ErrorCode.ENCRYPT_ERROR, e);
            }
        }

        String errorMsg = tag + " encrypt with invalid param " + (provider == null ? "null" : provider);
        logger.error("{}", errorMsg);
        throw new CertificationException(errorMsg, CertificationException.ErrorCode.ENCRYPT_ERROR);

    }

    /**
     * 对传入数据进行解密.
     *
     * @param tag      打印日志tag
     * @param data     待解密数据
     * @param provider 解密算法提供类
     * @return 解密后数据
     * @throws CertificationException 当传入数据或provider为null时抛出；解密时出错时抛出
     */
    public byte[] decrypt(String tag, byte[] data, CipherProvider provider) throws CertificationException {

        Certification certification = currentCertification.get();

        // Mirrors encrypt but uses the private key and the DECRYPT_ERROR code on every failure
        // path.
        if (null != data && null != provider && null != certification) {
            try {
                // As with encrypt, a null result is turned into an exception that the catch below
                // wraps a second time.
                byte[] decryptedData = provider.decrypt(data, certification.getPrivateKey());
                if (null != decryptedData) {
                    return decryptedData;
                }
                String errorMsg = tag + " decrypt with " + provider.getAlgorithmName() + " failed ";
                logger.error("{}", errorMsg);
                throw new CertificationException(errorMsg, CertificationException.ErrorCode.DECRYPT_ERROR);

            } catch (Exception e) {
                String errorMsg = tag + " decrypt with " + provider.getAlgorithmName() + " failed ";
                logger.error("{}", errorMsg, e);
                throw new CertificationException(errorMsg, CertificationException.ErrorCode.DECRYPT_ERROR, e);
            }
        }

        String errorMsg = tag + " decrypt with invalid param " + (provider == null ? "null" : provider);
        logger.error("{}", errorMsg);
        throw new CertificationException(errorMsg, CertificationException.ErrorCode.DECRYPT_ERROR);

    }
}
