/*
 * When timestamping is enabled, records a local arrival time for each raw market snapshot frame
 * before decoding: it reads the byte at channelOffset and the long at timestampOffset, joins them
 * into an event key and records System.nanoTime() under it with TimingStats. Every message,
 * snapshot or not, is forwarded unchanged.
 */
package com.galnevel.link.handler;

import com.galnevel.compress.TimingStats;
import com.galnevel.config.AppConfig;
import com.galnevel.transport.protocol.MessageType;
import com.galnevel.transport.protocol.message.MessageHeader;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

public class SnapshotTimestampHandler extends ChannelInboundHandlerAdapter {

    private final static int typeOffset = MessageHeader.msgTypeOffset();
    private final static int typeLength = 4;
    private final static int sessionOffset = 30;
    private final static int versionOffset = 0;
    private final static int reservedLength = 2;
    /**
     * Same position as sessionOffset; the byte here forms the first part of the timing key.
     */
    private final static int channelOffset = sessionOffset;
    private final static int timestampOffset = 32;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if(AppConfig.isEnableTs() && msg instanceof ByteBuf) {
            ByteBuf msgBuf = (ByteBuf) msg;
            byte[] msgTypeBytes = new byte[typeLength];
            msgBuf.getBytes(typeOffset, msgTypeBytes);
            String msgType = new String(msgTypeBytes, AppConfig.getMarketCharset());
            if(msgType.equals(MessageType.MARKET_SNAPSHOT.getCode())) {
                long sendTimestamp = msgBuf.getLong(timestampOffset);
                String event = TimingStats.joinWithDash(msgBuf.getByte(channelOffset), sendTimestamp);
                TimingStats.getInstance().record(event, System.nanoTime());
            }
        }

        ctx.fireChannelRead(msg);
    }
}
