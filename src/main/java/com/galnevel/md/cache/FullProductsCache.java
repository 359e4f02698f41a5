/*
 * Keeps, per channel type, the latest full set of rendered product lines plus the status fields
 * that describe them, and decides when that set is complete enough to be written out. Status
 * messages fill the state fields once and reset the whole state when the trading session id
 * changes. Snapshots render each item through the channel's text template into a body keyed by
 * stream and security id, and count end flags. A caller polls shouldFlush with a state from
 * getStates and reports back through setLastFlushTime, while shouldFlush itself records the
 * end-flag count it has acted on.
 */
package com.galnevel.md.cache;

import com.galnevel.ChannelType;
import com.galnevel.transport.protocol.message.MessageHeader;
import com.galnevel.transport.protocol.message.market.MarketSnapshot;
import com.galnevel.transport.protocol.message.market.MarketStatusMessage;
import com.galnevel.template.Template;
import com.galnevel.template.TemplateManager;
import com.galnevel.template.TextTemplate;
import com.galnevel.field.codec.FieldMap;
import com.galnevel.field.codec.FieldNames;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 全量产品缓存
 */
public class FullProductsCache {
    private static final Logger LOG = LogManager.getLogger(FullProductsCache.class);

    /**
     * The end flag is read from the third character of the snapshot update type, index
     * MIN_END_FLAG_LENGTH - 1 = 2, so shorter values cannot carry it.
     */
    private static final int MIN_END_FLAG_LENGTH = 3;
    private static final char END_FLAG_CHAR = '1';
    private final String taskName;

    /**
     * One state per channel type; the constructor seeds the configured types, and only
     * recordSendingTime adds others later, which the status and snapshot handlers otherwise
     * ignore.
     */
    private Map<ChannelType, ProductState> states;
    /**
     * Last flush time and last acted-on end-flag count per type, defaulting to 0 through
     * computeIfAbsent and zeroed when a session change replaces the state.
     */
    private Map<ChannelType, Long> lastFlushTimes;
    private Map<ChannelType, Long> lastEndFlagCounts;

    /**
     * 产品和产品表单
     */
    public static class ProductState {
        /**
         * Set by the first status message after the state is created; until then shouldFlush
         * returns false and checkStatusChanged treats any status as initial.
         */
        private boolean initialized = false;
        private long endFlagCount = 0; //收到的结束标识数量
        private long lastUpdateTime = 0;
        private FieldMap fields = new FieldMap();//state
        /**
         * A TreeMap, so products are kept sorted by key; a later snapshot item with the same key
         * replaces the earlier body.
         */
        private Map<String, StringBuilder> products = new TreeMap<>(); //productKey->product

        public void clearProducts() {
            // Replaces the map instead of clearing it, so a map already obtained from getProducts
            // keeps its old contents.
            products = new TreeMap<>();
        }

        public long getEndFlagCount() {
            return endFlagCount;
        }

        public Map<String, StringBuilder> getProducts() {
            return products;
        }

        public FieldMap getFields() {
            return fields;
        }
    }

    public FullProductsCache(String taskName, List<ChannelType> marketTypeSet) {
        this.taskName = taskName;
        states = new EnumMap<>(ChannelType.class);
        lastFlushTimes = new EnumMap<>(ChannelType.class);
        lastEndFlagCounts = new EnumMap<>(ChannelType.class);
        for (ChannelType securityType : marketTypeSet) {
            states.put(securityType, new ProductState());
        }
    }

    /**
     * 记录sending time
     */
    public void recordSendingTime(ChannelType securityType, MessageHeader header) {
        // Unlike the other handlers, an unknown type here gets a new state, after which status and
        // snapshot messages for it are accepted.
        if (!states.containsKey(securityType)) {
            LOG.info("task {}, create new FullProducts. securityType {}", taskName, securityType);
            states.put(securityType, new ProductState());
        }
        ProductState state = states.get(securityType);
        state.fields.put(FieldNames.sendingTime, header.getSendTime());
    }

    public void onMarketStatus(ChannelType securityType, MarketStatusMessage status) {
        if (!states.containsKey(securityType)) {
            LOG.info("task {}, unsubscribe securityType:{}", taskName, securityType);
            return;
        }
        boolean isChange = checkStatusChanged(securityType, status, states.get(securityType));
        if (isChange) {
            LOG.warn("task {}, mdStatus change. update new FullProducts. securityType {}", taskName, securityType);
            // A new session drops everything in the old state, including products, trade date and
            // sending time, and the flush bookkeeping is zeroed to match the fresh end-flag count
            // of 0.
            states.put(securityType, new ProductState());
            lastFlushTimes.put(securityType, 0L);
            lastEndFlagCounts.put(securityType, 0L);
        }
        ProductState state = states.get(securityType);
        //collect fields
        if (!state.initialized) {
            state.fields.put(FieldNames.tradSesMode, status.getTradeSesMode());
            state.fields.put(FieldNames.tradingSessionId, status.getTradingSessionId());
            state.fields.put(FieldNames.totNoRelatedSym, status.getTotNoRelatedSym());
            state.initialized = true;
        }
        state.lastUpdateTime = System.currentTimeMillis();
    }

    public void onMarketSnapshot(ChannelType securityType, MarketSnapshot snapshot) {
        if (!states.containsKey(securityType)) {
            LOG.info("task {}, unsubscribe securityType: {}", taskName, securityType);
            return;
        }
        ProductState state = states.get(securityType);
        //数据处理，替换本地缓存的消息(或新增)
        Object tradeDate = state.fields.get(FieldNames.tradeDate);
        // If a date is stored and the snapshot carries a different one, the products from the old
        // date are dropped before the new items are added; the first snapshot only sets the date.
        if (null != tradeDate && (int) tradeDate != snapshot.getTradeDate()) {
            //日切，重建缓存
            LOG.warn("task {}, tradeDate change. securityType {}", taskName, securityType);
            state.clearProducts();
        }
        //tradeDate赋值
        state.fields.put(FieldNames.tradeDate, snapshot.getTradeDate());
        //填充消息
        Template template = TemplateManager.getInstance().getTemplate(securityType);
        // Without a text template the items are not cached, but the trade date has already been
        // stored, and neither the end flag nor lastUpdateTime is updated.
        if (null == template || !(template instanceof TextTemplate)) {
            LOG.error("templateType error. securityType:{}, template :{}", securityType, template);
            return;
        }
        TextTemplate textTemplate = (TextTemplate) template;
        for (MarketSnapshot.SnapshotItem item : snapshot.getItems()) {
            String productKey = buildProductKey(securityType, item.getMdStreamId(), item.getSecurityId());
            StringBuilder body = new StringBuilder();
            textTemplate.buildBody(body, item);
            state.products.put(productKey, body);
        }
        //parse endFlag
        if (snapshot.getUpdateType().length() < MIN_END_FLAG_LENGTH) {
            LOG.error("task {}, {} snapshot mdUpdateType error. {}, ", taskName, securityType, snapshot.getUpdateType());
        } else {
            // For example an update type "001" has '1' at index 2 and counts as an end flag, while
            // "010" does not.
            char c = snapshot.getUpdateType().charAt(MIN_END_FLAG_LENGTH - 1);
            if (c == END_FLAG_CHAR) {
                state.endFlagCount++;
                LOG.debug("task {}, {} receive end flag, count: {}", taskName, securityType, state.endFlagCount);
            }
        }
        state.lastUpdateTime = System.currentTimeMillis();
    }

    public Map<ChannelType, ProductState> getStates() {
        return states;
    }

    public void setLastFlushTime(ChannelType securityType, long lastTime) {
        lastFlushTimes.put(securityType, lastTime);
    }

    public void setLastEndFlagCount(ChannelType securityType, long lastCount) {
        lastEndFlagCounts.put(securityType, lastCount);
    }

    /**
     * 是否应该刷新文件
     * 消息收齐，且收到新的结束标志或超过刷新间隔时，拿当前数据写
     */
    public boolean shouldFlush(ChannelType securityType, ProductState state) {
        if (!state.initialized) {
            LOG.debug("task {}, not received {} market status", taskName, securityType);
            return false;
        }

        //是否收到新的结束标志
        long endFlagCount = state.endFlagCount;
        // Counts only grow within a state, so a count above the last recorded one means a new end
        // flag arrived; it is recorded right away, even if the checks below return false, so the
        // same flag cannot trigger a later flush.
        boolean flushByEndFlag = endFlagCount > lastEndFlagCounts.computeIfAbsent(securityType, x -> 0L);
        if (flushByEndFlag) {
            //记录最新的结束标志数量
            lastEndFlagCounts.put(securityType, endFlagCount);
        }

        long currentTime = System.currentTimeMillis();
        long lastFlushTimeOfSecurityType = lastFlushTimes.computeIfAbsent(securityType, x -> 0L);
        //消息完整性判断，有快照和状态，收到数量不少于总数量
        Object totNoRelatedSym = state.fields.get(FieldNames.totNoRelatedSym);
        if (null == totNoRelatedSym) {
            LOG.error("task {}, {} totNoRelatedSym is null.", taskName, securityType);
            return false;
        }
        int total = Integer.parseInt(String.valueOf(totNoRelatedSym));
        // Complete once at least as many products are cached as the status announced, for example
        // 100 cached against a total of 100.
        boolean ifSnapshotReceivedComplete = state.products.size() >= total;
        boolean hasInitialized = state.initialized;
        //是否超出一定时间和条件，强制刷新
        boolean ifExceedFlushInterval = (currentTime - state.lastUpdateTime >= 100
                && currentTime - lastFlushTimeOfSecurityType >= getFlushInterval(securityType));

        // A forced flush needs 100 ms without updates and the type's interval since the last
        // flush: for DTP, 150 ms quiet and 600 ms since the last flush gives 150 >= 100 and 600 >=
        // 500, so a complete state flushes even without a new end flag.
        boolean shouldFlush =  ifSnapshotReceivedComplete
                && hasInitialized
                && (flushByEndFlag || ifExceedFlushInterval);
        if (!shouldFlush) {
            LOG.debug("task {}, {} not flush file : ({}, {}) && {} && ({} || ({}, {}))", taskName, securityType,
                    state.products.size(), total, hasInitialized, flushByEndFlag,
                    currentTime - state.lastUpdateTime, currentTime - lastFlushTimeOfSecurityType);
        }
        return shouldFlush;
    }

    /**
     * Milliseconds between forced flushes per type; any other type logs an error and gets -1, so
     * the interval test then passes whenever the clock has not gone backwards.
     */
    private long getFlushInterval(ChannelType securityType) {
        if (ChannelType.MTP == securityType) {
            return 3 * 1000;
        }
        if (ChannelType.DTP == securityType) {
            return 500;
        }
        if (ChannelType.ATP == securityType) {
            return 3 * 1000;
        }
        LOG.error("unknown securityType: {}", securityType);
        return -1;
    }

    /**
     * Returns true only when a status carries a non-null trading session id that differs from the
     * stored one; a different mode or total count is logged but returns false, and a first status
     * never counts as a change.
     */
    private boolean checkStatusChanged(ChannelType securityType, MarketStatusMessage status, ProductState state) {
        if (!state.initialized) {
            //init
            return false;
        }
        if (null != status.getTradingSessionId() && !status.getTradingSessionId().equals(state.fields.get(FieldNames.tradingSessionId))) {
            //行情切换
            LOG.warn("task {}, {} tradingSessionID changed. new {}, last {}",
                    taskName, securityType, status.getTradingSessionId(), state.fields.get(FieldNames.tradingSessionId));
            return true;
        } else if (state.initialized && !Byte.valueOf(status.getTradeSesMode()).equals(state.fields.get(FieldNames.tradSesMode))) {
            LOG.warn("task {}, {} tradSesMode changed. new {}, last {}",
                    taskName, securityType, status.getTradeSesMode(), state.fields.get(FieldNames.tradSesMode));
        } else if (state.initialized && !Integer.valueOf(status.getTotNoRelatedSym()).equals(state.fields.get(FieldNames.totNoRelatedSym))) {
            LOG.warn("task {}, {} totNoRelatedSym changed. new {}, last {}",
                    taskName, securityType, status.getTotNoRelatedSym(), state.fields.get(FieldNames.totNoRelatedSym));
        }
        return false;
    }

    private String buildProductKey(ChannelType securityType, String mdStreamId, String securityId) {
        // Missing ids fall back to fixed placeholders and are logged, so stream "S1" and security
        // "A" give "S1_A" and a null stream id gives "EmptyMdStmId_A"; items lacking the same id
        // therefore share one key and overwrite each other.
        String localMdStreamID = null == mdStreamId || mdStreamId.isEmpty() ? "EmptyMdStmId" : mdStreamId;
        if (null == mdStreamId || mdStreamId.isEmpty()) {
            LOG.error("task {}, securityType {}, mdStreamId {}", taskName, securityType, mdStreamId);
        }
        String localSecurityId = null == securityId || securityId.isEmpty() ? "EmptySecurity" : securityId;
        if (null == securityId || securityId.isEmpty()) {
            LOG.error("task {}, securityType {} securityId {},", taskName, securityType, securityId);
        }
        return localMdStreamID + "_" + localSecurityId;
    }
}
