/*
 * Turns a market-data task's status and snapshot packets into outgoing messages for its downstream
 * server. For a StringServer, create picks the STEP template with StringBuilder targets; for any
 * other server it picks the binary template with ByteBuf targets. onPacket then fills a fresh
 * target per message through the template and hands it to the server. A status becomes one
 * published message. A snapshot becomes one message per item, all published together under a key
 * built from the market state and snapshot time. Each handled packet is counted under binary or
 * STEP stats, and other message types are ignored.
 */
package com.galnevel.md.source;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.galnevel.compress.TimingStats;
import com.galnevel.field.codec.FieldMap;
import com.galnevel.field.codec.FieldNames;
import com.galnevel.server.binary.Broadcaster;
import com.galnevel.server.binary.StringServer;
import com.galnevel.stats.QuotaStatsRegistry;
import com.galnevel.template.BinaryTemplate;
import com.galnevel.template.StepTemplate;
import com.galnevel.template.StructuredTemplate;
import com.galnevel.template.TemplateManager;
import com.galnevel.template.TemplateType;
import com.galnevel.transport.protocol.MessageType;
import com.galnevel.transport.protocol.message.Packet;
import com.galnevel.transport.protocol.message.market.MarketSnapshot;
import com.galnevel.transport.protocol.message.market.MarketStatusMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * Republishes the market data of a market-data task through its downstream server, in the
 * server's encoding: a status goes out through publish, a snapshot through publishSnapshot as one
 * message per product, tagged with the key SnapshotTimestampHandler timed it under.
 */
public class MdConsumer<T> {

    private static final Logger LOG = LogManager.getLogger(MdConsumer.class);

    private final String taskName;
    private final StructuredTemplate<T> template;
    private final Broadcaster<T> server;
    /**
     * Makes an empty target for each outgoing message, so no two messages share a buffer.
     */
    private final Supplier<T> newTarget;
    /**
     * Fixed at construction from the template's class; record uses it to pick the stats counter.
     */
    private final boolean binary;

    private MdConsumer(String taskName, StructuredTemplate<T> template, Broadcaster<T> server, Supplier<T> newTarget) {
        this.taskName = taskName;
        this.template = template;
        this.server = server;
        this.newTarget = newTarget;
        this.binary = template instanceof BinaryTemplate;
    }

    /**
     * The consumer for a task's server: the STEP template for the STEP server, else the binary one.
     */
    @SuppressWarnings("unchecked")
    public static MdConsumer<?> create(String taskName, Broadcaster<?> server) {
        // Any server other than a StringServer gets the binary template and ByteBuf targets.
        if (server instanceof StringServer) {
            return new MdConsumer<>(taskName, (StepTemplate) TemplateManager.getInstance().getTemplate(TemplateType.STEP),
                    (Broadcaster<StringBuilder>) server, StringBuilder::new);
        }
        return new MdConsumer<>(taskName, (BinaryTemplate) TemplateManager.getInstance().getTemplate(TemplateType.BINARY),
                (Broadcaster<ByteBuf>) server, Unpooled::buffer);
    }

    public void onPacket(Packet packet) {
        String msgType = packet.getHeader().getMsgType();
        if (MessageType.MARKET_STATUS.getCode().equals(msgType)) {
            MarketStatusMessage status = (MarketStatusMessage) packet.getBody();
            FieldMap fields = new FieldMap();
            fields.put(FieldNames.securityType, status.getSecurityType());
            fields.put(FieldNames.tradSesMode, status.getTradeSesMode());
            fields.put(FieldNames.tradingSessionId, status.getTradingSessionId());
            fields.put(FieldNames.totNoRelatedSym, status.getTotNoRelatedSym());
            // A new target for each status message; the template writes the four status fields
            // into it.
            T target = newTarget.get();
            template.writeStatus(target, fields);
            server.publish(target);
            record();
        } else if (MessageType.MARKET_SNAPSHOT.getCode().equals(msgType)) {
            MarketSnapshot snapshot = (MarketSnapshot) packet.getBody();
            FieldMap fields = new FieldMap();
            // The snapshot's market state is stored under securityType, the same key a status uses
            // for its security type.
            fields.put(FieldNames.securityType, snapshot.getMarketState());
            fields.put(FieldNames.tradeDate, snapshot.getTradeDate());
            // Collects every product message, so the server receives the whole snapshot in one
            // publishSnapshot call.
            List<T> products = new ArrayList<>();
            for (MarketSnapshot.SnapshotItem item : snapshot.getItems()) {
                T target = newTarget.get();
                // The shared fields are written into each product's target before the product
                // itself, so every message carries the channel and the trade date.
                template.writeAdditional(target, fields);
                template.writeProduct(target, item);
                products.add(target);
            }
            // A snapshot with no items still reaches publishSnapshot, as an empty list, and is
            // still counted.
            server.publishSnapshot(products,
                    TimingStats.joinWithDash(snapshot.getMarketState(), snapshot.getSnapshotTime()));
            record();
            LOG.debug("task {} published {} products", taskName, products.size());
        }
    }

    /**
     * Counts one per handled status or snapshot packet, not one per product message.
     */
    private void record() {
        if (binary) {
            QuotaStatsRegistry.getInstance().recordBinaryProcess(taskName);
        } else {
            QuotaStatsRegistry.getInstance().recordStepProcess(taskName);
        }
    }
}
