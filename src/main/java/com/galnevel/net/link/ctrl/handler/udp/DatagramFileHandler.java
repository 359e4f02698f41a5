/*
 * Filters file packets arriving on a UDP channel against the file types configured for the task.
 * sendOnActive fills the subscribed set from the task configuration, stores the processor, marks
 * the handler ready and reports those types to the registry as subscribed. channelRead drops file
 * attribute and file data packets until then, and the first one marks the link running. Each is
 * passed to the processor only when its flag maps to a subscribed file type; other message types
 * continue down the pipeline.
 */
package com.galnevel.net.link.ctrl.handler.udp;

import com.galnevel.FileType;
import com.galnevel.config.task.ConfigTask;
import com.galnevel.config.task.entity.CommonTaskConfig;
import com.galnevel.transport.link.AttrKey;
import com.galnevel.transport.link.ChannelAttrs;
import com.galnevel.transport.protocol.MessageType;
import com.galnevel.udp.link.LinkCtrl;
import com.galnevel.link.handler.SendableHandler;
import com.galnevel.transport.protocol.message.Packet;
import com.galnevel.transport.protocol.message.file.FileAttributeMessage;
import com.galnevel.transport.protocol.message.file.FileDataMessage;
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

public class DatagramFileHandler extends ChannelInboundHandlerAdapter implements SendableHandler {

    private static final Logger logger = LogManager.getLogger(DatagramFileHandler.class);

    /**
     * Volatile, so the read path sees the value set in sendOnActive; packets arriving before it is
     * set are discarded.
     */
    private volatile boolean ready = false;

    /**
     * Lets markRunning run once, on the first file packet after the handler is ready.
     */
    private boolean needInit = true;

    private AbstractMdProcessor dispatcher;

    private final LinkCtrl linkCtrl;

    /**
     * The registry is told at once that these types succeeded, with no subscription request or
     * response involved.
     */
    public final EnumSet<FileType> subscribedFileTypes = EnumSet.noneOf(FileType.class);

    private final EnumSet<FileType> rejectedFileTypes = EnumSet.noneOf(FileType.class);

    private final Set<Byte> unknownFileTypes = new HashSet<>();

    public DatagramFileHandler(Channel channel) {
        this.linkCtrl = ChannelAttrs.get(channel, AttrKey.linkCtrlKey());
    }

    @Override
    public void sendOnActive(ChannelHandlerContext ctx) {
        ConfigTask task = ChannelAttrs.get(ctx.channel(), AttrKey.configTaskKey());
        // The cast expects the task entity to be a CommonTaskConfig; any other entity type fails
        // here with ClassCastException.
        CommonTaskConfig fileConfig = (CommonTaskConfig) task.getEntity();
        subscribedFileTypes.addAll(fileConfig.getFileTypes());
        dispatcher = ChannelAttrs.get(ctx.channel(), AttrKey.processor());
        ready = true;
        QuotaStatsRegistry.getInstance().setSubSuccessTypes(task.getDescription(), fileConfig.getFileTypes());
    }

    public void channelRead(ChannelHandlerContext ctx, Object msg) {

        Packet packet = (Packet) msg;
        String mtype = packet.getHeader().getMsgType();

        if (MessageType.FILE_ATTRIBUTE.getCode().equals(mtype)) {
            if (!ready) return;

            if (needInit) {
                needInit = false;
                linkCtrl.markRunning();
            }

            FileAttributeMessage attribute = (FileAttributeMessage) packet.getBody();
            // Both message kinds are filtered by their flag, the file type code.
            if (shouldProcess(attribute.getFlag())) {
                dispatcher.process(packet);
            }

        } else if (MessageType.FILE_DATA.getCode().equals(mtype)) {
            if (!ready) return;

            if (needInit) {
                needInit = false;
                linkCtrl.markRunning();
            }

            FileDataMessage data = (FileDataMessage) packet.getBody();
            if (shouldProcess(data.getFlag())) {
                dispatcher.process(packet);
            }

        } else {
            ctx.fireChannelRead(msg);
        }
    }

    private boolean shouldProcess(Byte fileType) {
        FileType type = FileType.fromCode(fileType);
        // An unknown code is logged once and still goes through the subscription check, so it
        // passes only if UNKNOWN_FILE itself is among the subscribed types.
        if (FileType.UNKNOWN_FILE == type && !unknownFileTypes.contains(fileType)) {
            logger.error("task {} discard unknown fileType {}", linkCtrl.getTaskId(), fileType);
            unknownFileTypes.add(fileType);
        }

        if (this.subscribedFileTypes.contains(type)) {
            return true;
        }

        // Each unsubscribed type, the unknown one included, is warned about once and then dropped
        // without further logging.
        if (!this.rejectedFileTypes.contains(type)) {
            logger.warn("task {} discard unSubFileType {}", linkCtrl.getTaskId(), type);
            this.rejectedFileTypes.add(type);
        }
        return false;
    }


    public static String handlerName() {
        return "DatagramFileHandler";
    }
}
