/*
 * Packs a byte array into a ZIP archive holding one entry named "0", and unpacks such archives
 * from a byte array or from a Netty ByteBuf. Unpacking returns only the first entry's data; a
 * further entry is logged as an error and ignored. zip times the work and logs sizes at debug
 * level, returning the input unchanged if writing fails. An archive with no entry, or an
 * IOException while unpacking, raises CodecException, and a ByteBuf result is owned by the caller.
 */
package com.galnevel.compress;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.Unpooled;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.galnevel.exception.CodecException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ZipUtils {

    private static final Logger logger = LogManager.getLogger(ZipUtils.class);

    private ZipUtils() {
        throw new IllegalAccessError("static");
    }

    /**
     * Zip数据压缩
     *
     * @param bytes 待压缩的数据
     * @return zip压缩后的数据
     */
    public static byte[] zip(byte[] bytes) {
        long begin = System.currentTimeMillis();
        byte[] ret = zipBytes(bytes);
        logger.debug("before byteSize:{}, after byteSize: {}, costTime:{} ms", bytes.length,
                ret.length, System.currentTimeMillis() - begin);
        return ret;
    }

    private static byte[] zipBytes(byte[] bytes) {
        try (ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
             ZipOutputStream zipOut = new ZipOutputStream(byteOut)) {
            ZipEntry zipEntry = new ZipEntry("0");
            zipOut.putNextEntry(zipEntry);

            BufferedOutputStream bufferedOut = new BufferedOutputStream(zipOut);

            bufferedOut.write(bytes);
            // Closing the buffered stream flushes it and closes the ZIP stream, which finishes the
            // entry and writes the central directory into byteOut; this must happen before
            // toByteArray or the archive would be incomplete.
            bufferedOut.close();
            return byteOut.toByteArray();
        } catch (IOException e) {
            logger.error("", e);
            // 返回原字节数组
            return bytes;
        }
    }

    /**
     * Zip数据解压缩
     *
     * @param bytes 待解压缩的数据
     * @return zip解压缩后的数据
     */
    public static ByteBuf unzipToBuf(byte[] bytes) throws CodecException {
        // wrappedBuffer shares the array, so the result is backed directly by the unpacked bytes.
        return Unpooled.wrappedBuffer(unzipBytes(bytes));
    }

    // 解压创建buf，待处理完成后外部自行释放buf数据
    public static ByteBuf unzipBuf(ByteBuf compressBuf) throws CodecException {
        return unzipIntoBuf(compressBuf);
    }

    private static byte[] unzipBytes(byte[] bytes) throws CodecException {
        try (ZipInputStream zipIn = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            ZipEntry zipEntry = zipIn.getNextEntry();
            // An archive with no entry at all is rejected.
            if (null == zipEntry) {
                logger.error("zip have no file.");
                throw new CodecException("zip have on file");
            }

            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                int countBytes;
                byte[] bytesTmp = new byte[1024];

                // read returns -1 at the end of the current entry, not of the whole archive, so
                // only the first entry is copied.
                while (-1 != (countBytes = zipIn.read(bytesTmp))) {
                    out.write(bytesTmp, 0, countBytes);
                }
                ZipEntry zipTmp = zipIn.getNextEntry();
                if (null != zipTmp) {
                    logger.error("zip have more two file.");
                }
                return out.toByteArray();
            }
        } catch (IOException e) {
            logger.error(e);
            throw new CodecException("zip have on file");
        }
    }

    private static ByteBuf unzipIntoBuf(ByteBuf compressBuf) throws CodecException {
        // 初始容量按压缩数据的可读字节数创建
        ByteBuf unzipBuf = ByteBufAllocator.DEFAULT.heapBuffer(compressBuf.readableBytes());
        try (ZipInputStream zipIn = new ZipInputStream(new ByteBufInputStream(compressBuf))) {
            ZipEntry zipEntry = zipIn.getNextEntry();
            if (null == zipEntry) {
                logger.error("zip have no file.");
                // Released on both failure paths so the buffer does not leak when no result is
                // returned.
                unzipBuf.release();
                throw new CodecException("zip have on file");
            }

            int countBytes;
            byte[] bytesTmp = new byte[1024];

            while (-1 != (countBytes = zipIn.read(bytesTmp))) {
                unzipBuf.writeBytes(bytesTmp, 0, countBytes);
            }
            ZipEntry zipTmp = zipIn.getNextEntry();
            if (null != zipTmp) {
                logger.error("zip have more two file.");
            }
            return unzipBuf;
        } catch (IOException e) {
            logger.error("", e);
            unzipBuf.release();
            throw new CodecException("zip have on file");
        }
    }
}
