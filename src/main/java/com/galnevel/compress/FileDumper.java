package com.galnevel.compress;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads and writes whole files, creating the directory when it is missing.
 */
public final class FileDumper {

    private static final Logger LOG = LogManager.getLogger(FileDumper.class);

    private FileDumper() {
    }

    /**
     * Writes text, replacing the file unless append is set; a failure is logged.
     */
    public static void dump(String dir, String fileName, String content, Charset charset, boolean append) {
        try {
            // commons-io creates missing parent directories. A failure is logged, not thrown, so
            // the caller cannot tell the dump failed.
            FileUtils.writeStringToFile(new File(dir, fileName), content, charset, append);
        } catch (IOException e) {
            LOG.error("dump {} to {} failed", fileName, dir, e);
        }
    }

    public static byte[] readBytes(String file) throws IOException {
        // Reads the whole file into memory. Failures are thrown to the caller.
        return FileUtils.readFileToByteArray(new File(file));
    }

    public static void writeBytes(String dir, String fileName, byte[] data, boolean append) throws IOException {
        // Creates missing parent directories. Unlike dump, failures are thrown.
        FileUtils.writeByteArrayToFile(new File(dir, fileName), data, append);
    }
}
