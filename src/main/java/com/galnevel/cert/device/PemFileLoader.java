/*
 * Base for devices that read certificates from files: it resolves a path to an existing regular
 * file, reads a file of at most 10 MiB into a string, and turns PEM or plain text into certificate
 * bytes. Subclasses supply reading, public-key and private-key loading and decoding through the
 * four abstract hooks; DiskPfxDevice uses only resolveFile.
 */
package com.galnevel.cert.device;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.galnevel.compress.CommonUtils;
import com.galnevel.config.AppConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

abstract class PemFileLoader extends CaDeviceBase {

    private static final Logger logger = LogManager.getLogger(PemFileLoader.class);

    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes; a larger file is refused, one of exactly this size is
     * read.
     */
    private static final long MAX_FILE_SIZE = 1024 * 1024 * 10;

    /**
     * Applied after all whitespace is removed, since "." does not match line breaks; e.g.
     * "-----BEGIN CERTIFICATE-----\nAAAA\n-----END CERTIFICATE-----" becomes
     * "-----BEGINCERTIFICATE-----AAAA-----ENDCERTIFICATE-----", and group 1 is "AAAA".
     */
    private static final String PEM_REGEX = "-----BEGIN.*-----(.*)-----END.*-----";

    private static final Pattern PEM_PATTERN = Pattern.compile(PEM_REGEX);

    private static final String WHITESPACE_REGEX = "\\s";

    protected abstract String readContent(File file);

    protected abstract PublicKey loadPublicKey(File publicKeyFile);

    protected abstract PrivateKey loadPrivateKey(String privateKeyFileContent) throws Exception;

    protected abstract byte[] decodeCertBytes(String certFileContent);

    protected File resolveFile(String fileNameOrPath) {

        File file = new File(fileNameOrPath);
        if (file.exists() && file.isFile()) {
            return file;
        }

        logger.warn("file not found: {}", fileNameOrPath);
        return null;
    }

    /**
     * Returns null for a missing or oversized file or on an I/O error; otherwise the whole file is
     * decoded at once with the given charset.
     */
    protected String readFile(File file, Charset charset) {

        if (!file.exists() || !file.isFile()) {
            return null;
        }

        if (file.length() > MAX_FILE_SIZE) {
            logger.error("refuse to read file size > 10M");
            return null;
        }

        try (
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                ByteArrayOutputStream bos = new ByteArrayOutputStream()
        ) {
            byte[] buffer = new byte[512];
            int len;
            while ((len = bis.read(buffer, 0, buffer.length)) != -1) {
                bos.write(buffer, 0, len);
            }
            return new String(bos.toByteArray(), charset);

        } catch (IOException e) {
            logger.warn("", e);
        }
        return null;

    }

    protected byte[] parseCertContent(String certFileContent) {

        if (CommonUtils.isBlank(certFileContent)) {
            logger.error("cert content empty");
            return null;
        }
        Matcher matcher = PEM_PATTERN.matcher(certFileContent.replaceAll(WHITESPACE_REGEX, ""));

        if (matcher.find()) {
            logger.debug(" is pem certification");
            String certBase64Content = matcher.group(1);

            // Base64 decoding throws IllegalArgumentException on characters outside the alphabet,
            // and nothing here catches it.
            return Base64.getDecoder().decode(certBase64Content);
        }

        // Text without PEM markers is returned as its own bytes in the default charset, with its
        // whitespace kept.
        return certFileContent.getBytes(AppConfig.getDefaultCharset());
    }
}
