/*
 * Builds and sends outbound STEP session messages and screens inbound session messages. A message
 * is assembled in a fixed order: encode the body, pass its byte length to buildHeader, append the
 * body, then pass the whole header-plus-body text to buildTrailer for the checksum. The close
 * methods use that order for a Logout, taking the next outbound sequence number from the
 * pipeline's SessionState and the peer CompID stored on the channel, and then close the channel.
 * handlePossDupFlag re-fires a possibly duplicated message downstream as a gap-fill SequenceReset.
 */
package com.galnevel.h.a.a.step;

import static com.galnevel.h.a.a.step.StepConstants.BEGIN_STRING;
import static com.galnevel.h.a.a.step.StepConstants.DELIMITER;
import static com.galnevel.h.a.a.step.StepConstants.MDGW_COMP_ID;
import static com.galnevel.h.a.a.step.StepConstants.SENDING_TIME_FORMAT;
import static com.galnevel.h.a.a.step.StepConstants.YES;

import com.galnevel.ProtocolEnums.FixMsgType;
import com.galnevel.transport.link.AttrKey;
import com.galnevel.transport.link.ChannelAttrs;
import com.galnevel.compress.CommonUtils;
import com.galnevel.config.AppConfig;
import com.galnevel.session.status.SessionStatus;
import com.galnevel.handler.message.StrBuilderWrapper;
import com.galnevel.message.fix.FixExtendedText;
import com.galnevel.message.fix.FixHeader;
import com.galnevel.message.fix.FixSequenceReset;
import com.galnevel.message.fix.FixTrailer;

import io.netty.channel.ChannelHandlerContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class FixMessageUtil {
    private static final Logger logger = LogManager.getLogger(FixMessageUtil.class);

    private FixMessageUtil() {throw new UnsupportedOperationException("static class");}

    /**
     * Sends a Logout carrying the status code and description, then closes. Requires a
     * SessionState registered in the pipeline under SessionState.getHandlerName(); each call takes
     * one outbound sequence number.
     */
    public static void closeWithStatus(ChannelHandlerContext ctx, SessionStatus sessionStatus) {
        final SessionState sessionState =(SessionState) ctx.pipeline().get(SessionState.getHandlerName());
        String vssCompId = ChannelAttrs.get(ctx.channel(), AttrKey.compIdKey());
        StringBuilder out = buildLogoutMessage(String.valueOf(sessionStatus.getStatus()), sessionStatus.getDesc(),
                sessionState.nextOutSeqNum(), vssCompId);
        // logout之后关闭channel
        ctx.writeAndFlush(new StrBuilderWrapper(FixMsgType.LOGOUT.getMsgType(), out));
        // Close is requested only after the Logout write and flush were issued, so the peer can be
        // told why before the connection drops.
        ctx.close();
    }

    /**
     * Same as closeWithStatus, but the extended id and text are given directly as strings.
     */
    public static void closeWithLogout(ChannelHandlerContext ctx, String extendedId, String text) {
        final SessionState sessionState =(SessionState) ctx.pipeline().get(SessionState.getHandlerName());
        String vssCompId = ChannelAttrs.get(ctx.channel(), AttrKey.compIdKey());
        StringBuilder out = buildLogoutMessage(extendedId, text, sessionState.nextOutSeqNum(), vssCompId);
        ctx.writeAndFlush(new StrBuilderWrapper(FixMsgType.LOGOUT.getMsgType(), out));
        ctx.close();
    }

    /**
     * The body length is measured in bytes of the market charset, not in Java chars, because
     * BodyLength counts bytes; multibyte text would otherwise give a wrong length.
     */
    private static StringBuilder buildLogoutMessage(String extendedId, String text, long outSeq, String vssCompId) {
        StringBuilder out = new StringBuilder();
        FixExtendedText logout = FixExtendedText.create();
        logout.setExtendedId(extendedId).setText(text);
        StringBuilder body = logout.encode();
        byte[] bodyText = body.toString().getBytes(AppConfig.getMarketCharset());
        out.append(buildHeader(FixMsgType.LOGOUT.getMsgType(), bodyText.length, outSeq, vssCompId))
                .append(body);
        // The checksum covers everything appended so far, header and body, so the trailer must be
        // added last.
        out.append(FixMessageUtil.buildTrailer(out.toString()));
        return out;
    }

    
    /**
     * BodyLength is the encoded header's byte length plus bodyLength; BeginString and BodyLength
     * are prepended afterwards and so are not counted. For example, a 60-byte header and a 40-byte
     * body give BodyLength 100.
     */
    public static StringBuilder buildHeader(String msgType, int bodyLength, long outSeq, String targetCompId) {
        // header
        FixHeader header = FixHeader.create();
        header.setMsgType(msgType)
                .setSenderCompId(MDGW_COMP_ID)
                .setTargetCompId(targetCompId)
                .setMsgSeqNum(String.valueOf(outSeq))
                .setSendingTime(CommonUtils.formatNow(SENDING_TIME_FORMAT))
                .setMessageEncoding(AppConfig.getMarketCharsetFormat());
        StringBuilder headerOut = header.encode();
        int headerLen = headerOut.toString().getBytes(AppConfig.getMarketCharset()).length + bodyLength;
        headerOut.insert(0, FixHeader.getBodyLengthTag() + "=" + headerLen + DELIMITER);
        // Inserted at index 0 after BodyLength, so BeginString ends up first and BodyLength
        // second.
        headerOut.insert(0, FixHeader.getBeginStringTag() + "=" + BEGIN_STRING + DELIMITER);
        return headerOut;
    }

    public static StringBuilder buildTrailer(String headerAndBody) {
        String checkSum = CommonUtils.checksumOfText(headerAndBody, AppConfig.getMarketCharset());
        FixTrailer trailer = FixTrailer.create();
        trailer.setCheckSum(checkSum);
        return trailer.encode();
    }

    /**
     * A session message from a client that has not logged on closes the channel; returns whether
     * it did.
     */
    public static boolean rejectIfNotLoggedOn(ChannelHandlerContext ctx, FixHeader fixHeader, Map<String, String> fields) {
        // The CompID attribute is set by LoginHandler only after a successful logon, so its
        // absence means the client has not logged on.
        if (null != ChannelAttrs.get(ctx.channel(), AttrKey.compIdKey())) {
            return false;
        }
        logger.error("msgType {} before logon, close {}", fixHeader.getMsgType(), ctx.channel().remoteAddress());
        ctx.close();
        return true;
    }

    /**
     * possDupFlag为Y的消息转为内部GapFill。
     */
    public static boolean handlePossDupFlag(ChannelHandlerContext ctx, FixHeader fixHeader, Map<String, String> fields) {
        String possDupFlag = fixHeader.getPossDupFlag();
        if (null != possDupFlag && YES.equals(possDupFlag)) {
            logger.error("possDupFlag {}, turn to inner GapFill", possDupFlag);
            // Copied into a new map because the decoder hands downstream an unmodifiable map; the
            // copy also leaves the received fields as they were.
            Map<String, String> modifiedMap = new HashMap<>(fields);
            modifiedMap.put(FixHeader.getMsgTypeTag(), FixMsgType.SEQUENCE_RESET.getMsgType());
            modifiedMap.put(FixSequenceReset.getGapFillFlagTag(), YES);
            String newSeqNo;
            try {
                // NewSeqNo is one past the duplicate's own MsgSeqNum, so 34=15 gives NewSeqNo 16
                // and the gap fill skips just that message.
                newSeqNo = String.valueOf(Long.parseLong(fixHeader.getMsgSeqNum()) + 1);
            } catch (NumberFormatException e) {
                newSeqNo = fixHeader.getMsgSeqNum() + 1;
            }
            modifiedMap.put(FixSequenceReset.getNewSeqNoTag(), newSeqNo);
            // Fired from this context, so the rewritten message goes to the next inbound handler
            // rather than back through the caller. Returning true tells the caller to stop
            // handling the original.
            ctx.fireChannelRead(modifiedMap);
            return true;
        }
        return false;
    }
}
