/*
 * Closes the channel when the trade date carried by market snapshots changes. The first snapshot
 * fixes lastTradeDate; later snapshots with the same date are forwarded, and one with a different
 * date closes the channel and is not forwarded. Non-snapshot packets always pass through.
 */
package com.galnevel.link.handler;

import com.galnevel.transport.protocol.MessageType;
import com.galnevel.transport.protocol.message.Packet;
import com.galnevel.transport.protocol.message.market.MarketSnapshot;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TradeDateHandler extends ChannelInboundHandlerAdapter {

    private static final Logger logger = LogManager.getLogger(TradeDateHandler.class);

    /**
     * -1 marks that no snapshot has been seen yet.
     */
    private int lastTradeDate = -1;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        Packet packet = (Packet) msg;
        String msgType = packet.getHeader().getMsgType();
        if(MessageType.MARKET_SNAPSHOT.getCode().equals(msgType)) {
            MarketSnapshot snapshot = (MarketSnapshot) packet.getBody();
            if (-1 == lastTradeDate || lastTradeDate == snapshot.getTradeDate()) {
                lastTradeDate = snapshot.getTradeDate();
            }else {
                logger.error("trade date changed, close channel. lastDate[{}]!=received[{}]", lastTradeDate, snapshot.getTradeDate());
                ctx.channel().close();
                return;
            }
        }
        ctx.fireChannelRead(msg);
    }
}
