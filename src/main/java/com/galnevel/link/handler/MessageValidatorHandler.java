/*
 * Checks every inbound ByteBuf frame before it moves down the pipeline. In order, it checks that
 * the length prefix equals the readable bytes, that the trailing 4-byte checksum matches, that the
 * app id has not changed since the first frame, and that the sequence number moves forward. A
 * frame that fails is released and dropped, and an app id change also closes the channel. When the
 * task's address enables cache back-flow, a gap in sequence numbers is parked in the
 * SlidingWindow. After each in-order frame, cached successors are flushed and added to
 * lastMsgSeqNum. All this state lives in instance fields, so one handler instance keeps one
 * running sequence.
 */
package com.galnevel.link.handler;

import com.galnevel.TaskTypes;
import com.galnevel.compress.CommonUtils;
import com.galnevel.config.AppConfig;
import com.galnevel.config.task.ConfigTask;
import com.galnevel.config.task.entity.UdpGroundEzeiAddress;
import com.galnevel.config.task.entity.UdpSateEzeiAddress;
import com.galnevel.transport.link.AttrKey;
import com.galnevel.transport.link.ChannelAttrs;
import com.galnevel.transport.protocol.message.MessageHeader;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.DecoderException;
import io.netty.util.ReferenceCountUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>Description: 校验消息完整性：校验码、消息长度、消息序号、流水回补。</p>
 */
public class MessageValidatorHandler extends ChannelInboundHandlerAdapter {

    private static final Logger LOG = LogManager.getLogger(MessageValidatorHandler.class);

    /**
     * The checksum occupies the last 4 bytes of the frame, and verifyCheckSum computes over
     * everything before them.
     */
    private static final int CHECKSUM_LENGTH = 4; // 校验和4字节

    /**
     * Both offsets are absolute positions read with get methods, so the reader index is left
     * untouched. The app id is the int at APP_ID_OFFSET, and the sequence number is the long at
     * SEQ_NUM_OFFSET.
     */
    private static final int APP_ID_OFFSET = MessageHeader.retryOffset();
    private static final int SEQ_NUM_OFFSET = MessageHeader.sequenceOffset();

    /**
     * 0 means no frame has been accepted yet. In that state the gap branch is skipped, so a first
     * frame with seq 57 is accepted as in-order. A first frame with seq 0 is dropped as back-flow.
     */
    private long lastMsgSeqNum = 0;
    /**
     * -1 means no app id has been seen, and the first frame's id becomes the reference for later
     * frames.
     */
    private int lastAppId = -1;
    /**
     * This is looked up once from the channel attribute on the first read and reused after that.
     * Later steps assume the attribute is present.
     */
    private ConfigTask task = null;
    private SlidingWindow messageCache;

    public MessageValidatorHandler() {
        // The window's size limit comes from the configured cache back-flow limit.
        this.messageCache = new SlidingWindow(AppConfig.getCacheBackflowLimit());
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {

        if (null == task) {
            task = ChannelAttrs.get(ctx.channel(), AttrKey.configTaskKey());
        }

        if (msg instanceof ByteBuf) {
            ByteBuf buffer = (ByteBuf) msg;

            // The prefix is read at index 0 as an unsigned 32-bit value and must equal the whole
            // readable frame, so a 120-byte frame must carry 120.
            long msgLength = buffer.getUnsignedInt(0); // 消息长度 4字节，无符号整数
            String taskName = task.getDescription();

            // 1. check msg length
            if (msgLength != buffer.readableBytes()) {
                // Each drop path releases the buffer because the frame is not passed on and this
                // handler holds the last reference it received.
                ReferenceCountUtil.release(buffer);
                LOG.error("task {} discard received message, msgLength[{}]!=readableBytes[{}]", taskName, msgLength, (buffer.readableBytes()));
                return;
            }
            // 2. check msg tail check sum
            if (!verifyCheckSum(buffer)) {
                ReferenceCountUtil.release(buffer);
                LOG.error("task {} discard received message, tail checkSum fail", taskName);
                return;
            }
            // 3. check application Id
            if (!checkAppId(ctx, buffer)) {
                ReferenceCountUtil.release(buffer);
                return;
            }
            // 4. check message sequence number
            long seqNum = buffer.getLong(SEQ_NUM_OFFSET);
            // 4.1 sequence number back
            if (seqNum <= lastMsgSeqNum) {
                // Duplicates and older frames are dropped, for example seq 40 arriving after 42.
                LOG.warn("task {} msgSeqNum back-flow, discard message. lastMsgSeqNum[{}]!=received[{}]", taskName, lastMsgSeqNum, seqNum);
                ReferenceCountUtil.release(buffer);
                return;
            }
            // 4.2 sequence number incontinuity
            if (0 != lastMsgSeqNum && lastMsgSeqNum + 1 != seqNum) {
                // This is a gap, for example last 10 and received 13. If the window caches the
                // frame, this handler drops its own reference and leaves lastMsgSeqNum at 10, so
                // 11 and 12 can still arrive in order and later flush 13.
                if (handleSeqNumGap(ctx, buffer, seqNum)) {
                    ReferenceCountUtil.release(buffer);
                    return;
                } else {
                    // Caching is off or the window declined, so the counter jumps to the received
                    // number. In the example, 11 and 12 would then be dropped as back-flow if they
                    // came later.
                    LOG.warn("task {} force update msqSeqNum. lastMsgSeqNum[{}]!=received[{}]", taskName, lastMsgSeqNum, seqNum);
                    lastMsgSeqNum = seqNum;
                    ctx.fireChannelRead(msg);
                }
            }
            // 4.3 sequence number correct && fire remaining cached messages
            else {
                // This path also covers the very first frame, when lastMsgSeqNum is 0.
                ctx.fireChannelRead(buffer);
                lastMsgSeqNum = seqNum;
                // The flush starts at lastMsgSeqNum + 1, and the count is treated as that many
                // consecutive numbers. For example, with last 10, received 11, and 12 and 13
                // cached, fireCount is 2 and lastMsgSeqNum ends at 13.
                int fireCount = fireCachedMessages(ctx, buffer);
                if (0 != fireCount) {
                    LOG.debug("task {} try fire cache msg. lastMsgSeqNum {}, fireCount {}", taskName, lastMsgSeqNum, fireCount);
                    lastMsgSeqNum += fireCount;
                }
            }
        } else {
            // Anything other than a ByteBuf is not forwarded as a read. It is turned into a
            // DecoderException on the pipeline's exception path.
            String errorMsg = "Need ByteBuf for Validator";
            LOG.error(errorMsg);
            ctx.fireExceptionCaught(new DecoderException(errorMsg));
        }
    }

    /**
     * 校验消息帧尾部4字节的检查和，与计算值不一致时丢弃该数据帧。
     */
    private boolean verifyCheckSum(ByteBuf buffer) {

        // The same value serves as both the end of the checksum range and the absolute index of
        // the stored int. For a 100-byte frame the sum covers up to index 96, and the received
        // checksum is the int at 96.
        int checkSumIndex = buffer.readableBytes() - CHECKSUM_LENGTH;
        int calcCheckSum = CommonUtils.checksumRange(buffer, buffer.readerIndex(), checkSumIndex);
        int recvCheckSum = buffer.getInt(checkSumIndex);
        if (recvCheckSum != calcCheckSum) {
            LOG.error("task {} discard UmdMessage. receiveCheckSum[{}]!=calcCheckSum[{}]", task.getDescription(), recvCheckSum, calcCheckSum);
            return false;
        }

        return true;
    }

    /**
     * Flushing is done only for second- or third-transport tasks whose address type has cache
     * back-flow on. The address is cast to the class matching the transport, and every other task
     * gets 0, so lastMsgSeqNum is not advanced further.
     */
    private int fireCachedMessages(final ChannelHandlerContext ctx, final ByteBuf buffer) {
        if (TaskTypes.isSecondTransport(task) && ((UdpGroundEzeiAddress) task.getAddress()).getCacheBackFlow()) {
            return this.messageCache.flushFrom(ctx, task.getDescription(), (lastMsgSeqNum + 1));
        } else if (TaskTypes.isThirdTransport(task) && ((UdpSateEzeiAddress) task.getAddress()).getCacheBackFlow()) {
            return this.messageCache.flushFrom(ctx, task.getDescription(), (lastMsgSeqNum + 1));
        }

        return 0;
    }

    /**
     * This uses the same gating as fireCachedMessages. It returns true only when the window
     * accepted the frame, and false sends the caller down the force-update path.
     */
    private boolean handleSeqNumGap(final ChannelHandlerContext ctx, final ByteBuf buffer, final long seqNum) {
        String taskName = task.getDescription();

        if (TaskTypes.isSecondTransport(task) && ((UdpGroundEzeiAddress) task.getAddress()).getCacheBackFlow()) {
            LOG.debug("task {} incontinuity msqSeqNum, lastMsgSeqNum[{}]!=received[{}]", taskName, lastMsgSeqNum, seqNum);
            return this.messageCache.cacheMessage(ctx, buffer, taskName, lastMsgSeqNum, seqNum);
        } else if (TaskTypes.isThirdTransport(task) && ((UdpSateEzeiAddress) task.getAddress()).getCacheBackFlow()) {
            LOG.debug("task {} incontinuity msqSeqNum, lastMsgSeqNum[{}]!=received[{}]", taskName, lastMsgSeqNum, seqNum);
            return this.messageCache.cacheMessage(ctx, buffer, taskName, lastMsgSeqNum, seqNum);
        }

        return false;
    }

    /**
     * The first frame's id is stored, and a later frame with the same id passes. A different id
     * closes the channel and returns false, so the caller releases the frame.
     */
    private boolean checkAppId(ChannelHandlerContext ctx, ByteBuf buffer) throws Exception {
        int appId = buffer.getInt(APP_ID_OFFSET);
        if (-1 != lastAppId && lastAppId != appId) {
            LOG.error("task {} appId change, close channel. lastAppId[{}]!=received[{}]", task.getDescription(), lastAppId, appId);
            ctx.channel().close();
            return false;
        }
        this.lastAppId = appId;

        return true;
    }
}
