/*
 * Builds an SHA256-RSA Certification of device type SYSTEM from the configured certificate and key
 * files. The paths and pin are read from AppConfig when the device is constructed, so a later
 * config change needs a new instance. The certificate is parsed and its issuer checked before the
 * private key is read. The public key is taken from a second parse of the same certificate file.
 */
package com.galnevel.cert.device;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.galnevel.cert.Certification;
import com.galnevel.cert.SignAlgorithm;
import com.galnevel.compress.CommonUtils;
import com.galnevel.config.AppConfig;

/**
 * Loads a PEM certificate and a PKCS#8 private key (plain, or encrypted with privFile.pin) from
 * the paths in AppConfig; every failure falls through to the child device.
 */
public class SystemDevice extends PemFileLoader {

    private static final Logger logger = LogManager.getLogger(SystemDevice.class);

    /**
     * Set once per instance; they are not reread on later calls.
     */
    private final String certFileName = AppConfig.getCertFilePath();

    private final String privFileName = AppConfig.getPrivFilePath();

    private final String privPin = AppConfig.getPrivFilePin();

    @Override
    public Certification loadCertification() {
        // A blank path for either file means the device is not configured and goes straight to the
        // child.
        if (CommonUtils.anyBlank(certFileName, privFileName)) {
            logger.debug("System cert not configured. certFile {}, privFile {}", certFileName, privFileName);
            return child.loadCertification();
        }
        File certFile = resolveFile(certFileName);
        File privFile = resolveFile(privFileName);
        // A null from resolveFile for either file also hands the lookup to the child.
        if (null == certFile || null == privFile) {
            return child.loadCertification();
        }
        try {
            X509Certificate certificate = toCertificate(decodeCertBytes(readContent(certFile)));
            // The issuer is checked before the private key is read, so a refused certificate never
            // gets its key decrypted.
            if (!isIssuerAllowed(certificate.getIssuerX500Principal().getName())) {
                logger.warn("System cert issuer not allowed");
                return child.loadCertification();
            }
            PrivateKey privateKey = loadPrivateKey(readContent(privFile));
            // The certificate file is read and parsed again by loadPublicKey; a failure there
            // gives a null public key in the Certification, not a hand-off to the child.
            return new Certification(SignAlgorithm.SHA256_RSA, DeviceType.SYSTEM, buildCertIdentifier(certificate),
                    loadPublicKey(certFile), privateKey, certificate.getEncoded());
        } catch (Exception e) {
            logger.error("System certification exception caught ", e);
            return child.loadCertification();
        }
    }

    @Override
    protected String readContent(File file) {
        return readFile(file, AppConfig.getDefaultCharset());
    }

    @Override
    protected PublicKey loadPublicKey(File certFile) {
        try {
            return toCertificate(decodeCertBytes(readContent(certFile))).getPublicKey();
        } catch (Exception e) {
            logger.warn("System cert load publicKey failed", e);
            return null;
        }
    }

    @Override
    protected PrivateKey loadPrivateKey(String privateKeyFileContent) throws Exception {
        byte[] der = parseCertContent(privateKeyFileContent);
        PKCS8EncodedKeySpec keySpec;
        // A blank pin reads the key as plain PKCS#8; otherwise it is read as encrypted. A wrong
        // pin throws, which loadCertification catches and hands to the child.
        if (CommonUtils.isBlank(privPin)) {
            keySpec = new PKCS8EncodedKeySpec(der);
        } else {
            EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
            String algorithm = info.getAlgParameters().toString();
            SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm);
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new PBEKeySpec(privPin.toCharArray())),
                    info.getAlgParameters());
            keySpec = info.getKeySpec(cipher);
        }
        // Only RSA keys are accepted; any other key type throws.
        return KeyFactory.getInstance("RSA").generatePrivate(keySpec);
    }

    @Override
    protected byte[] decodeCertBytes(String certFileContent) {
        return parseCertContent(certFileContent);
    }

    /**
     * CertificateFactory reads one certificate from the decoded bytes; any extra content after it
     * is ignored.
     */
    private static X509Certificate toCertificate(byte[] certBytes) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certBytes));
    }
}
