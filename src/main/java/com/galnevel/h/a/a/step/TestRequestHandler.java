package com.galnevel.h.a.a.step;

import com.galnevel.ProtocolEnums;
import com.galnevel.config.AppConfig;
import com.galnevel.transport.link.AttrKey;
import com.galnevel.transport.link.ChannelAttrs;
import com.galnevel.session.status.SessionStatus;
import com.galnevel.handler.message.StrBuilderWrapper;
import com.galnevel.message.fix.FixHeader;
import com.galnevel.message.fix.FixHeartbeat;
import com.galnevel.message.fix.FixTestRequest;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** 
* FIX TestRequest 
* Verify the active state of the session, and reply to the Heartbeat message after receiving the request
*/
public class TestRequestHandler extends ChannelInboundHandlerAdapter {

    private static final Logger logger = LogManager.getLogger(TestRequestHandler.class);

    @SuppressWarnings({ "rawtypes", "null" })
	@Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (!(msg instanceof Map)) {
            logger.error("step msg receive need transform to Map");
            return;
        }

        Map<String, String> msgParsedMap = ((Map) msg);
        FixHeader header = FixHeader.of(msgParsedMap);
        String msgType = header.getMsgType();

        if (ProtocolEnums.FixMsgType.TEST_REQUEST.getMsgType().equals(msgType)) {

            // A true result means the helper has already handled the message.
            if (FixMessageUtil.rejectIfNotLoggedOn(ctx, header, msgParsedMap)) {
                // Message already handled by the session check
                return;
            }

            logger.info("receive TestRequest channel: {}.", ctx.channel().remoteAddress());

            SessionState sessionState = (SessionState) ctx.pipeline().get(SessionState.getHandlerName());
            long nxtIn = sessionState.currentInSeqNum();

            String msgSeqNum = header.getMsgSeqNum();
            // No PossDupFlag allowance exists here: with nxtIn 10, only MsgSeqNum 10 passes, and
            // both 9 and 11 close the channel.
            if (!isTestReqSeqValid(msgSeqNum, nxtIn)) {
                logger.error("TestRequest data wrong. msgSeqNum {}, nxtIn {}. {}",
                        msgSeqNum, nxtIn, ctx.channel().remoteAddress());
                FixMessageUtil.closeWithStatus(ctx, SessionStatus.STEP_TEST_REQUEST_DATA_WRONG);
                return;
            }

			StringBuilder fixMsg = new StringBuilder();
			StringBuilder msgBody = buildHeartbeatBody(msgParsedMap);
			// The body is encoded first because BodyLength counts bytes in the market charset, not
			// chars.
			byte[] bytesMsgBody = msgBody.toString().getBytes(AppConfig.getMarketCharset());
			String senderCompID = ChannelAttrs.getString(ctx.channel(), AttrKey.compIdKey());
			// The outbound number is requested only after validation, so a rejected TestRequest
			// never calls nextOutSeqNum.
			fixMsg.append(FixMessageUtil.buildHeader(ProtocolEnums.FixMsgType.HEART_BEAT.getMsgType(), bytesMsgBody.length, sessionState.nextOutSeqNum(), senderCompID))
					.append(msgBody);

            // The trailer is computed over the assembled header and body, so it is appended last.
            fixMsg.append(FixMessageUtil.buildTrailer(fixMsg.toString()));

            ctx.writeAndFlush(new StrBuilderWrapper(ProtocolEnums.FixMsgType.HEART_BEAT.getMsgType(), fixMsg));

            // Advancing after the write keeps the inbound counter in step with the MsgSeqNum ==
            // nxtIn check above.
            sessionState.nextInSeqNum();
        } else {
            ctx.fireChannelRead(msg);
        }
    }

    private boolean isTestReqSeqValid(String msgSeqNum, long nxtIn) {
        long msgSeqNumL = 0;
        try {
            msgSeqNumL = Long.parseLong(msgSeqNum);
        } catch (NumberFormatException e) {
            logger.error("data wrong. msgSeqNum {}", msgSeqNum, e);
            return false;
        }
        return msgSeqNumL == nxtIn;
    }

    private StringBuilder buildHeartbeatBody(Map<String, String> msgBody) {
        // Echo the received TestReqID in the Heartbeat
        FixTestRequest testReq = FixTestRequest.of(msgBody);
        // The TestReqID is copied as read, without checks or a default, so the peer can match the
        // Heartbeat to its request.
        String testReqID = testReq.getTestReqId();
		FixHeartbeat hb = FixHeartbeat.create();
		hb.setTestReqId(testReqID);
        return hb.encode();
    }
}
