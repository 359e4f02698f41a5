/*
 * Loads a certificate and its keys from a PKCS#12 file whose path and PIN come from AppConfig, as
 * one link of the device chain. The first alias whose certificate issuer passes isIssuerAllowed
 * supplies the certificate, public key, private key and encoded bytes, packed as a DISK
 * certificate that signs with SHA256withRSA. Whenever a step fails, whether the path or PIN is
 * blank, the file is missing, loading throws or a value is null, the result is whatever the child
 * device returns. The PEM hooks from PemFileLoader throw UnsupportedOperationException.
 */
package com.galnevel.cert.device;

import com.galnevel.cert.Certification;
import com.galnevel.cert.SignAlgorithm;
import com.galnevel.compress.CommonUtils;
import com.galnevel.config.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DiskPfxDevice extends PemFileLoader {

    private static final Logger logger = LogManager.getLogger(DiskPfxDevice.class);

    private static final DeviceType DEVICE_TYPE = DeviceType.DISK;

    private static final SignAlgorithm SIGN_ALGORITHM = SignAlgorithm.SHA256_RSA;

    /**
     * Read once when the device is built, so later changes to AppConfig are not seen by this
     * instance.
     */
    private String pfxFileName = AppConfig.getPfxCertFilePath();

    private String pfxPin = AppConfig.getPfxPin();

    @Override
    public Certification loadCertification() {
        if (CommonUtils.anyBlank(pfxFileName, pfxPin)) {
            // the pin itself is never written to the log
            logger.debug("File-pfx not found.fileName {}, pfxPin {}", pfxFileName,
                    (null == pfxPin || pfxPin.isEmpty()) ? pfxPin : "******");
            return child.loadCertification();
        }
        // Null unless the path names an existing regular file; a relative path resolves against
        // the working directory.
        File certFile = resolveFile(pfxFileName);

        if (null == certFile) {
            logger.debug("File-pfx certFile {} not found", pfxFileName);
            return child.loadCertification();
        }

        // 尝试从pfx文件获取证书
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // A wrong pin makes load throw and the catch below passes to the child.
            try (FileInputStream in = new FileInputStream(certFile)) {
                keyStore.load(in, pfxPin.toCharArray());
            }

            if (null == keyStore || 0 == keyStore.size()) {
                logger.debug("File-pfx key not found. KeyStore is empty");
                return child.loadCertification();
            }

            // Null when no alias qualifies, in which case the code falls through to the child call
            // at the end.
            String alias = findAlias(keyStore);

            if (null != alias) {

                X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);

                logger.debug("Sign Alg {}, Issuer {}", certificate.getSigAlgName(),
                        certificate.getIssuerDN().getName());

                String certIdentifier = buildCertIdentifier(certificate);

                if (null == certIdentifier) {
                    logger.warn("File-pfx load certIdentifier failed");
                    return child.loadCertification();
                }

                PublicKey publicKey = certificate.getPublicKey();

                if (null == publicKey) {
                    logger.warn("File-pfx load publicKey failed");
                    return child.loadCertification();
                }

                // The key is unlocked with the same PIN as the store; getKey returns null when the
                // alias holds only a certificate and no key, and a non-private key fails the cast
                // and goes to the catch.
                PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, pfxPin.toCharArray());

                if (null == privateKey) {
                    logger.warn("File-pfx load privateKey failed");
                    return child.loadCertification();
                }

                // DER encoding of the certificate; this becomes the content
                // CertificationManager.getCertContent hands out.
                byte[] certFileContent = certificate.getEncoded();

                if (null == certFileContent) {
                    logger.warn("File-pfx load certFileContent failed");
                    return child.loadCertification();
                }

                final Certification certification = new Certification(
                        SIGN_ALGORITHM, DEVICE_TYPE, certIdentifier,
                        publicKey, privateKey, certFileContent
                );

                logger.debug("File-pfx key loaded. {}", pfxFileName);

                return certification;
            }

        } catch (Exception e) {
            // Covers a wrong PIN, a damaged file and failed casts; each of these passes the call
            // on instead of failing the chain.
            logger.error("File-pfx certification exception caught ", e);
            return child.loadCertification();
        }

        return child.loadCertification();
    }

    /**
     * The enumeration order of the store decides which alias wins when several qualify. A
     * certificate that is missing or not X.509 throws, and the catch then ends the whole search
     * with null even if a later alias would match.
     */
    private String findAlias(KeyStore keyStore) {
        try {
            Enumeration<String> aliases = keyStore.aliases();

            while (aliases.hasMoreElements()) {

                String alias = aliases.nextElement();

                X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);

                if (isIssuerAllowed(certificate.getIssuerDN().getName())) {
                    return alias;
                }
            }
        } catch (Exception e) {
            logger.warn("File-pfx certification exception caught ", e);
            return null;
        }

        return null;

    }

    /**
     * The PEM reading hooks do not apply to a PKCS#12 store and throw if called.
     */
    @Override
    protected String readContent(File certFile) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    protected PublicKey loadPublicKey(File certFile) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    protected PrivateKey loadPrivateKey(String certFileContent) throws Exception {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    protected byte[] decodeCertBytes(String certFileContent) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }
}
