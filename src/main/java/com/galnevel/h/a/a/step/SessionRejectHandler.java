/*
 * Consumes inbound FIX session Reject messages in the Netty pipeline and sends no reply. Each one
 * is checked against the inbound counter of the shared SessionState handler and its reference
 * fields are logged. The counter advances only when the message carries exactly the expected
 * number. A failed sequence check closes the channel with a status, other message types are passed
 * on, and non-map messages are dropped.
 */
package com.galnevel.h.a.a.step;

import com.galnevel.ProtocolEnums;
import com.galnevel.session.status.SessionStatus;
import com.galnevel.message.fix.FixHeader;
import com.galnevel.message.fix.FixReject;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** 
* FIX Reject
*/
public class SessionRejectHandler extends ChannelInboundHandlerAdapter {

	private static final Logger logger = LogManager.getLogger(SessionRejectHandler.class);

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

		if (ProtocolEnums.FixMsgType.SESSION_REJECT.getMsgType().equals(msgType)) {
			
			logger.info("receive SessionRefuse channel: {}.", ctx.channel().remoteAddress());
			
			SessionState sessionState = (SessionState) ctx.pipeline().get(SessionState.getHandlerName());
			FixReject sessionReject = FixReject.of(msgParsedMap);
			long nxtIn = sessionState.currentInSeqNum();
			String possDupFlag = header.getPossDupFlag();
			String msgSeqNum = header.getMsgSeqNum();
            
			// With nxtIn 10, MsgSeqNum 10 passes and later advances the counter, and 8 with
			// PossDupFlag "Y" passes without advancing. 8 without that flag, or 11 in any case,
			// closes the channel.
			if (!isSeqNumValid(msgSeqNum, possDupFlag, nxtIn)) {
				logger.error("SessionReject data wrong. msgSeqNum {}, possDupFlag {}, nxtIn {}. {}", msgSeqNum, possDupFlag,
						nxtIn, ctx.channel().remoteAddress());
				FixMessageUtil.closeWithStatus(ctx, SessionStatus.STEP_SESSION_REJECT_DATA_WRONG);
				return;
			}

			logSessionReject(ctx, sessionReject);

			// nxtIn advances only for the expected number, not for a duplicate below it.
			if (Long.parseLong(msgSeqNum) == nxtIn) {
				// Parsing cannot fail at this point because isSeqNumValid already returned false
				// for any unparseable MsgSeqNum.
				sessionState.nextInSeqNum();
			}
		} else {
			ctx.fireChannelRead(msg);
		}

	}

	/** 
    * Sequence Number Verification
    * seqNum < nxtIn && possDupFlag=Y is acceptable
    * seqNum == nxtIn is acceptable
    * seqNum > nxtIn is invalid
	*/
	private boolean isSeqNumValid(String msgSeqNum, String possDupFlag, long nxtIn) {
		long msgSeqLong = 0;
		try {
			msgSeqLong = Long.parseLong(msgSeqNum);
		} catch (NumberFormatException e) {
			logger.error("msgSeqNum {}.", msgSeqNum, e);
			return false;
		}
		// PossDupFlag must equal "Y" exactly, so a null or differently cased flag counts as
		// absent.
		if (msgSeqLong < nxtIn && !"Y".equals(possDupFlag)) {
			logger.error("msgSeqNum {} <  nxtIn {} && possDupFlag {} invalid.",msgSeqLong,nxtIn,possDupFlag);
			return false;
		}
		if (msgSeqLong > nxtIn) {
			logger.error("msgSeqNum {} > nxtIn {}.", msgSeqLong, nxtIn);
			return false;
		}
		return true;
	}

	/**
	 * The Reject's fields are only logged, together with the peer address; nothing in them changes
	 * session state.
	 */
	private void logSessionReject(ChannelHandlerContext ctx, FixReject sessionReject) {
		String refSeqNum = sessionReject.getRefSeqNum();
		String refTagId = sessionReject.getRefTagId();
		String refMsgType = sessionReject.getRefMsgType();
		String sessionRej = sessionReject.getSessionRejectReason();
		String text = sessionReject.getText();
		logger.error("[SessionRefuse refSeqNum={}, refTagId={}, refMsgType={}, sessionRej={}, text={}]. {}", refSeqNum,refTagId,
				refMsgType, sessionRej, text, ctx.channel().remoteAddress());
	}
}
