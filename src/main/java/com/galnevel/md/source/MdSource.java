/*
 * Keeps a full picture of each subscribed channel's market data and writes it out periodically as
 * a text file. onPacket records the header's sending time and then feeds status and snapshot
 * packets into a FullProductsCache, under the channel derived from each message. A scheduler
 * thread runs flush at the fixed period set in AppConfig. onPacket and flush hold the same lock,
 * so neither runs while the other is partway through. write builds the header with a body length,
 * appends every product body and a tail, writes the file under tmp, then moves it into the store
 * directory.
 */
package com.galnevel.md.source;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.galnevel.ChannelType;
import com.galnevel.compress.NamedThreadFactory;
import com.galnevel.config.AppConfig;
import com.galnevel.config.task.entity.SecondaryTaskConfig;
import com.galnevel.field.codec.FieldNames;
import com.galnevel.md.cache.FullProductsCache;
import com.galnevel.stats.QuotaStatsRegistry;
import com.galnevel.template.Template;
import com.galnevel.template.TemplateManager;
import com.galnevel.template.TextTemplate;
import com.galnevel.transport.protocol.MessageType;
import com.galnevel.transport.protocol.message.Packet;
import com.galnevel.transport.protocol.message.market.MarketSnapshot;
import com.galnevel.transport.protocol.message.market.MarketStatusMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * Writes the market-data text files of a market-data task. Status and snapshot packets fill the
 * full-product cache; every md.file.schedule.period ms each channel whose cache shouldFlush is
 * written whole as mktdtNN.txt in the task's fileStoreDir, NN being the channel's md file offset.
 */
public class MdSource {

    private static final Logger LOG = LogManager.getLogger(MdSource.class);

    private final String taskName;
    private final SecondaryTaskConfig config;
    private final FullProductsCache cache;
    private final ScheduledExecutorService flusher;

    public MdSource(String taskName, SecondaryTaskConfig config) {
        this.taskName = taskName;
        this.config = config;
        this.cache = new FullProductsCache(taskName, config.getSecurityTypes());
        // One scheduler thread per source; the first flush comes one period after construction,
        // and the period must be positive or scheduleAtFixedRate throws.
        this.flusher = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(taskName + "-mdFile", true));
        flusher.scheduleAtFixedRate(this::flush, AppConfig.getMdFileSchedulePeriod(),
                AppConfig.getMdFileSchedulePeriod(), TimeUnit.MILLISECONDS);
    }

    public synchronized void onPacket(Packet packet) {
        String msgType = packet.getHeader().getMsgType();
        if (MessageType.MARKET_STATUS.getCode().equals(msgType)) {
            MarketStatusMessage status = (MarketStatusMessage) packet.getBody();
            ChannelType type = ChannelType.fromCode(status.getSecurityType());
            cache.recordSendingTime(type, packet.getHeader());
            cache.onMarketStatus(type, status);
        } else if (MessageType.MARKET_SNAPSHOT.getCode().equals(msgType)) {
            MarketSnapshot snapshot = (MarketSnapshot) packet.getBody();
            ChannelType type = ChannelType.fromCode(snapshot.getMarketState());
            cache.recordSendingTime(type, packet.getHeader());
            cache.onMarketSnapshot(type, snapshot);
        }
    }

    public void stop() {
        flusher.shutdown();
    }

    /**
     * Each channel gets its own try, so a failing write is logged and the other channels are still
     * written; no exception escapes to the scheduler, so later runs keep coming.
     */
    private synchronized void flush() {
        for (Map.Entry<ChannelType, FullProductsCache.ProductState> entry : cache.getStates().entrySet()) {
            try {
                if (cache.shouldFlush(entry.getKey(), entry.getValue())) {
                    write(entry.getKey(), entry.getValue());
                }
            } catch (Exception e) {
                LOG.error("task {} write {} md file fail", taskName, entry.getKey(), e);
            }
        }
    }

    private void write(ChannelType type, FullProductsCache.ProductState state) throws Exception {
        Template template = TemplateManager.getInstance().getTemplate(type);
        // Channels without a text template, and tasks with flushFile off, are skipped;
        // lastFlushTime stays unchanged, so shouldFlush is asked again next period.
        if (!(template instanceof TextTemplate) || !config.isFlushFile()) {
            return;
        }
        TextTemplate textTemplate = (TextTemplate) template;
        StringBuilder bodies = new StringBuilder();
        for (StringBuilder product : state.getProducts().values()) {
            bodies.append(product);
        }
        // Body length is the byte count in the market charset, not the character count; for
        // example, bodies of 100 and 120 bytes give 220. It goes into the state's fields before
        // buildHeader is given those fields.
        state.getFields().put(FieldNames.bodyLength, bodies.toString().getBytes(AppConfig.getMarketCharset()).length);
        StringBuilder content = new StringBuilder();
        textTemplate.buildHeader(content, state.getFields());
        content.append(bodies);
        ByteBuf file = Unpooled.buffer();
        file.writeBytes(content.toString().getBytes(AppConfig.getMarketCharset()));
        // The tail is added to the encoded bytes of header and bodies, not to the string.
        textTemplate.buildTail(file);
        byte[] bytes = new byte[file.readableBytes()];
        file.readBytes(bytes);
        file.release();

        // %02d pads the offset to two digits: offset 5 gives mktdt05.txt, offset 12 gives
        // mktdt12.txt.
        String name = String.format("mktdt%02d.txt", fileOffset(type));
        File whole = new File(new File(AppConfig.getTmpDir(), taskName), name);
        // Written under tmp.dir/taskName first and then moved over any file of that name in the
        // store dir, so readers there see only whole files.
        FileUtils.writeByteArrayToFile(whole, bytes);
        FileSource.publish(whole, config.getFileStoreDir(), name);
        // Set only after the move succeeds; an exception before this leaves the previous time in
        // place.
        cache.setLastFlushTime(type, System.currentTimeMillis());
        QuotaStatsRegistry.getInstance().recordMdFileProcess(taskName);
        LOG.debug("task {} wrote {} with {} products", taskName, name, state.getProducts().size());
    }

    /**
     * DTP and ATP have their own offsets; every other channel uses the MTP offset.
     */
    private static int fileOffset(ChannelType type) {
        if (ChannelType.DTP == type) {
            return AppConfig.getDtpMdFileOffset();
        }
        if (ChannelType.ATP == type) {
            return AppConfig.getAtpMdFileOffset();
        }
        return AppConfig.getMtpMdFileOffset();
    }
}
