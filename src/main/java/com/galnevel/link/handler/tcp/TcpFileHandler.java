/*
 * Subscribes to the task's file types once the channel is active, first as a single batch request.
 * If the batch response is not a success, it falls back to subscribing one type at a time, and
 * each response records the result for the current type and sends the next request. File attribute
 * and data packets reach the processor taken from the channel attributes only after the
 * subscription is sent and only when their type is among the confirmed types. The first such
 * packet marks the link running. If every single-type attempt fails, the link is switched and the
 * channel closed.
 */
package com.galnevel.link.handler.tcp;

import com.galnevel.FileType;
import com.galnevel.md.processor.AbstractMdProcessor;
import com.galnevel.config.task.ConfigTask;
import com.galnevel.config.task.entity.CommonTaskConfig;
import com.galnevel.transport.link.AttrKey;
import com.galnevel.transport.link.ChannelAttrs;
import com.galnevel.transport.protocol.MessageType;
import com.galnevel.transport.link.SignResult;
import com.galnevel.transport.protocol.message.file.FileAttributeMessage;
import com.galnevel.transport.protocol.message.file.FileDataMessage;
import com.galnevel.transport.protocol.message.file.FileSubMessage;
import com.galnevel.transport.protocol.message.file.FileSubResponse;
import com.galnevel.transport.protocol.message.Packet;
import com.galnevel.link.handler.SendableHandler;
import com.galnevel.stats.QuotaStatsRegistry;
import com.galnevel.udp.link.LinkAction;
import com.galnevel.udp.link.LinkCtrl;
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

/**
 * <p>Description: tcp文件订阅、接收处理器</p>
 */
public class TcpFileHandler extends ChannelInboundHandlerAdapter implements SendableHandler {

    private static final Logger LOG = LogManager.getLogger(TcpFileHandler.class);

    /**
     * This is set only at the end of sendOnActive. Until then, file attribute and data packets are
     * dropped without being forwarded.
     */
    private volatile boolean subscribed = false;
    private boolean firstData = true;
    private AbstractMdProcessor fileDataSender;
    private final LinkCtrl linkController;
    /**
     * -1 means the batch request is still pending. Otherwise it is the position in fileTypes of
     * the type whose response is awaited, and it reaches fileTypes.size() once every type has been
     * tried.
     */
    private int subscribeIndex = -1;
    private final List<FileType> fileTypes = new ArrayList<>();
    /**
     * Types confirmed by a success response. shouldProcess lets through only packets whose type is
     * in this list.
     */
    private final List<FileType> subscribedTypes = new ArrayList<>();
    /**
     * These two sets remember what has already been logged, so each unsubscribed type and each
     * unknown code produces one error line.
     */
    private final EnumSet<FileType> unsubscribedTypes = EnumSet.noneOf(FileType.class);
    private final Set<Byte> unknownTypes = new HashSet<>();

    public TcpFileHandler(Channel channel) {
        this.linkController = ChannelAttrs.get(channel, AttrKey.linkCtrlKey());
    }

    @Override
    public void sendOnActive(ChannelHandlerContext ctx) {

        ConfigTask task = ChannelAttrs.get(ctx.channel(), AttrKey.configTaskKey());
        CommonTaskConfig fileConfig = (CommonTaskConfig) task.getEntity();
        // The same config list is sent and then copied into fileTypes, so subscribeIndex positions
        // match the order of the batch request.
        ctx.writeAndFlush(buildSubscribeRequest(fileConfig.getFileTypes()));
        this.fileTypes.addAll(fileConfig.getFileTypes());
        LOG.info("task {} file subscribe sent", this.linkController.getTaskId());

        this.fileDataSender = ChannelAttrs.get(ctx.channel(), AttrKey.processor());
        QuotaStatsRegistry.getInstance().clearSubSuccessTypes(task.getDescription());
        this.subscribed = true;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        Packet packet = (Packet) msg;
        String msgType = packet.getHeader().getMsgType();

        if (MessageType.FILE_SUB_RESP.getCode().equals(msgType)) {
            FileSubResponse respMsg = (FileSubResponse) packet.getBody();
            // 订阅一把成功
            if (-1 == this.subscribeIndex && SignResult.FILE_SUB_SUCCESS.getCode() == respMsg.getResponseCode()) {
                LOG.info("task {} file sub succeed. {}", this.linkController.getTaskId(), this.fileTypes);
                this.subscribedTypes.addAll(this.fileTypes);
                QuotaStatsRegistry.getInstance().setSubSuccessTypes(this.linkController.getTaskId(), this.subscribedTypes);
            }
            // 订阅一把失败，重试一个一个的订阅
            else {
                this.handleSubscribeResponse(ctx, respMsg);
            }
        } else if (MessageType.FILE_ATTRIBUTE.getCode().equals(msgType)) {
            if (!this.subscribed) {
                return;
            }
            if (this.firstData) {
                this.firstData = false;
                this.linkController.markRunning();
            }

            FileAttributeMessage attribute = (FileAttributeMessage) packet.getBody();
            // The packet's flag byte is read as a file type code to decide whether it is passed to
            // the processor.
            if (shouldProcess(attribute.getFlag())) {
                fileDataSender.process(packet);
            }
        } else if (MessageType.FILE_DATA.getCode().equals(msgType)) {
            if (!this.subscribed) {
                return;
            }
            if (this.firstData) {
                this.firstData = false;
                this.linkController.markRunning();
            }

            FileDataMessage data = (FileDataMessage) packet.getBody();
            if (shouldProcess(data.getFlag())) {
                fileDataSender.process(packet);
            }
        } else {
            ctx.fireChannelRead(msg);
        }

    }

    private void handleSubscribeResponse(ChannelHandlerContext ctx, FileSubResponse respMsg) {
        String taskName = this.linkController.getTaskId();
        // 第一次订阅一把失败，重新一个一个订阅
        if (-1 == this.subscribeIndex) {
            LOG.info("task {} try subscribe file type one by one again.", taskName);
        }
        // 记录上一次单个类型订阅的结果
        if (this.subscribeIndex >= 0 && this.subscribeIndex < this.fileTypes.size()) {
            if (SignResult.FILE_SUB_SUCCESS.getCode() == respMsg.getResponseCode()) {
                LOG.info("task {} subscribe file type succeed. {}", taskName, this.fileTypes.get(this.subscribeIndex));

                this.subscribedTypes.add(this.fileTypes.get(this.subscribeIndex));
                QuotaStatsRegistry.getInstance().addSubSuccessType(taskName, this.fileTypes.get(this.subscribeIndex));
            } else {
                // The response text is trimmed, so it is expected to be non-null on a failure
                // response.
                LOG.info("task {} subscribe file type {} fail. {}, {}.", taskName, this.fileTypes.get(this.subscribeIndex), respMsg.getResponseCode(), respMsg.getResponseText().trim());
                TaskMsgBoardNotifier.INSTANCE.warn("subscribe file type fail. " + this.fileTypes.get(this.subscribeIndex) + ", errorCode " + respMsg.getResponseCode(), taskName);
            }
        }

        // 订阅下一个类型
        this.subscribeIndex += 1;
        // After C's response the index is 3, which equals the size, so nothing more is sent. The
        // channel is closed only if none of A, B or C succeeded. An empty type list ends up here
        // at the first failed response.
        if (this.subscribeIndex < this.fileTypes.size()) {
            FileType subFileType = this.fileTypes.get(this.subscribeIndex);
            ctx.writeAndFlush(buildSubscribeRequest(Arrays.asList(subFileType)));
            LOG.info("task {} sub {} again.", taskName, subFileType);
        }
        // 所有类订阅完,  均失败，断开切换链接
        else if (this.subscribeIndex >= this.fileTypes.size() && this.subscribedTypes.isEmpty()) {
            LOG.error("all fileType subscribe fail, switch new link. {}.", this.fileTypes);
            this.linkController.setAction(LinkAction.SWITCH_NEW_LINK);
            TaskMsgBoardNotifier.INSTANCE.warn("all fileType sub fail " + this.fileTypes, taskName);
            ctx.close();
        }
    }

    private Packet buildSubscribeRequest(List<FileType> fileTypes) {
        FileSubMessage subscribeReq = new FileSubMessage();
        subscribeReq.setFileTypes(fileTypes);
        // The count is the size of the list cast to short. It is 1 for each one-by-one request.
        subscribeReq.setSubCount((short) fileTypes.size());
        return Packet.create(subscribeReq);
    }

    private boolean shouldProcess(Byte fileTypeCode) {
        // Unrecognised codes map to UNKNOWN_FILE. That value is then checked against the
        // subscribed list like any other type, after its code is logged once.
        FileType fileType = FileType.fromCode(fileTypeCode);

        if (FileType.UNKNOWN_FILE == fileType && !unknownTypes.contains(fileTypeCode)) {
            LOG.error("not process unknown FileType: {}", fileTypeCode);
            unknownTypes.add(fileTypeCode);
        }

        if (this.subscribedTypes.contains(fileType)) {
            return true;
        }

        if (!unsubscribedTypes.contains(fileType)) {
            LOG.error("not process unSubFileType: {}", fileType);
            this.unsubscribedTypes.add(fileType);
        }
        return false;
    }

    public static String getHandlerName() {
        return "TcpFileHandler";
    }

}
