/*
 * Compresses byte arrays into zlib-format deflate data and expands such data back, either from a
 * byte array or from a Netty ByteBuf. The public methods only hand off to private workers, and
 * deflate also times the call and logs the input size, output size and elapsed milliseconds at
 * debug level. Each worker creates its own Deflater or Inflater per call and ends it afterwards,
 * so calls share no state. A compression failure falls back to returning the input, while
 * decompression failures are raised as CodecException.
 */
package com.galnevel.compress;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufInputStream;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import com.galnevel.exception.CodecException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeflateUtils {

    private static final Logger logger = LogManager.getLogger(DeflateUtils.class);

    private DeflateUtils() {
        throw new IllegalAccessError("static");
    }

    public static byte[] deflate(byte[] bytes) {
        long begin = System.currentTimeMillis();
        byte[] ret = deflateBytes(bytes);
        logger.debug("before byteSize {}, after byteSize {}, costTime {}ms",
                bytes.length, ret.length, System.currentTimeMillis() - begin
        );
        return ret;
    }

    private static byte[] deflateBytes(byte[] bytes) {
        // 实例化一个压缩器
        Deflater compresser = new Deflater();
        compresser.reset();
        //设置压缩字节数组
        compresser.setInput(bytes);
        //压缩的时候必须要执行
        compresser.finish();
        //创建一个压缩后的字节输出流
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream(bytes.length)) {
            byte[] buf = new byte[1024];
            // Each pass drains up to 1024 compressed bytes, so 2500 bytes of output come out as
            // 1024, 1024 and 452 before finished() turns true.
            while (!compresser.finished()) {
                //开始压缩，并且写入到指定字节输出流中
                int length = compresser.deflate(buf);
                bos.write(buf, 0, length);
            }
            return bos.toByteArray();
        } catch (Exception e) {
            logger.error("compress fail.", e);
            // On failure the input is returned as is, so callers then receive data that is not
            // deflate-encoded.
            return bytes;
        } finally {
            compresser.end();
        }
    }

    public static byte[] inflate(byte[] bytes) throws CodecException {
        return inflateBytes(bytes);
    }

    public static ByteBuf inflateBuf(ByteBuf compressBuf) throws CodecException {
        return inflateIntoBuf(compressBuf);
    }

    private static byte[] inflateBytes(byte[] bytes) throws CodecException {
        // 实例化一个解压器
        Inflater decompresser = new Inflater();
        decompresser.reset();
        //设置解压字节数组
        decompresser.setInput(bytes);
        //创建一个解压后的字节流
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream(bytes.length)) {
            byte[] buff = new byte[1024];
            while (!decompresser.finished()) {
                // The whole array was supplied at once, so a request for more input before the
                // stream end means truncated or malformed data, and looping on would never finish.
                if (decompresser.needsInput()) {
                    logger.warn("compress zip error. {}", decompresser.finished());
                    throw new CodecException("zip decompress fail.");
                }
                //开始解压
                int count = decompresser.inflate(buff);
                baos.write(buff, 0, count);
            }
            return baos.toByteArray();
        } catch (Exception e) {
            logger.error("decompress fail.", e);
            throw new CodecException("zip decompress fail.");
        } finally {
            decompresser.end();
        }
    }

    private static ByteBuf inflateIntoBuf(ByteBuf compressBuf) throws CodecException {
        // 初始容量按压缩数据的可读字节数创建
        ByteBuf inflateBuf = ByteBufAllocator.DEFAULT.heapBuffer(compressBuf.readableBytes());
        // Reading through this stream consumes compressBuf, advancing its reader index.
        try (InflaterInputStream decompress = new InflaterInputStream(new ByteBufInputStream(compressBuf))) {
            byte[] buff = new byte[1024];
            int countBytes;
            while ((countBytes = decompress.read(buff)) > 0) {
                inflateBuf.writeBytes(buff, 0, countBytes);
            }
        } catch (Exception e) {
            logger.error("decompress fail.", e);
            // The new buffer is released on failure, so only a successful return hands a buffer to
            // the caller, who must release it.
            inflateBuf.release();
            throw new CodecException("zip decompress fail.");
        }
        return inflateBuf;
    }
}
