/*
 * Routes each incoming packet to up to two queues: a single-thread queue serving market-data
 * sources and a consumer queue that is multi-threaded when more than one thread is requested.
 * Before queuing, status messages track the trading session per channel type, and snapshots have
 * items removed from their item list when total traded volume went backwards. After offering, the
 * larger rejected and pending counts of the two queues are reported to the stats registry.
 */
package com.galnevel.md.processor;

import com.galnevel.ChannelType;
import com.galnevel.md.processor.queue.ProcessorFactory;
import com.galnevel.md.processor.queue.ProcessorQueue;
import com.galnevel.md.source.FileSource;
import com.galnevel.md.source.MdConsumer;
import com.galnevel.md.source.MdSource;
import com.galnevel.transport.protocol.MessageType;
import com.galnevel.transport.protocol.message.Packet;
import com.galnevel.transport.protocol.message.market.MarketSnapshot;
import com.galnevel.transport.protocol.message.market.MarketStatusMessage;
import com.galnevel.stats.QuotaStatsRegistry;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ThreadFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 处理mdSource和mdConsumer
 * 不可调用未实现会抛出异常的方法
 */
public class CompositeMdProcessor extends AbstractMdProcessor {

    private static final Logger LOG = LogManager.getLogger(CompositeMdProcessor.class);

    /**
     * Pending count above which each queue logs a warning on every processed packet.
     */
    private static final int PENDING_WARN_THRESHOLD = 3000;
    /**
     * 单线程或多线程执行
     */
    private ProcessorQueue singleThreadProcessor = null;
    /**
     * Both queues are created lazily by the with-methods and stay null if never requested; every
     * null check below depends on that.
     */
    private ProcessorQueue multiThreadProcessor = null;
    private final ThreadFactory threadFactory;
    // 各类型下每个证券上次收到的总成交量
    private Map<ChannelType, Map<String, Long>> lastTotalVolumes = new EnumMap<>(ChannelType.class);
    /**
     * -1 means no snapshot seen yet, so the first snapshot never counts as a date change.
     */
    private int tradeDate = -1;
    /**
     * Last trading session id per channel type, compared in handleMarketStatus to decide when the
     * volume history restarts.
     */
    private Map<ChannelType, String> tradingSessions = new EnumMap<>(ChannelType.class);

    /**
     * 同时处理mdSource和mdConsumer
     */
    public CompositeMdProcessor(String taskName, ThreadFactory threadFactory) {
        super(taskName);
        this.threadFactory = threadFactory;
        resetVolumes();
    }

    private void resetVolumes() {
        // Gives every channel type an empty map, so the lookup in handleMarketSnapshot finds a map
        // for any declared type.
        for (ChannelType channelType : ChannelType.values()) {
            lastTotalVolumes.put(channelType, new HashMap<>());
        }
    }

    @Override
    public boolean isIdle() {
        // Idle only when every existing queue is idle; with no queue at all it reports idle, and
        // isDrained follows the same rule.
        boolean idle = true;
        if (null != this.singleThreadProcessor) {
            idle = singleThreadProcessor.isIdle();
        }
        if (null != this.multiThreadProcessor) {
            idle = idle && multiThreadProcessor.isIdle();
        }
        return idle;
    }

    @Override
    public boolean isDrained() {
        boolean drained = true;
        if (null != this.singleThreadProcessor) {
            drained = singleThreadProcessor.isDrained();
        }
        if (null != this.multiThreadProcessor) {
            drained = drained && multiThreadProcessor.isDrained();
        }
        return drained;
    }

    @Override
    public synchronized CompositeMdProcessor withFileProcessor(FileSource fileSource) {
        // Always throws; this processor takes no file sources.
        throw new UnsupportedOperationException("Md have not file processor.");
    }

    @Override
    public synchronized CompositeMdProcessor withMdProcessor(MdSource mdSource) {
        // Every market-data source is added to the same single-thread queue.
        if (null == this.singleThreadProcessor) {
            this.singleThreadProcessor = ProcessorFactory.createProcessor(taskName, threadFactory);
        }
        this.singleThreadProcessor.addMdSource(mdSource);
        return this;
    }

    @Override
    public synchronized CompositeMdProcessor withMdThreads(MdConsumer mdConsumer, int svrThreads) {
        if (svrThreads <= 0) {
            throw new IllegalArgumentException("thread num <= 0");
        }
        if (null == this.multiThreadProcessor) {
            // Only the first call chooses the queue kind; later calls add consumers to it whatever
            // thread count they pass.
            if (svrThreads > 1) {
                this.multiThreadProcessor = ProcessorFactory.createMultiProcessor(taskName,  svrThreads, threadFactory);
            } else {
                this.multiThreadProcessor = ProcessorFactory.createProcessor(taskName, threadFactory);
            }
        }
        this.multiThreadProcessor.addMdConsumer(mdConsumer);
        return this;
    }

    @Override
    public void shutdown() {
        if (null != this.singleThreadProcessor) {
            this.singleThreadProcessor.shutdown();
        }
        if (null != this.multiThreadProcessor) {
            this.multiThreadProcessor.shutdown();
        }
    }

    @Override
    public void process(Packet packet) {
        // Both checks compare the same message type string, so a packet goes through at most one
        // handler before it is offered.
        String msgType = packet.getHeader().getMsgType();
        if (MessageType.MARKET_STATUS.getCode().equals(msgType)) {
            // 行情切换状态消息
            handleMarketStatus(packet);
        }

        if (MessageType.MARKET_SNAPSHOT.getCode().equals(msgType)) {
            // 总成交量回退校验
            handleMarketSnapshot(packet);
        }
        // Keeps the larger of the two queues' rejected counts and the larger pending count; a
        // rejected count is read only when that queue's offer fails.
        int rejectNum = 0;
        int pendingNum = 0;
        if (null != singleThreadProcessor && !singleThreadProcessor.offer(packet)) {
            rejectNum = Math.max(rejectNum, singleThreadProcessor.rejectedCount());
            LOG.debug("task {} mdFile processor rejected count {}", taskName, rejectNum);
        }
        if (null != singleThreadProcessor) {
            int pending = singleThreadProcessor.pendingCount();
            if (pending > PENDING_WARN_THRESHOLD) {
                LOG.warn("task {} mdFile processor pending count {}", taskName, pending);
            }
            pendingNum = Math.max(pendingNum, pending);
        }
        if (null != multiThreadProcessor && !multiThreadProcessor.offer(packet)) {
            rejectNum = Math.max(rejectNum, multiThreadProcessor.rejectedCount());
            LOG.debug("task {} mdSocket processor rejected count {}", taskName, rejectNum);
        }
        if (null != multiThreadProcessor) {
            int pending = multiThreadProcessor.pendingCount();
            if (pending > PENDING_WARN_THRESHOLD) {
                LOG.warn("task {} mdSocket processor pending count {}", taskName, pending);
            }
            pendingNum = Math.max(pendingNum, pending);
        }
        // The rejected count is written only when some offer failed, while the pending count is
        // written on every packet, 0 when no queue exists.
        if (0 != rejectNum) {
            QuotaStatsRegistry.getInstance().setMsgRejecteNum(taskName, rejectNum);
        }
        QuotaStatsRegistry.getInstance().setMsgPendingNum(taskName, pendingNum);
    }

    private void handleMarketStatus(Packet packet) {
        MarketStatusMessage status = (MarketStatusMessage) packet.getBody();
        ChannelType stockType = ChannelType.fromCode(status.getSecurityType());
        String tradingSessionIdNew = status.getTradingSessionId();
        // No entry yields null, so the first non-null session id for a type counts as a change and
        // starts an empty volume map.
        String tradingSessionIdCur = tradingSessions.getOrDefault(stockType, null);
        // A status without a session id leaves the stored id and the volumes untouched.
        if (null != tradingSessionIdNew && !tradingSessionIdNew.equals(tradingSessionIdCur)) {
            //行情切换，重置总成交量记录
            LOG.info("task {}, mdStatus changed {}, {}, {}", taskName, stockType, tradingSessionIdCur, tradingSessionIdNew);
            lastTotalVolumes.put(stockType, new HashMap<>());
            tradingSessions.put(stockType, tradingSessionIdNew);
        }
    }

    private void handleMarketSnapshot(Packet packet) {
        MarketSnapshot snapshot = (MarketSnapshot) packet.getBody();
        // A new trade date clears volumes and sessions for every type, not only the snapshot's
        // one.
        if (-1 != tradeDate && tradeDate != snapshot.getTradeDate()) {
            LOG.warn("task {} tradeDate change. securityType: {},  last :{} , received {} ",
                    taskName, snapshot.getMarketState(), tradeDate, snapshot.getTradeDate());
            resetVolumes();
            tradingSessions.clear();
        }
        tradeDate = snapshot.getTradeDate();

        //相同的状态，总成交量不能回退
        ChannelType stockType = ChannelType.fromCode(snapshot.getMarketState());
        Iterator<MarketSnapshot.SnapshotItem> itemIterator = snapshot.getItems().iterator();
        while (itemIterator.hasNext()) {
            MarketSnapshot.SnapshotItem item = itemIterator.next();
            String securityId = item.getSecurityId();
            Map<String, Long> typeVolumes = lastTotalVolumes.get(stockType);
            Long last = typeVolumes.get(securityId);
            // Example: last 1000 and received 900 removes the item through the iterator; received
            // 1000 or more is kept and becomes the new last value. The first value seen for a
            // security is always kept.
            if (null != last && item.getTotalVolumeTraded() < last) {
                LOG.warn("task {} totalVolumeTraded back-flow, securityId:{}, last: {}, received: {}",
                        taskName, securityId, last, item.getTotalVolumeTraded());
                itemIterator.remove();
            } else {
                typeVolumes.put(securityId, item.getTotalVolumeTraded());
            }
        }
    }
}
