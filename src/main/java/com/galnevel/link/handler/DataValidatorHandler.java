/*
 * Checks and prepares each raw inbound frame before decoding. It records sequence-loss statistics,
 * removes the XOR mask from market status and snapshot bodies when the version byte has flag bit
 * 4, rejects frames whose data source type does not fit the task's transport type, and inflates
 * deflated bodies when flag bit 8 is set. Unmasking runs before inflation, so the mask covers the
 * compressed bytes. The mask comes from the ChannelCtx that SignInspectionHandler fills after
 * authentication. The sequence counters and cached config are instance fields, so each channel
 * needs its own instance.
 */
package com.galnevel.link.handler;

import com.galnevel.ProtocolEnums;
import com.galnevel.TaskTypes;
import com.galnevel.compress.CommonUtils;
import com.galnevel.compress.DeflateUtils;
import com.galnevel.config.AppConfig;
import com.galnevel.config.task.ConfigTask;
import com.galnevel.exception.CodecException;
import com.galnevel.transport.link.AttrKey;
import com.galnevel.transport.link.ChannelAttrs;
import com.galnevel.transport.protocol.MessageType;
import com.galnevel.udp.link.ChannelCtx;
import com.galnevel.udp.link.LinkAction;
import com.galnevel.transport.protocol.message.MessageHeader;
import com.galnevel.transport.protocol.message.MessageTail;
import com.galnevel.stats.QuotaStatsRegistry;
import com.galnevel.vertx.push.TaskMsgBoardNotifier;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.CompositeByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.DecoderException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 数据校验
 */
public class DataValidatorHandler extends ChannelInboundHandlerAdapter {

    private static final Logger logger = LogManager.getLogger(DataValidatorHandler.class);

    /**
     * Header and trailer sizes are taken once from fresh MessageHeader and MessageTail instances
     * and bound every body range below.
     */
    private static final int seqNumOffset = MessageHeader.sequenceOffset();
    private static final int headerLength = new MessageHeader().length();
    private static final int trailerLength = new MessageTail().length();

    private ConfigTask taskConfig = null;
    /**
     * Counts frames received rather than holding a sequence number; updateSeqStats adds one per
     * frame.
     */
    private long lastSeqNum = 0L;
    /**
     * -1 means no frame seen yet; after the first frame it holds that frame's sequence minus one.
     */
    private long baseSeq = -1L;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Fetched once on the first read and reused for the life of this handler instance.
        if(null == taskConfig) {
            taskConfig = ChannelAttrs.get(ctx.channel(), AttrKey.configTaskKey());
        }

        if(msg instanceof ByteBuf) {
            ByteBuf msgBuf = (ByteBuf) msg;

            // 更新lastSeqNum
            long msgSeqNum = msgBuf.getLong(seqNumOffset);
            // The task description serves as the task id for statistics and notices.
            String taskId = taskConfig.getDescription();
            updateSeqStats(taskId, msgSeqNum);

            // check version
            short version = msgBuf.getShort(MessageHeader.versionOffset());

            // check data type
            byte[] msgTypeBytes = new byte[4];
            msgBuf.getBytes(MessageHeader.msgTypeOffset(), msgTypeBytes);
            String msgType = new String(msgTypeBytes, AppConfig.getMarketCharset());

            // Only market status and snapshot frames are unmasked, and only when the channel has a
            // ChannelCtx; without one the bytes go on as received and a warning is logged.
            if(CommonUtils.hasFlagBit4((byte) version) && isMarketMessage(msgType)) {
                ChannelCtx channelCtx = ChannelAttrs.get(ctx.channel(), AttrKey.channelCtxKey());
                if(null != channelCtx) {
                    byte[] mask = channelCtx.getMask();
                    xorMask(msgBuf, headerLength, trailerLength, mask);
                }else {
                    logger.warn("wrapper is null. {}", ctx.channel().remoteAddress());
                }
            }

            // check data source type
            ProtocolEnums.DataSourceType dataType = CommonUtils.dataTypeOf((byte) version);
            // Ground data is refused on third-transport tasks and satellite data on first- or
            // second-transport tasks; the frame is released and the channel closed, and a
            // first-transport task also asks its link control to switch to a new link.
            if((dataType == ProtocolEnums.DataSourceType.GROUND_DATA && TaskTypes.isThirdTransport(taskConfig))
                    || (dataType == ProtocolEnums.DataSourceType.SATELLITE_DATA && (TaskTypes.isSecondTransport(taskConfig) || TaskTypes.isFirstTransport(taskConfig)))) {
                logger.error("task {} wrong match data type, service protocol {}, received data type {}"
                        , taskId, taskConfig.getTransportType(), dataType.getValue());
                if(TaskTypes.isFirstTransport(taskConfig)) {
                    ChannelAttrs.get(ctx.channel(), AttrKey.linkCtrlKey()).rejectLinkOrder(LinkAction.SWITCH_NEW_LINK);
                }
                TaskMsgBoardNotifier.INSTANCE.warn("unmatched data type, need " + dataType.getDesc() + " data", taskId);
                msgBuf.release();
                ctx.close();
                return;
            }

            ByteBuf fire;
            if(CommonUtils.hasFlagBit8((byte) version)) {
                // The original buffer is released after unwrapping, failed or not, because head and
                // tail hold their own retained references.
                try {
                    fire = this.unwrapPayload(ctx, msgBuf);
                } finally {
                    msgBuf.release();
                }
                // Rewrites the int at offset 0 with the composite's total readable length, so the
                // leading field matches the inflated frame rather than the compressed one.
                fire.setInt(0, fire.readableBytes());
            }else {
                // Uncompressed frames are forwarded as the same buffer with their reference count
                // untouched.
                fire = msgBuf;
            }
            ctx.fireChannelRead(fire);
        }else {
            String reason = "Need ByteBuf for Validator";
            logger.error(reason);
            ctx.fireExceptionCaught(new DecoderException(reason));
        }
    }

    /**
     * 是否是行情类型的数据
     * @param msgType 消息类型
     * @return 是否为行情状态或行情快照
     */
    private boolean isMarketMessage(String msgType) {
        return MessageType.MARKET_STATUS.getCode().equals(msgType)
                || MessageType.MARKET_SNAPSHOT.getCode().equals(msgType);
    }

    /**
     * Splits the frame into header, body and trailer slices sharing the original memory, inflates
     * only the body, and joins header, inflated body and trailer in a new composite buffer. Head
     * and tail are retained so they outlive the caller's release of the upstream buffer; passing
     * true to addComponents advances the writer index so the composite is readable at once.
     * Example: a 100-byte frame with a 40-byte header and 8-byte trailer gives a 52-byte body
     * slice starting at offset 40.
     */
    private ByteBuf unwrapPayload(ChannelHandlerContext ctx, ByteBuf upstream) throws CodecException {
        ByteBuf head = upstream.slice(0, headerLength); // not copy
        ByteBuf body = upstream.slice(headerLength, (upstream.writerIndex() - headerLength - trailerLength)); // not copy
        ByteBuf tail = upstream.slice(upstream.writerIndex() - trailerLength, trailerLength); // not copy

        ByteBuf uncompress = DeflateUtils.inflateBuf(body);

        head.retain();
        tail.retain();
        CompositeByteBuf downstream = ctx.alloc().compositeBuffer();
        downstream.addComponents(true, head, uncompress, tail);
        return downstream;
    }

    /**
     * 异或方法
     * 从消息头之后到消息尾之前, 循环使用掩码逐字节异或
     */
    private void xorMask(ByteBuf msgBuf, int headerLength, int trailerLength, byte[] mask) {
        // Starts headerLength bytes past the reader index and stops trailerLength bytes before the
        // writer index; the mask index wraps, so with a 3-byte mask the body bytes are XORed with
        // mask[0], mask[1], mask[2], mask[0] and so on. XOR is its own inverse, so the same pass
        // removes the mask.
        int readerIndex = msgBuf.readerIndex() + headerLength;
        int maskIndex = 0;
        while (readerIndex < msgBuf.writerIndex() - trailerLength) {
            // 使用异或操作进行解码
            byte decryptedByte = (byte) (msgBuf.getByte(readerIndex) ^ mask[maskIndex]);
            msgBuf.setByte(readerIndex, decryptedByte);
            readerIndex++;
            maskIndex = (maskIndex + 1) % mask.length; // 循环使用解码数组
        }
    }

    /**
     * Derives loss from the gap between the sequence range seen and the frames counted. Example: a
     * first frame with seq 100 sets baseSeq 99 and count 1, so lost is 100-99-1=0; a next frame
     * with seq 103 makes count 2, lost 103-99-2=2 and ratio 2/4=0.5. Duplicate frames raise the
     * count and so lower the loss figure.
     */
    private void updateSeqStats(String taskId, long nextSeq) {
        if(-1L == baseSeq) {
            baseSeq = nextSeq - 1L;
        }
        lastSeqNum += 1L;
        long lostSeqs = nextSeq - baseSeq - lastSeqNum;
        double lostPercent = (double) lostSeqs / (nextSeq - baseSeq);
        QuotaStatsRegistry.getInstance().recordReceivePkg(taskId, lastSeqNum, lostSeqs, lostPercent);
    }
}
