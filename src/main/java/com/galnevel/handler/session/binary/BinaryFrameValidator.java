/*
 * Checks each inbound binary frame before passing it on: only login, logout and heartbeat types
 * are accepted, the declared body length must match the frame size, and the trailing checksum must
 * match one computed over everything before it. Bad frames are released and dropped. An unknown
 * type or a non-ByteBuf message sends a logout and closes the channel at once, while length and
 * checksum errors do so only once their own counter passes MAX_ERRORS. The counters never reset
 * within this handler.
 */
package com.galnevel.handler.session.binary;

import com.galnevel.LogLevels;
import com.galnevel.ProtocolEnums.EncodingMode;
import com.galnevel.ProtocolEnums.SessionMsgType;
import com.galnevel.compress.CommonUtils;
import com.galnevel.config.AppConfig;
import com.galnevel.session.status.SessionStatus;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <pre>
 * 二进制报文校验,
 * 提供 Dump 功能的输出
 * </pre>
 */
public class BinaryFrameValidator extends ChannelInboundHandlerAdapter {

    private static final Logger logger = LogManager.getLogger(BinaryFrameValidator.class);

    private static int MSG_TYPE_LENGTH = 4;
    /**
     * The 24-byte header is type(4) + sendTime(8) + msgSeqNum(8) + bodyLength(4), so the length
     * field sits at offset 20 and HEADER_TAIL_LENGTH is its own size.
     */
    private static int BODY_LENGTH_OFFSET = 20;
    private static int HEADER_TAIL_LENGTH = 4;
    private static int CHECKSUM_LENGTH = 4;

    private static int MAX_ERRORS = 3;
    private int checksumErrors = 0;
    private int bodyLengthErrors = 0;

    private final String taskName;

    public BinaryFrameValidator(String taskName) {
        this.taskName = taskName;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if(!(msg instanceof ByteBuf))
        {
            logger.error("binary msg receive need ByteBuf. {}", ctx.channel().remoteAddress());
            SessionHelper.sendLogout(ctx, SessionStatus.BINARY_ILLEGAL);
            ReferenceCountUtil.release(msg);
            return;
        }

        ByteBuf frame = (ByteBuf)msg;
        final byte[] typeByte = new byte[MSG_TYPE_LENGTH];
        // Absolute reads leave the reader index untouched, so the frame is forwarded unconsumed
        // for LoginHandler to parse.
        frame.getBytes(0, typeByte);
        String msgType = new String(typeByte, AppConfig.getMarketCharset());

        if(SessionMsgType.LOGIN.getMsgType().equals(msgType)
                || SessionMsgType.LOGOUT.getMsgType().equals(msgType)
                || SessionMsgType.HEART_BEAT.getMsgType().equals(msgType))
        {
            // 实时输出进入服务器的报文内容
            if (logger.isEnabled(LogLevels.getInVssLevel())
                    && !SessionMsgType.HEART_BEAT.getMsgType().equals(msgType)) {
                logger.log(LogLevels.getInVssLevel(), "type={},task={},vssAdd={},dump={}",
                        EncodingMode.BINARY.getText(),
                        taskName,
                        ctx.channel().remoteAddress(),
                        ByteBufUtil.hexDump(frame));
            }

            // bodyLength校验
            int bodyLength = frame.getInt(BODY_LENGTH_OFFSET);
            // A frame is 24 header bytes + body + 4 checksum bytes; e.g. a 102-byte login frame
            // gives 102 - 20 - 4 - 4 = 74, the login body size.
            int calcBodyLength = frame.readableBytes() - BODY_LENGTH_OFFSET - HEADER_TAIL_LENGTH - CHECKSUM_LENGTH;
            if(bodyLength != calcBodyLength)
            {
                logger.error("bodyLength wrong, msgType {}, frameLen {}, bodyLen {}. {}",
                        msgType, frame.readableBytes(), bodyLength, ctx.channel().remoteAddress());
                // Post-increment compares the old count: with MAX_ERRORS 3 the first three errors
                // only drop the frame and the fourth triggers the logout; checksum errors below
                // count the same way.
                if(bodyLengthErrors++ >= MAX_ERRORS)
                {
                    logger.error("bodyLength wrong exceed upper limit, close channel {}", ctx.channel().remoteAddress());
                    SessionHelper.sendLogout(ctx, SessionStatus.BODY_LENGTH_WRONG);
                }

                ReferenceCountUtil.release(msg);
                return ;
            }

            // 校验和
            int checkSum = frame.getInt(frame.readableBytes() - CHECKSUM_LENGTH);
            // The checksum covers header and body, matching what BinaryEncoder computes before
            // appending it.
            int calCheckSum = CommonUtils.checksumRange(frame, 0,  frame.readableBytes() - CHECKSUM_LENGTH);
            if(checkSum != calCheckSum)
            {
                logger.error("checkSum wrong, msgType {}, calCheckSum {} != {}. {}",
                        msgType, calCheckSum, checkSum, ctx.channel().remoteAddress());
                if(checksumErrors++ >= MAX_ERRORS)
                {
                    logger.error("bodyLength wrong exceed upper limit, close channel {}", ctx.channel().remoteAddress());
                    SessionHelper.sendLogout(ctx, SessionStatus.CHECKSUM_WRONG);
                }
                ReferenceCountUtil.release(msg);
                return ;
            }

            ctx.fireChannelRead(msg);
        }
        else {
            logger.error("unknown msgType {} close channel. {}", msgType, ctx.channel().remoteAddress());
            SessionHelper.sendLogout(ctx, SessionStatus.BINARY_MSG_TYPE_ILLEGAL);
            ReferenceCountUtil.release(msg);
        }
    }
}
