package com.galnevel.h.a.a.step;

import com.galnevel.ProtocolEnums;
import com.galnevel.config.AppConfig;
import com.galnevel.transport.link.AttrKey;
import com.galnevel.transport.link.ChannelAttrs;
import com.galnevel.session.status.SessionStatus;
import com.galnevel.handler.message.StrBuilderWrapper;
import com.galnevel.message.fix.FixHeader;
import com.galnevel.message.fix.FixResendRequest;
import com.galnevel.message.fix.FixSequenceReset;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** 
* FIX Resend Request
* Receiving the Resend Request and responding with a SequenceReset
*/
public class ResendRequestHandler extends ChannelInboundHandlerAdapter {

	private static final Logger logger = LogManager.getLogger(ResendRequestHandler.class);

	@SuppressWarnings({ "rawtypes", "null" })
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		if (!(msg instanceof Map)) {
			logger.error("step msg receive need transform to Map");
			return;
		}
        
		// The unchecked cast relies on the map holding String keys and values, which FixHeader
		// then reads MsgType and MsgSeqNum from.
		Map<String, String> msgParsedMap = ((Map) msg);
		FixHeader header = FixHeader.of(msgParsedMap);
		String msgType = header.getMsgType();
		
		if (ProtocolEnums.FixMsgType.RESEND_REQUEST.getMsgType().equals(msgType)) {

			// A true result means the helper has already dealt with the message, so nothing
			// further is done here.
			if (FixMessageUtil.rejectIfNotLoggedOn(ctx, header, msgParsedMap)) {
				// Message already handled by the session check
				return;
			}
			
			logger.info("receive ResendRequest channel: {}.", ctx.channel().remoteAddress());

			// SessionState is shared with the other session handlers by being looked up under its
			// handler name, and its counters drive both the validation and the reply.
			SessionState sessionState = (SessionState) ctx.pipeline().get(SessionState.getHandlerName());
			FixResendRequest sessionResendRequest = FixResendRequest.of(msgParsedMap);
			
			long nxtIn = sessionState.currentInSeqNum();
			long nxtOut = sessionState.currentOutSeqNum();

			String msgSeqNum = header.getMsgSeqNum();

			// A failed check closes the channel without advancing the inbound counter.
			if (!isResendRequestValid(msgSeqNum, nxtIn, nxtOut, sessionResendRequest)) {
				logger.error("ResendRequest data wrong. msgSeqNum {}, nxtIn {}, nxtOut {}. {}", msgSeqNum, nxtIn, nxtOut,
						ctx.channel().remoteAddress());
				
				FixMessageUtil.closeWithStatus(ctx, SessionStatus.STEP_RESEND_REQUEST_DATA_WRONG);
				return;
			}

			StringBuilder fixMsg = new StringBuilder();
			StringBuilder msgBody = buildResendBody(ctx, nxtOut, sessionResendRequest);
			// BodyLength must count bytes in the market charset rather than Java chars, so the
			// body is encoded before the header is built.
			byte[] bytesMsgBody = msgBody.toString().getBytes(AppConfig.getMarketCharset());
			String senderCompID = ChannelAttrs.getString(ctx.channel(), AttrKey.compIdKey());
            
			// The header carries a fixed sequence number of 1 rather than a value taken from the
			// outbound counter.
			fixMsg.append(FixMessageUtil.buildHeader(ProtocolEnums.FixMsgType.SEQUENCE_RESET.getMsgType(), bytesMsgBody.length, 1L, senderCompID))
					.append(msgBody);
            
			// The trailer is computed over the full header plus body string, so it must be
			// appended last.
			fixMsg.append(FixMessageUtil.buildTrailer(fixMsg.toString()));

			ctx.writeAndFlush(new StrBuilderWrapper(ProtocolEnums.FixMsgType.SEQUENCE_RESET.getMsgType(), fixMsg));

			// The inbound counter moves on only after the reply is written, in step with the
			// msgSeqNum == nxtIn check that admitted the request.
			sessionState.nextInSeqNum();
		} else {
			ctx.fireChannelRead(msg);
		}
	}

	/**
	 * The request's own MsgSeqNum must equal nxtIn exactly, and the requested range must lie below
	 * nxtOut. With nxtOut 10, begin 3 and end 7 passes, and begin 3 with end 0 passes through the
	 * EndSeqNo 0 case, which only bounds the start. Begin 8 with end 5 fails, and end 10 fails
	 * because it is not below nxtOut. Missing fields surface as NumberFormatException or
	 * NullPointerException and yield false.
	 */
	private boolean isResendRequestValid(String msgSeqNum, long nxtIn, final Long nxtOut,
			FixResendRequest sessionResendRequest) {
		long msgSeqNumL = 0;
		try {
			msgSeqNumL = Long.parseLong(msgSeqNum);
		} catch (NumberFormatException e) {
			logger.error("msgSeqNum {}.", msgSeqNum, e);
			return false;
		}
		if (msgSeqNumL != nxtIn) {
			logger.error("msqSeqNum {} != nxtIn {}. ", msgSeqNumL, nxtIn);
			return false;
		}
		String beginSeqNo = sessionResendRequest.getBeginSeqNo();
		String endSeqNo = sessionResendRequest.getEndSeqNo();
		try {
			long beginSeqNoL = Long.parseLong(beginSeqNo);
			long endSeqNoL = Long.parseLong(endSeqNo);
			boolean valid = (endSeqNoL > 0 && beginSeqNoL <= endSeqNoL && endSeqNoL < nxtOut)
					|| (endSeqNoL == 0 && beginSeqNoL < nxtOut);
			if (!valid) {
				logger.error("invalid endSeqNo {}, beginSeqNo{}, nxtOut {}", endSeqNoL, beginSeqNoL, nxtOut);
			}
			return valid;
		} catch (NumberFormatException | NullPointerException e) {
			logger.error("field exception\uff0c beginSeqNo {}, endSeqNo {}.", beginSeqNo, endSeqNo, e);
			return false;
		}
	}

	/**
	 * An EndSeqNo that fails to parse leaves endSeqNo at 0, so NewSeqNo becomes nxtOut. After
	 * channelRead's validation, a positive EndSeqNo is below nxtOut, so max picks nxtOut; for
	 * example, EndSeqNo 7 with nxtOut 10 gives NewSeqNo 10.
	 */
	public StringBuilder buildResendBody(ChannelHandlerContext ctx, long nxtOut,
			FixResendRequest sessionResendRequest) {
		// NewSeqNo is the larger of the requested EndSeqNo and nxtOut
		String endSeqNoStr = sessionResendRequest.getEndSeqNo();
		long endSeqNo = 0;
		try {
			endSeqNo = Long.parseLong(endSeqNoStr);
		} catch (NumberFormatException e) {
			logger.error("endSeqNoStr {} is no number. {}", endSeqNoStr, ctx.channel().remoteAddress());
		}
		FixSequenceReset fixSequenceReset = FixSequenceReset.create();
		fixSequenceReset.setNewSeqNo(String.valueOf(Math.max(endSeqNo, nxtOut)));
		return fixSequenceReset.encode();
	}

}
