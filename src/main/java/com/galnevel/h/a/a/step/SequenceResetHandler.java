/*
 * Processes inbound FIX SequenceReset messages in the Netty pipeline, choosing GapFill mode when
 * GapFillFlag trims to "Y" and Reset mode otherwise. Both modes require PossDupFlag "Y" and
 * compare the message against the inbound counter held by the shared SessionState handler. A valid
 * Reset moves the inbound counter to NewSeqNo, a valid GapFill leaves the counter untouched, and
 * any failed check closes the channel with a status specific to the mode. Other message types are
 * forwarded down the pipeline, and non-map messages are dropped.
 */
package com.galnevel.h.a.a.step;

import com.galnevel.ProtocolEnums;
import com.galnevel.session.status.SessionStatus;
import com.galnevel.message.fix.FixHeader;
import com.galnevel.message.fix.FixSequenceReset;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** 
* FIX SequenceReset
* Handles both the GapFill and the Reset mode
*/
public class SequenceResetHandler extends ChannelInboundHandlerAdapter {

	private static final Logger logger = LogManager.getLogger(SequenceResetHandler.class);

	@SuppressWarnings("rawtypes")
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		if (!(msg instanceof Map)) {
			logger.error("step msg receive need transform to Map");
			return;
		}

		Map<String, String> msgParsedMap = ((Map) msg);
		FixHeader header = FixHeader.of(msgParsedMap);
		String msgType = header.getMsgType();

		if (ProtocolEnums.FixMsgType.SEQUENCE_RESET.getMsgType().equals(msgType)) {
			SessionState sessionState = (SessionState) ctx.pipeline().get(SessionState.getHandlerName());
			
			FixSequenceReset seqReset = FixSequenceReset.of(msgParsedMap);
			String gapFillFlag = seqReset.getGapFillFlag();
			
			String possDupFlag = header.getPossDupFlag();
			String newSeqNo = seqReset.getNewSeqNo();
			long nxtIn = sessionState.currentInSeqNum();

			// Only GapFillFlag is trimmed here; both validators require PossDupFlag to equal "Y"
			// exactly.
			if (null != gapFillFlag && "Y".equals(gapFillFlag.trim())) {
				logger.info("receive SequenceReset-GapFill. {}.", ctx.channel().remoteAddress());
                
				String msgSeqNum = header.getMsgSeqNum();
				if (!isGapFillValid(msgSeqNum, possDupFlag, newSeqNo, nxtIn)) {
					logger.error(
							"GapFill data wrong. msgSeqNum {}, possDupFlag {}, newSeqNo {}, nxtIn {}. {}",
							msgSeqNum,
							possDupFlag, newSeqNo, nxtIn, ctx.channel().remoteAddress());
					FixMessageUtil.closeWithStatus(ctx, SessionStatus.STEP_SEQRESET_GAPFILL_DATA_WRONG);
					return;
				}
			} else {
				logger.info("receive SequenceReset-Reset. {}.", ctx.channel().remoteAddress());
				
				// An unparseable NewSeqNo becomes -1 here, which fails the Reset check whenever
				// nxtIn is 0 or more.
				long newSeqNoL = parseNewSeqNo(ctx, newSeqNo);
				if (!isResetValid(possDupFlag, newSeqNoL, nxtIn)) {
					logger.error("SeqReset data wrong. possDupFlag {}, newSeqNo {}, nxtIn {}. {}",
							possDupFlag, newSeqNo, nxtIn, ctx.channel().remoteAddress());
					FixMessageUtil.closeWithStatus(ctx, SessionStatus.STEP_SEQRESET_RESET_DATA_WRONG);
					return;
				}
                
				// This overwrites the inbound counter rather than incrementing it, so the next
				// accepted message must carry NewSeqNo.
				sessionState.setInSeqNum(newSeqNoL);
			}
		} else {
			ctx.fireChannelRead(msg);
		}
	}

	/** 
	* Gap Fill validation
	* possDupFlag=Y and msgSeqNum + 1 <= newSeqNo <= nxtIn
	*/
	private boolean isGapFillValid(String msgSeqNum, String possDupFlag, String newSeqNo, long nxtIn) {
		if (null != possDupFlag && "Y".equals(possDupFlag)) {
			long msgSeqNumLong = 0;
			long newSeqNoLong = 0;
			try {
				msgSeqNumLong = Long.parseLong(msgSeqNum);
				newSeqNoLong = Long.parseLong(newSeqNo);
			} catch (NumberFormatException e) {
				logger.error("data wrong. msgSeqNum {}, newSeqNo {}", msgSeqNum, newSeqNo, e);
				return false;
			}
			// Example with nxtIn 8: MsgSeqNum 5 with NewSeqNo 8 passes, NewSeqNo 5 fails because
			// it must exceed MsgSeqNum, and NewSeqNo 9 fails because it is above nxtIn. A null
			// MsgSeqNum or NewSeqNo also ends on the NumberFormatException path.
			return newSeqNoLong >= msgSeqNumLong + 1 && newSeqNoLong <= nxtIn;
		} else {
			logger.error("possDupFlag {} wrong. ", possDupFlag);
			return false;
		}
	}

	/** 
	* Reset
	* possDupFlag=Y and newSeqNo >= nxtIn
	*/
	private boolean isResetValid(String possDupFlag, Long newSeqNo, long nxtIn) {
		if (null != possDupFlag && "Y".equals(possDupFlag)) {
			// With nxtIn 8, NewSeqNo 8 or 12 passes and 7 fails, so a Reset never moves the
			// inbound counter backwards.
			return newSeqNo >= nxtIn;
		}
		logger.error("possDupFlag {} wrong.", possDupFlag);
		return false;
	}

	private long parseNewSeqNo(ChannelHandlerContext ctx, String newSeqNo) {
		try {
			return Long.parseLong(newSeqNo);
		} catch (NumberFormatException e) {
			logger.error("data wrong. newSeqNo {}.", newSeqNo, e);
			return -1;
		}
	}

}
