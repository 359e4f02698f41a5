/*
 * Filters market status and snapshot packets on a UDP channel against the security types
 * configured for the task. sendOnActive rejects an empty configuration, fills the subscribed set,
 * stores the processor and sets ready. It also reports the configured types to the registry as
 * subscribed straight away. channelRead drops status and snapshot packets until ready, and the
 * first one marks the link running. Each is handed to the processor only when its type code maps
 * to a subscribed type; other messages go on down the pipeline.
 */
package com.galnevel.net.link.ctrl.handler.udp;

import com.galnevel.ChannelType;
import com.galnevel.config.task.ConfigTask;
import com.galnevel.config.task.entity.SecondaryTaskConfig;
import com.galnevel.transport.link.AttrKey;
import com.galnevel.transport.link.ChannelAttrs;
import com.galnevel.transport.protocol.MessageType;
import com.galnevel.udp.link.LinkCtrl;
import com.galnevel.link.handler.SendableHandler;
import com.galnevel.transport.protocol.message.Packet;
import com.galnevel.transport.protocol.message.market.MarketSnapshot;
import com.galnevel.transport.protocol.message.market.MarketStatusMessage;
import com.galnevel.md.processor.AbstractMdProcessor;
import com.galnevel.stats.QuotaStatsRegistry;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DatagramMdHandler extends ChannelInboundHandlerAdapter implements SendableHandler {

    private static final Logger logger = LogManager.getLogger(DatagramMdHandler.class);

    /**
     * Volatile, so the read path sees the value once sendOnActive sets it. It is set after
     * dispatcher, so a packet that passes the check finds the processor assigned.
     */
    private volatile boolean ready = false;

    /**
     * Lets markRunning run once, on the first market packet after the handler is ready.
     */
    private boolean needInit = true;

    private AbstractMdProcessor dispatcher;

    private final LinkCtrl linkCtrl;

    private final EnumSet<ChannelType> subscribedTypes = EnumSet.noneOf(ChannelType.class);

    private Set<Byte> unknownTypes = new HashSet<>();

    private EnumSet<ChannelType> rejectedTypes = EnumSet.noneOf(ChannelType.class);

    public DatagramMdHandler(Channel channel) {
        this.linkCtrl = ChannelAttrs.get(channel, AttrKey.linkCtrlKey());
    }

    @Override
    public void sendOnActive(ChannelHandlerContext ctx) {
        ConfigTask task = ChannelAttrs.get(ctx.channel(), AttrKey.configTaskKey());
        SecondaryTaskConfig cfg = (SecondaryTaskConfig) task.getEntity();
        // Null or empty security types fail at once with IllegalArgumentException, before any
        // state is set. The handler then stays not ready and drops all market packets.
        if (null == cfg.getSecurityTypes() || cfg.getSecurityTypes().isEmpty()) {
            logger.error("task {} securityType is empty.", task.getDescription());
            throw new IllegalArgumentException("securityType is empty");
        }
        subscribedTypes.addAll(cfg.getSecurityTypes());
        dispatcher = ChannelAttrs.get(ctx.channel(), AttrKey.processor());
        ready = true;
        QuotaStatsRegistry.getInstance().setSubSuccessTypes(task.getDescription(), cfg.getSecurityTypes());
    }

    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        Packet packet = (Packet) msg;
        String mtype = packet.getHeader().getMsgType();

        if (MessageType.MARKET_STATUS.getCode().equals(mtype)) {
            if (!ready) return;

            if (needInit) {
                needInit = false;
                linkCtrl.markRunning();
            }

            MarketStatusMessage status = (MarketStatusMessage) packet.getBody();
            if (shouldProcess(status.getSecurityType())) {
                dispatcher.process(packet);
            }


        } else if (MessageType.MARKET_SNAPSHOT.getCode().equals(mtype)) {
            if (!ready) return;

            if (needInit) {
                needInit = false;
                linkCtrl.markRunning();
            }

            MarketSnapshot snapshot = (MarketSnapshot) packet.getBody();
            if (shouldProcess(snapshot.getMarketState())) {
                dispatcher.process(packet);
            }

        } else {
            // Messages other than status and snapshot go on to the next handler.
            ctx.fireChannelRead(msg);
        }
    }

    private boolean shouldProcess(byte securityType) {
        ChannelType type = ChannelType.fromCode(securityType);
        // An unknown code is warned about and rejected the first time; later packets with that
        // code fall through to the subscribed-set check.
        if (type == ChannelType.UNKNOWN && !unknownTypes.contains(securityType)) {
            logger.warn("task {} unknown securityType {} ", linkCtrl.getTaskId(), securityType);
            unknownTypes.add(securityType);
            return false;
        }

        boolean contain = this.subscribedTypes.contains(type);
        // Each unsubscribed type is logged once at info level, then dropped without further
        // logging.
        if (!contain && !rejectedTypes.contains(type)) {
            logger.info("task {} discard unSubSecurityType {} ", linkCtrl.getTaskId(), type.getType());
            rejectedTypes.add(type);
        }
        return contain;
    }

    public static String handlerName() {
        return "DatagramMdHandler";
    }
}
