/*
 * Subscribes a TCP channel to market data and filters what comes back. sendOnActive sends one
 * request for all configured security types and then marks the handler ready. channelRead takes
 * the subscription response; if the batch was not accepted, it retries the types one at a time,
 * and if none succeed it switches to a new link and closes. Status and snapshot packets are
 * dropped until ready, and the first one marks the link running. Each is passed to the processor
 * only if its type code maps to a configured type; any other message goes on down the pipeline.
 */
package com.galnevel.link.handler.tcp;

import com.galnevel.ChannelType;
import com.galnevel.config.task.ConfigTask;
import com.galnevel.config.task.entity.SecondaryTaskConfig;
import com.galnevel.transport.link.AttrKey;
import com.galnevel.transport.link.ChannelAttrs;
import com.galnevel.transport.protocol.MessageType;
import com.galnevel.transport.link.SignResult;
import com.galnevel.udp.link.LinkAction;
import com.galnevel.udp.link.LinkCtrl;
import com.galnevel.link.handler.SendableHandler;
import com.galnevel.transport.protocol.message.Packet;
import com.galnevel.transport.protocol.message.market.MarketSnapshot;
import com.galnevel.transport.protocol.message.market.MarketStatusMessage;
import com.galnevel.transport.protocol.message.market.MarketSubMessage;
import com.galnevel.transport.protocol.message.market.MarketSubResponse;
import com.galnevel.md.processor.AbstractMdProcessor;
import com.galnevel.stats.QuotaStatsRegistry;
import com.galnevel.vertx.push.TaskMsgBoardNotifier;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TcpMarketDataHandler extends ChannelInboundHandlerAdapter implements SendableHandler {

    private static final Logger logger = LogManager.getLogger(TcpMarketDataHandler.class);

    /**
     * Volatile flag set last in sendOnActive. Until then status and snapshot packets are dropped,
     * and once it is true the dispatcher is already assigned.
     */
    private volatile boolean ready = false;

    /**
     * Lets markRunning run once, on the first status or snapshot packet.
     */
    private boolean needInit = true;

    private AbstractMdProcessor dispatcher;

    private final LinkCtrl linkCtrl;

    /**
     * Position in securityTypes of the type being retried one at a time; -1 means the batch
     * subscription is still the pending one.
     */
    private int retryIndex = -1;

    private final List<ChannelType> securityTypes = new ArrayList<>();

    /**
     * Types the server confirmed, either from the batch response or one by one; if it is still
     * empty after the last retry, every type failed.
     */
    private final List<ChannelType> subscribedTypes = new ArrayList<>();

    /**
     * Types that are not subscribed and have already been warned about, so each warning appears
     * once; unknownTypes does the same for raw codes.
     */
    private EnumSet<ChannelType> rejectedTypes = EnumSet.noneOf(ChannelType.class);

    private Set<Byte> unknownTypes = new HashSet<>();

    public TcpMarketDataHandler(Channel channel) {
        // Reads the link controller from the channel attributes, so TcpLinkInitHandler must have
        // stored it before this handler is built.
        this.linkCtrl = ChannelAttrs.get(channel, AttrKey.linkCtrlKey());
    }


    /**
     * Channel活跃时会被调用，可看作为初始化逻辑
     */
    @Override
    public void sendOnActive(ChannelHandlerContext ctx) {

        // 获取并设置任务
        ConfigTask task = ChannelAttrs.get(ctx.channel(), AttrKey.configTaskKey());
        SecondaryTaskConfig mdcfg = (SecondaryTaskConfig) task.getEntity();

        securityTypes.addAll(mdcfg.getSecurityTypes());
        // 发送行情订阅请求
        ctx.writeAndFlush(buildSubscribeRequest(mdcfg.getSecurityTypes()));
        logger.info("task {} subscribe sent", linkCtrl.getTaskId());

        dispatcher = ChannelAttrs.get(ctx.channel(), AttrKey.processor());

        // Clears this task's successful types in the registry, so only types confirmed by the
        // responses on this channel end up recorded.
        QuotaStatsRegistry.getInstance().clearSubSuccessTypes(task.getDescription());

        ready = true;
    }

    /**
     * 处理tcp行情订阅任务的读操作
     */
    public void channelRead(ChannelHandlerContext ctx, Object msg) {

        Packet packet = (Packet) msg;
        String mType = packet.getHeader().getMsgType();

        if (MessageType.MARKET_SUB_RSP.getCode().equals(mType)) {

            MarketSubResponse rsp = (MarketSubResponse) packet.getBody();

            // 订阅成功包
            if (-1 == retryIndex && SignResult.MD_SUB_SUCCESS.getCode() == rsp.getResponseCode()) {
                logger.info("task {} security sub succeed. {}", linkCtrl.getTaskId(), securityTypes);
                subscribedTypes.addAll(securityTypes);
                QuotaStatsRegistry.getInstance().setSubSuccessTypes(linkCtrl.getTaskId(), subscribedTypes);
                return;
            }

            // 重新订阅数据
            subscribeOneByOne(ctx, rsp);

        } else if (MessageType.MARKET_STATUS.getCode().equals(mType)) {
            if (!ready) return;

            if (needInit) {
                needInit = false;
                linkCtrl.markRunning();
            }

            MarketStatusMessage status = (MarketStatusMessage) packet.getBody();
            if (shouldProcess(status.getSecurityType())) {
                dispatcher.process(packet);
            }

        } else if (MessageType.MARKET_SNAPSHOT.getCode().equals(mType)) {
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
            // Message types other than the three handled here go on unchanged to the next handler.
            ctx.fireChannelRead(msg);
        }
    }

    /**
     * Each call records the result for the type at retryIndex, if there is one, then sends a
     * request for the next type. Example with [A, B]: the batch fails, so the index goes from -1
     * to 0 and A is sent. A fails, so the index becomes 1 and B is sent. B succeeds, so B is added
     * and the index becomes 2; nothing more is sent and the link stays. Had B also failed, the
     * empty subscribedTypes would switch the link and close the channel.
     */
    private void subscribeOneByOne(ChannelHandlerContext ctx, MarketSubResponse rsp) {
        String desc = linkCtrl.getTaskId();

        if (-1 == retryIndex) {
            logger.info("task {} try subscribe security type one by one again.", desc);
        }

        // 逐个证券品种重新订阅行情
        if (retryIndex >= 0 && retryIndex < securityTypes.size()) {
            if (SignResult.MD_SUB_SUCCESS.getCode() == rsp.getResponseCode()) {
                logger.info("task {} subscribe security type succeed. {}", desc, securityTypes.get(retryIndex));
                subscribedTypes.add(securityTypes.get(retryIndex));
                QuotaStatsRegistry.getInstance().addSubSuccessType(desc, securityTypes.get(retryIndex));

            } else {
                logger.info("task {} subscribe security type {} fail. {},{}.  ", desc, securityTypes.get(retryIndex),
                        rsp.getResponseCode(), rsp.getResponseText().trim());
                TaskMsgBoardNotifier.INSTANCE.warn("subscribe security type fail. " + securityTypes.get(retryIndex)
                        + ", errorCode " + rsp.getResponseCode(), desc);
            }
        }

        retryIndex++;
        if (retryIndex < securityTypes.size()) {
            ChannelType type = securityTypes.get(retryIndex);
            ctx.writeAndFlush(buildSubscribeRequest(Arrays.asList(type)));
            logger.info("task {} sub {} again.", desc, type);

        } else if (retryIndex >= securityTypes.size() && subscribedTypes.isEmpty()) {
            logger.error("task {} all securityType subscribe fail, switch new link. {}.", desc, securityTypes);
            linkCtrl.setAction(LinkAction.SWITCH_NEW_LINK);
            TaskMsgBoardNotifier.INSTANCE.warn("all securityType sub fail : " + securityTypes, desc);
            ctx.close();
        }
    }

    private Packet buildSubscribeRequest(List<ChannelType> subType) {
        MarketSubMessage mdreq = new MarketSubMessage();
        mdreq.setSecurityTypes(subType);
        // The count is the number of types in this request: the full list for the batch, or 1
        // during retries.
        mdreq.setSubCount((short) subType.size());
        return Packet.create(mdreq);
    }

    private boolean shouldProcess(byte securityType) {
        ChannelType type = ChannelType.fromCode(securityType);
        // An unknown code is warned about and rejected the first time it is seen; later packets
        // with the same code go on to the check against securityTypes.
        if (type == ChannelType.UNKNOWN && !unknownTypes.contains(securityType)) {
            logger.warn("task {} unknown securityType {} ", linkCtrl.getTaskId(), securityType);
            unknownTypes.add(securityType);
            return false;
        }
        boolean contain = securityTypes.contains(type);
        if (!contain && !rejectedTypes.contains(type)) {
            logger.warn("task {} not process {} ", linkCtrl.getTaskId(), type.getType());
            rejectedTypes.add(type);
        }
        return contain;
    }

    public static String handlerName() {
        return "TcpMarketDataHandler";
    }
}
