/*
 * Encodes outgoing session messages into binary frames. Each body in a ByteBufWrapper gets a
 * 24-byte header carrying type, send time, a running sequence number and the body length, plus a
 * 4-byte checksum appended to the body. All frames of one wrapper go into one composite buffer,
 * written with the caller's promise. Once encoding starts, a failure releases the buffers and
 * fails the promise instead of rethrowing.
 */
package com.galnevel.handler.session.binary;

import com.galnevel.LogLevels;
import com.galnevel.ProtocolEnums.EncodingMode;
import com.galnevel.ProtocolEnums.SessionMsgType;
import com.galnevel.compress.CommonUtils;
import com.galnevel.compress.TimingStats;
import com.galnevel.config.AppConfig;
import com.galnevel.net.link.codec.ByteWriter;
import com.galnevel.handler.message.ByteBufWrapper;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.CompositeByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.util.ReferenceCountUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <pre>
 *     二进制消息编码器
 * </pre>
 */
public class BinaryEncoder extends ChannelOutboundHandlerAdapter {

    private static final Logger logger = LogManager.getLogger(BinaryEncoder.class);

    private static final int MSG_TYPE_LENGTH = 4;

    /**
     * Incremented before use, so the first frame sent through this encoder carries 1, and it keeps
     * rising across all writes through the instance.
     */
    private long sequenceNumber = 0;

    private final String taskName;

    public BinaryEncoder(String taskName) {
        this.taskName = taskName;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {

        ByteBufWrapper wrapper = (ByteBufWrapper) msg;
        if (null == wrapper || null == wrapper.getBuffers() || null == wrapper.getType()) {

            logger.error("invalid null encode argument {}", wrapper);
            throw new IllegalArgumentException("");
        }

        List<ByteBuf> buffers = wrapper.getBuffers();
        CompositeByteBuf allComps = ctx.alloc().compositeBuffer();
        int encoded = 0;
        try {
            for (ByteBuf body : buffers) {
                encodeOne(ctx, body, wrapper.getType(), promise, allComps);
                encoded++;
            }
            ctx.write(allComps, promise);
            // Ownership of the composite passed to ctx.write; clearing the reference keeps the
            // finally block from releasing it.
            allComps = null;

        } catch (Throwable ex) {
            logger.error("task {} Encode error. {}", taskName, ctx.channel().remoteAddress(), ex);
            // The bodies not yet in the composite are released here, and the caller learns of the
            // error through its promise.
            buffers.subList(encoded, buffers.size()).forEach(ReferenceCountUtil::release);
            promise.tryFailure(ex);
            return;
        } finally {
            // Still set only on failure; releasing the composite also releases every header and
            // body already added to it.
            if (null != allComps) {
                allComps.release();
            }

            // Runs on success and failure alike, recording the current nano time for snapshot
            // messages under the wrapper's tag.
            if (AppConfig.isEnableTs() && SessionMsgType.MD_SNAPSHOT == wrapper.getType()) {
                TimingStats.getInstance().record(
                        wrapper.getTag(), System.nanoTime());
            }
        }
    }

    private void encodeOne(ChannelHandlerContext ctx, ByteBuf body, SessionMsgType msgType, ChannelPromise promise, CompositeByteBuf allComps) {

        // bodyLength is taken before the checksum is appended, so it excludes the 4 checksum
        // bytes; the checksum covers header plus body and is then written to the end of the body.
        ByteBuf header = buildHeader(ctx, msgType, body.readableBytes(), ++sequenceNumber);
        int checksum = CommonUtils.checksumBuffers(header, body);
        ByteWriter.getInstance().writeInt(checksum, body);

        if (logger.isEnabled(LogLevels.getOutVssLevel())
                && SessionMsgType.HEART_BEAT != msgType) {
            // 记录登录、登出、数据帧
            CompositeByteBuf dump = ctx.alloc().compositeBuffer();
            // Both are retained first so releasing the dump drops only these extra references and
            // leaves header and body for allComps; the dump already includes the checksum.
            dump.addComponents(true, header.retain(), body.retain());
            logger.log(LogLevels.getOutVssLevel(), "type={},task={},vssAdd={},dump={}",
                    EncodingMode.BINARY.getText(),
                    taskName,
                    ctx.channel().remoteAddress(),
                    ByteBufUtil.hexDump(dump));
            dump.release();
        }

        // The true flag advances the composite's writer index so the added bytes are readable.
        allComps.addComponents(true, header, body);
    }

    private ByteBuf buildHeader(ChannelHandlerContext ctx, SessionMsgType msgType, int bodyLen, long sequence) {

        // 报文头 24 字节: msgType(4) + sendTime(8) + msgSeqNum(8) + bodyLength(4)
        ByteBuf frame = ctx.alloc().directBuffer(24);
        ByteWriter.getInstance().writeFixedBytes(msgType.getMsgTypeBytes(), frame, MSG_TYPE_LENGTH);
        ByteWriter.getInstance().writeLong(CommonUtils.currentTimestamp(), frame);
        ByteWriter.getInstance().writeLong(sequence, frame);
        ByteWriter.getInstance().writeInt(bodyLen, frame);
        return frame;
    }
}
